/*
 * Binds at most one transactional connection to each thread through a ThreadLocal and routes
 * connection lookups through it. beginTransaction borrows a connection, turns off auto-commit, and
 * wraps it in a dynamic proxy that implements both ConnectionHolder and Connection, then stores
 * the proxy. getConnection and closeConnection reuse that proxy instead of borrowing or closing a
 * new connection. endTransaction unbinds the proxy on the same thread, restores auto-commit and
 * releases the underlying connection.
 */
package com.lormenix.fastjdbc;

import com.lormenix.fastjdbc.proxy.ConnectionHolder;
import com.lormenix.fastjdbc.proxy.ProxyConnectionInvocationHandler;
import com.lormenix.fastjdbc.proxy.SimpleConnectionHolder;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import javax.sql.DataSource;

public class TransactionManager {

    private final static ThreadLocal<ConnectionHolder> CONNECTION_HOLDER = new ThreadLocal<>();

    public static Connection getConnection(DataSource dataSource) throws SQLException {
        ConnectionHolder holder = CONNECTION_HOLDER.get();
        // Inside a transaction, every lookup on this thread gets the same proxy, so all statements
        // share one transaction. Outside a transaction, a fresh connection is borrowed.
        if (holder != null) {
            return (Connection) holder;
        }
        return dataSource.getConnection();
    }

    public static Connection getTransactionConnection() {
        return Optional.ofNullable(CONNECTION_HOLDER.get())
                .map(holder -> (Connection) holder)
                .orElseThrow(() -> new FastJdbcException("当前没有处于事务中的连接"));
    }

    public static Connection beginTransaction(DataSource dataSource) throws SQLException {
        ConnectionHolder holder = CONNECTION_HOLDER.get();
        // A nested begin returns the existing proxy and leaves auto-commit unchanged. The first
        // endTransaction call then unbinds it for all callers.
        if (holder != null) {
            return (Connection) holder;
        }
        Connection conn = dataSource.getConnection();
        conn.setAutoCommit(false);
        holder = (ConnectionHolder) Proxy.newProxyInstance(
                TransactionManager.class.getClassLoader(),
                new Class[]{ConnectionHolder.class, Connection.class},
                new ProxyConnectionInvocationHandler(new SimpleConnectionHolder(conn)));
        CONNECTION_HOLDER.set(holder);
        return (Connection) holder;
    }

    public static void endTransaction() throws SQLException {
        ConnectionHolder holder = CONNECTION_HOLDER.get();
        if (holder == null) {
            throw new FastJdbcException("当前没有处于事务中的连接");
        }
        // The proxy is unbound before auto-commit is reset, so the thread is cleared even if
        // setAutoCommit throws. The finally block releases the connection in either case.
        CONNECTION_HOLDER.remove();
        try {
            holder.getConnection().setAutoCommit(true);
        } finally {
            holder.releaseUsedTransactionConnection();
        }
    }

    public static void closeConnection(Connection connection) throws SQLException {
        ConnectionHolder holder = CONNECTION_HOLDER.get();
        if (holder == null) {
            // no transaction: the connection is not shared, so release it
            if (connection != null) {
                connection.close();
            }
            return;
        }
        // The transaction's own connection stays open because endTransaction releases it. Any
        // other connection is closed here.
        if (holder.getConnection() == connection) {
            return;
        }
        connection.close();
    }
}
