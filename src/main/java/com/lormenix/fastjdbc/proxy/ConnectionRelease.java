/*
 * Declares a single close step that can fail with SQLException.
 */
package com.lormenix.fastjdbc.proxy;

import java.sql.SQLException;

public interface ConnectionRelease {

    void close() throws SQLException;

}
