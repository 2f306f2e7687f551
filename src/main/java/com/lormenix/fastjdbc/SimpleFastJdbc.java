/*
 * Maps plain entity objects to SQL by reflection: the table name comes from the class's simple
 * name and the column names from its declared non-static fields, both turned into lower snake
 * case, and the field named id is the key. The entity methods build parameterized statements from
 * table, join, marks and where, gather field values with values, and pass the SQL to update, find
 * or count. Those all run through execute, which picks the writable or readable data source, takes
 * a connection from TransactionManager, binds parameters in order and hands the connection back in
 * finally. Query rows are turned back into entities by matching column labels to fields. The
 * transaction methods delegate to TransactionManager, so statements run between beginTransaction
 * and endTransaction share its connection.
 */
package com.lormenix.fastjdbc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * FastJdbc 的简单实现: 表名、列名为类名、字段名的下划线形式, 主键为字段 id
 */
public class SimpleFastJdbc implements FastJdbc {

    private static final String ID = "id";

    @Override
    public <T> T save(T data) throws SQLException {
        // getDeclaredField sees only fields declared on the class itself, so a missing or
        // inherited id fails with a FastJdbcException wrapping NoSuchFieldException.
        Field id = field(data.getClass(), ID);
        // A null id leaves the key to the database: id is left out of the insert and read back
        // afterwards. A set id, such as 7, is inserted as given.
        boolean generated = get(id, data) == null;
        List<Field> columns = columns(data.getClass(), generated ? ID : null);
        // For a new BookItem this gives insert into book_item (book_title, price) values (?, ?).
        // The values below come from the same field list, so placeholders and values line up by
        // position.
        String sql = "insert into " + table(data.getClass()) + " (" + join(columns, "")
                + ") values (" + marks(columns.size()) + ")";
        return execute(true, sql, Statement.RETURN_GENERATED_KEYS, ps -> {
            ps.executeUpdate();
            if (generated) {
                ResultSet keys = ps.getGeneratedKeys();
                // Reads the first generated key as the id field's wrapper type, e.g. Long, and
                // writes it into the same object that is returned.
                keys.next();
                set(id, data, keys.getObject(1, wrap(id.getType())));
            }
            return data;
        }, values(columns, data).toArray());
    }

    @Override
    public <T> List<T> save(List<T> data) throws SQLException {
        // Each item is saved by its own call, in list order, so ids are set on the caller's own
        // objects.
        for (T item : data) {
            save(item);
        }
        return data;
    }

    @Override
    public <T> boolean delete(T data) throws SQLException {
        return deleteByPrimaryKey(get(field(data.getClass(), ID), data), data.getClass());
    }

    @Override
    public <T> int delete(List<T> data) throws SQLException {
        int count = 0;
        for (T item : data) {
            // Counts only the entities whose delete removed at least one row.
            count += delete(item) ? 1 : 0;
        }
        return count;
    }

    @Override
    public <I> boolean deleteByPrimaryKey(I id, Class<?> entityType) throws SQLException {
        return deleteByField(ID, id, entityType);
    }

    @Override
    public <I> int deleteByPrimaryKeys(List<I> id, Class<?> entityType) throws SQLException {
        // The copy into a new ArrayList is typed List<Object>, so Java picks the list overload of
        // deleteByField. Passing the List<I> directly would pick the single-value overload and
        // bind the whole list as one Object.
        return deleteByField(ID, new ArrayList<>(id), entityType);
    }

    @Override
    public boolean deleteByField(String propertyName, Object propertyValue, Class<?> entityType) throws SQLException {
        // A single value gives delete from book_item where id in (?). The result is true when any
        // row was removed.
        return delete("delete from " + where(entityType, propertyName, 1), propertyValue) > 0;
    }

    @Override
    public int deleteByField(String propertyName, List<Object> propertyValue, Class<?> entityType) throws SQLException {
        // Each value gets its own placeholder: two values give in (?, ?), and the result is the
        // number of rows removed.
        return delete("delete from " + where(entityType, propertyName, propertyValue.size()), propertyValue.toArray());
    }

    @Override
    public int delete(String sql, Object... parameter) throws SQLException {
        return update(sql, parameter);
    }

    @Override
    public <T> boolean update(T data) throws SQLException {
        // Every non-static field except id is set, and the id value is appended last to fill the
        // where placeholder: update book_item set book_title = ?, price = ? where id = ?.
        List<Field> columns = columns(data.getClass(), ID);
        List<Object> values = values(columns, data);
        values.add(get(field(data.getClass(), ID), data));
        return update("update " + table(data.getClass()) + " set " + join(columns, " = ?") + " where " + ID + " = ?",
                values.toArray()) > 0;
    }

    @Override
    public <T> int update(List<T> data) throws SQLException {
        int count = 0;
        for (T item : data) {
            count += update(item) ? 1 : 0;
        }
        return count;
    }

    @Override
    public int update(String sql, Object... parameter) throws SQLException {
        return execute(true, sql, Statement.NO_GENERATED_KEYS, PreparedStatement::executeUpdate, parameter);
    }

    @Override
    public <T, I> T findByPrimaryKey(I id, Class<T> entityType) throws SQLException {
        return findByField(ID, id, entityType);
    }

    @Override
    public <T, I> List<T> findByPrimaryKeys(List<I> id, Class<T> entityType) throws SQLException {
        // As with deleteByPrimaryKeys, the copy selects the list overload. Keys with no matching
        // row are simply absent from the result.
        return findByField(ID, new ArrayList<>(id), entityType);
    }

    @Override
    public <T> T findByField(String propertyName, Object propertyValue, Class<T> entityType) throws SQLException {
        return findOne("select * from " + where(entityType, propertyName, 1), entityType, propertyValue);
    }

    @Override
    public <T> List<T> findByField(String propertyName, List<Object> propertyValue, Class<T> entityType) throws SQLException {
        return find("select * from " + where(entityType, propertyName, propertyValue.size()), entityType, propertyValue.toArray());
    }

    @Override
    public <T> List<T> find(String sql, Class<T> entityType, Object... parameter) throws SQLException {
        return execute(false, sql, Statement.NO_GENERATED_KEYS, ps -> {
            List<T> result = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            // The array is indexed by JDBC column number, so slot 0 stays unused. Each slot holds
            // the field whose snake-case name equals that column's label, ignoring case, or null
            // if none matches.
            Field[] fields = new Field[meta.getColumnCount() + 1];
            for (Field field : columns(entityType, null)) {
                for (int i = 1; i < fields.length; i++) {
                    // Labels are compared, so aliases count: select book_title, 1 as x maps column
                    // 1 to bookTitle and leaves column 2 unmapped.
                    if (column(field.getName()).equalsIgnoreCase(meta.getColumnLabel(i))) {
                        fields[i] = field;
                    }
                }
            }
            while (rs.next()) {
                // The entity needs a no-argument constructor. Without one, as for Integer, this
                // fails with a FastJdbcException wrapping NoSuchMethodException.
                T entity = newInstance(entityType);
                for (int i = 1; i < fields.length; i++) {
                    // Values are read as wrapper types. Fields with no matching column keep
                    // whatever the constructor set.
                    if (fields[i] != null) {
                        set(fields[i], entity, rs.getObject(i, wrap(fields[i].getType())));
                    }
                }
                result.add(entity);
            }
            return result;
        }, parameter);
    }

    @Override
    public <T> T findOne(String sql, Class<T> entityType, Object... parameter) throws SQLException {
        List<T> result = find(sql, entityType, parameter);
        // The whole result set is still read and mapped before all but the first entity are
        // dropped.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public <T> long count(String sql, Class<T> entityType, Object... parameter) throws SQLException {
        return execute(false, sql, Statement.NO_GENERATED_KEYS, ps -> {
            ResultSet rs = ps.executeQuery();
            // Reads column 1 of the first row, so the SQL should yield one number, as select
            // count(*) does.
            rs.next();
            return rs.getLong(1);
        }, parameter);
    }

    @Override
    public void beginTransaction(int isolationLevel) throws SQLException {
        // Transactions always use the writable data source.
        Connection conn = TransactionManager.beginTransaction(FastJdbcConfigHolder.getConfig().getWritableDataSource());
        // 嵌套时沿用已有事务, H2 等驱动设置级别时会提交它
        if (conn.getTransactionIsolation() != isolationLevel) {
            conn.setTransactionIsolation(isolationLevel);
        }
    }

    @Override
    public void commit() throws SQLException {
        // Commit leaves the transaction open, and later statements keep using this connection
        // until endTransaction.
        TransactionManager.getTransactionConnection().commit();
    }

    @Override
    public void rollback() throws SQLException {
        TransactionManager.getTransactionConnection().rollback();
    }

    @Override
    public void endTransaction() throws SQLException {
        TransactionManager.endTransaction();
    }

    /**
     * Lets the lambdas passed to execute throw SQLException, which the java.util.function types do
     * not allow.
     */
    private interface StatementCallback<R> {
        R apply(PreparedStatement ps) throws SQLException;
    }

    private <R> R execute(boolean writable, String sql, int generatedKeys, StatementCallback<R> callback,
                          Object... parameter) throws SQLException {
        FastJdbcConfig config = FastJdbcConfigHolder.getConfig();
        DataSource dataSource = writable ? config.getWritableDataSource() : config.getReadableDataSource();
        Connection conn = TransactionManager.getConnection(dataSource);
        try (PreparedStatement ps = conn.prepareStatement(sql, generatedKeys)) {
            for (int i = 0; i < parameter.length; i++) {
                // JDBC parameters are 1-based, so array element 0 binds to the first ?.
                ps.setObject(i + 1, parameter[i]);
            }
            // 结果集随语句关闭
            return callback.apply(ps);
        } finally {
            // Runs after the statement closes, also on failure. For a transaction connection it
            // leaves the connection open, as FastJdbcTest checks.
            TransactionManager.closeConnection(conn);
        }
    }

    private static String table(Class<?> entityType) {
        return column(entityType.getSimpleName());
    }

    private static String column(String name) {
        // An underscore goes in only where a lowercase letter or digit is followed by a capital:
        // BookItem gives book_item, while HTMLParser stays unsplit as htmlparser.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static String join(List<Field> columns, String suffix) {
        // The suffix "" lists the insert columns, and " = ?" builds the update assignments.
        return columns.stream().map(field -> column(field.getName()) + suffix).collect(Collectors.joining(", "));
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static String where(Class<?> entityType, String propertyName, int count) {
        return table(entityType) + " where " + column(propertyName) + " in (" + marks(count) + ")";
    }

    private static Class<?> wrap(Class<?> type) {
        // Maps a primitive type to its wrapper, e.g. int to Integer, and returns other types
        // unchanged.
        return MethodType.methodType(type).wrap().returnType();
    }

    private static List<Field> columns(Class<?> entityType, String except) {
        // Inherited and static fields are left out. A null except keeps every remaining field.
        return Arrays.stream(entityType.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()) && !field.getName().equals(except))
                .collect(Collectors.toList());
    }

    private static List<Object> values(List<Field> columns, Object data) {
        return columns.stream().map(field -> get(field, data)).collect(Collectors.toList());
    }

    private static <R> R reflect(Callable<R> reflection) {
        try {
            return reflection.call();
        } catch (Exception e) {
            // Any exception from the reflective call becomes this unchecked exception, with the
            // original kept as cause.
            throw new FastJdbcException("实体反射操作失败", e);
        }
    }

    private static Field field(Class<?> entityType, String name) {
        return reflect(() -> entityType.getDeclaredField(name));
    }

    private static Object get(Field field, Object data) {
        return reflect(() -> {
            // Needed for private fields such as the Lombok entity's, and set again on every
            // access.
            field.setAccessible(true);
            return field.get(data);
        });
    }

    private static void set(Field field, Object data, Object value) {
        reflect(() -> {
            field.setAccessible(true);
            field.set(data, value);
            return null;
        });
    }

    private static <T> T newInstance(Class<T> entityType) {
        return reflect(() -> entityType.getDeclaredConstructor().newInstance());
    }
}
