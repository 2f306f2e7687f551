/*
 * Declares the data-access contract: saving, deleting, updating and finding entities by primary
 * key or by a single property, and raw SQL variants that bind varargs parameters. Most entity
 * operations have a single-item form and a list form. Single-item save and find return an entity,
 * single-item delete and update return a boolean, list deletes and updates and the SQL delete and
 * update return an int row count, and count returns a long. Every operation declares SQLException.
 * Transaction control is declared as a group of begin, commit, rollback and end, and the
 * no-argument begin is a default that forwards to the isolation-level overload.
 */
package com.lormenix.fastjdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface FastJdbc {

    /**
     * 保存数据到数据库
     *
     * @return 保存后的结果
     */
    <T> T save(T data) throws SQLException;

    /**
     * 批量保存数据到数据库
     *
     * @return 保存后的结果
     */
    <T> List<T> save(List<T> data) throws SQLException;

    /**
     * 删除指定数据
     */
    <T> boolean delete(T data) throws SQLException;

    /**
     * 批量删除数据
     */
    <T> int delete(List<T> data) throws SQLException;

    /**
     * 根据主键删除数据
     */
    <I> boolean deleteByPrimaryKey(I id, Class<?> entityType) throws SQLException;

    /**
     * 根据批量主键删除数据
     */
    <I> int deleteByPrimaryKeys(List<I> id, Class<?> entityType) throws SQLException;

    /**
     * 根据字段删除数据
     */
    boolean deleteByField(String propertyName, Object propertyValue, Class<?> entityType) throws SQLException;

    /**
     * 根据字段删除数据
     */
    int deleteByField(String propertyName, List<Object> propertyValue, Class<?> entityType) throws SQLException;

    /**
     * 根据指定的SQL删除数据
     */
    int delete(String sql, Object ... parameter) throws SQLException;

    /**
     * 根据id更新数据
     */
    <T> boolean update(T data) throws SQLException;

    /**
     * 批量根据id更新数据
     */
    <T> int update(List<T> data) throws SQLException;

    /**
     * 根据指定的SQL更新数据
     */
    int update(String sql, Object ... parameter) throws SQLException;

    /**
     * 根据id查找数据
     */
    <T, I> T findByPrimaryKey(I id, Class<T> entityType) throws SQLException;

    /**
     * 根据id批量查询数据
     */
    <T, I> List<T> findByPrimaryKeys(List<I> id, Class<T> entityType) throws SQLException;

    /**
     * 根据字段查询
     */
    <T> T findByField(String propertyName, Object propertyValue, Class<T> entityType) throws SQLException;

    /**
     * 根据字段查询
     */
    <T> List<T> findByField(String propertyName, List<Object> propertyValue, Class<T> entityType) throws SQLException;

    /**
     * 根据SQL和参数查询
     */
    <T> List<T> find(String sql, Class<T> entityType, Object ... parameter) throws SQLException;

    /**
     * 查找单条数据
     */
    <T> T findOne(String sql, Class<T> entityType, Object ... parameter) throws SQLException;

    /**
     * 查找数据条数
     */
    <T> long count(String sql, Class<T> entityType, Object ... parameter) throws SQLException;

    /**
     * 开启事务
     */
    default void beginTransaction() throws SQLException {
        // Read committed is the level used when no isolation is given. Callers who need a
        // different level call the int overload with one of the Connection constants listed below.
        beginTransaction(Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * 开启事务并设置事务事务级别
     *
     * @see Connection#TRANSACTION_NONE
     * @see Connection#TRANSACTION_READ_COMMITTED
     * @see Connection#TRANSACTION_READ_UNCOMMITTED
     * @see Connection#TRANSACTION_REPEATABLE_READ
     * @see Connection#TRANSACTION_SERIALIZABLE
     */
    void beginTransaction(int isolationLevel) throws SQLException;

    /**
     * 提交事务
     */
    void commit() throws SQLException;

    /**
     * 回滚事务
     */
    void rollback() throws SQLException;

    /**
     * 结束事务
     */
    void endTransaction() throws SQLException;
}
