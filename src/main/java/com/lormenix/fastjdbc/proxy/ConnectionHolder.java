/*
 * Supplies a JDBC connection and a separate call that releases it.
 */
package com.lormenix.fastjdbc.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionHolder {

    public Connection getConnection();

    public void releaseUsedTransactionConnection() throws SQLException;

}
