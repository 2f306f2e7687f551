/*
 * Wraps one connection fixed at construction, and getConnection hands back that same instance each
 * time.
 */
package com.lormenix.fastjdbc.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public class SimpleConnectionHolder implements ConnectionHolder {

    private final Connection conn;

    public SimpleConnectionHolder(Connection conn) {
        this.conn = conn;
    }

    @Override
    public Connection getConnection() {
        return conn;
    }

    @Override
    public void releaseUsedTransactionConnection() throws SQLException {
        // Release closes the wrapped connection, so later getConnection calls return the closed
        // one.
        conn.close();
    }

    
}
