/*
 * JUnit tests that run SimpleFastJdbc, the config loader and TransactionManager against in-memory
 * H2 databases. Before each test the config is reloaded and book_item is dropped and recreated, so
 * generated ids restart at 1 and tests can compare with fixed entities. saveBooks builds fixtures,
 * all gives an id-ordered read, and assertRejected checks a failed load's message.
 */
package com.lormenix.fastjdbc;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lormenix.fastjdbc.Example.BookItem;
import com.lormenix.fastjdbc.proxy.ConnectionHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FastJdbcTest {

    private static final String URL = "jdbc:h2:mem:fast;DB_CLOSE_DELAY=-1";

    private final FastJdbc fastJdbc = new SimpleFastJdbc();

    /**
     * Each test instance gets a fresh copy, so property changes in one test do not reach the next.
     */
    private final Properties prop = Example.properties(URL);

    @BeforeEach
    void createTable() throws SQLException {
        FastJdbcConfig.load(prop);
        // The empty Object[] selects update(String, Object...) over the entity update(T).
        fastJdbc.update("drop table if exists book_item", new Object[0]);
        fastJdbc.update(Example.CREATE_TABLE, new Object[0]);
    }

    private List<BookItem> saveBooks(int count) throws SQLException {
        List<BookItem> books = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Titles are b1, b2, ... with prices 10, 20, ..., and the returned list carries the
            // generated ids.
            books.add(new BookItem(null, "b" + i, i * 10));
        }
        return fastJdbc.save(books);
    }

    private List<BookItem> all() throws SQLException {
        return fastJdbc.find("select * from book_item order by id", BookItem.class);
    }

    private void assertRejected(String message) {
        assertEquals(message, assertThrows(FastJdbcException.class, () -> FastJdbcConfig.load(prop)).getMessage());
    }

    @Test
    void loadRegistersConfigWithPool() {
        prop.setProperty("pool.maxPoolSize", "3");
        // maxPoolSize reaches the pool as maxTotal, and the loaded config becomes the holder's
        // current one.
        FastJdbcConfig config = FastJdbcConfig.load(prop);
        assertSame(config, FastJdbcConfigHolder.getConfig());
        BasicDataSource writable = (BasicDataSource) config.getWritableDataSource();
        assertEquals(3, writable.getMaxTotal());
        assertEquals(1, writable.getInitialSize());
        // The config's string form must not include the password.
        assertFalse(config.toString().contains("Password"));
    }

    @Test
    void loadRejectsMissingKeysAndUnknownDriver() {
        // keys go in the reverse order of the checks, so each reports its own message
        FastJdbcConfig registered = FastJdbcConfigHolder.getConfig();
        // A readable URL alone makes the readable credentials required.
        prop.setProperty("readableUrl", URL);
        assertRejected("只读数据库用户名尚未设置");
        prop.setProperty("readableUsername", "sa");
        assertRejected("只读数据库密码尚未设置");
        prop.remove("writablePassword");
        assertRejected("可读可写数据库密码尚未设置");
        prop.remove("writableUsername");
        assertRejected("可读可写数据库用户名尚未设置");
        prop.remove("writableUrl");
        assertRejected("可读可写数据库连接URL尚未设置");
        prop.remove("driverClass");
        assertRejected("驱动尚未设置");
        prop.setProperty("driverClass", "no.such.Driver");
        // An unknown driver fails with IllegalStateException, and none of the failed loads
        // replaced the earlier config.
        assertThrows(IllegalStateException.class, () -> FastJdbcConfig.load(prop));
        assertSame(registered, FastJdbcConfigHolder.getConfig());
    }

    @Test
    void transactionManagerBindsOneConnectionUntilEnd() throws SQLException {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setUrl("jdbc:h2:mem:transaction");
        // the pool keeps the auto-commit that endTransaction leaves
        dataSource.setAutoCommitOnReturn(false);
        // Ending with no open transaction throws.
        assertThrows(FastJdbcException.class, TransactionManager::endTransaction);
        Connection conn = TransactionManager.beginTransaction(dataSource);
        assertFalse(conn.getAutoCommit());
        // A nested begin and a plain getConnection both return the bound transaction connection.
        assertSame(conn, TransactionManager.beginTransaction(dataSource));
        assertSame(conn, TransactionManager.getConnection(dataSource));
        // Handing it back does not close it. Only endTransaction closes the real connection,
        // reached through the proxy's ConnectionHolder side.
        TransactionManager.closeConnection(conn);
        assertFalse(conn.isClosed());
        assertThrows(SQLException.class, () -> conn.prepareStatement("no sql"));
        Connection real = ((ConnectionHolder) conn).getConnection();
        TransactionManager.endTransaction();
        assertTrue(real.isClosed());
        assertThrows(FastJdbcException.class, TransactionManager::getTransactionConnection);
        // With autoCommitOnReturn off, this shows that endTransaction itself restored auto-commit.
        try (Connection next = dataSource.getConnection()) {
            assertTrue(next.getAutoCommit());
        }
    }

    @Test
    void saveSetsGeneratedIds() throws SQLException {
        // Id 7 is inserted as given, and the two generated ids sort before it in all().
        BookItem given = fastJdbc.save(new BookItem(7L, "given", 70));
        List<BookItem> books = saveBooks(2);
        assertEquals(asList(books.get(0), books.get(1), given), all());
    }

    @Test
    void updateByEntityListAndSql() throws SQLException {
        List<BookItem> books = saveBooks(2);
        books.forEach(book -> book.setPrice(5));
        // Entity update is true when a row changed, the list update counts such entities, and
        // unknown id 9 changes nothing.
        assertTrue(fastJdbc.update(books.get(0)));
        assertEquals(2, fastJdbc.update(books));
        assertFalse(fastJdbc.update(new BookItem(9L, "b9", 1)));
        assertEquals(2, fastJdbc.update("update book_item set book_title = ?", "x"));
        assertEquals(asList(new BookItem(1L, "x", 5), new BookItem(2L, "x", 5)), all());
    }

    @Test
    void deleteByEntityKeyFieldAndSql() throws SQLException {
        List<BookItem> books = saveBooks(8);
        // With b1 to b8: b1 is deleted, then not found. b2 and b3 go by list, b4 by title, b5 and
        // b6 by key, and b7 by price 70 (price 1 matches nothing). That leaves only b8 for the
        // last delete.
        assertTrue(fastJdbc.delete(books.get(0)));
        assertFalse(fastJdbc.delete(books.get(0)));
        assertEquals(2, fastJdbc.delete(books.subList(1, 3)));
        assertTrue(fastJdbc.deleteByField("bookTitle", "b4", BookItem.class));
        assertEquals(2, fastJdbc.deleteByPrimaryKeys(asList(5L, 6L), BookItem.class));
        assertEquals(1, fastJdbc.deleteByField("price", asList(70, 1), BookItem.class));
        assertEquals(1, fastJdbc.delete("delete from book_item where price > ?", 0));
    }

    @Test
    void findByKeyAndField() throws SQLException {
        List<BookItem> books = saveBooks(3);
        assertEquals(books.get(1), fastJdbc.findByPrimaryKey(2L, BookItem.class));
        assertNull(fastJdbc.findByPrimaryKey(9L, BookItem.class));
        // Missing key 9 is skipped, not returned as null.
        assertEquals(books.subList(0, 2), fastJdbc.findByPrimaryKeys(asList(1L, 2L, 9L), BookItem.class));
        assertEquals(books.get(2), fastJdbc.findByField("bookTitle", "b3", BookItem.class));
        assertEquals(books.subList(1, 3), fastJdbc.findByField("price", asList(20, 30), BookItem.class));
        // Integer has no no-argument constructor, and the reflection cause is kept.
        FastJdbcException e = assertThrows(FastJdbcException.class, () -> fastJdbc.find("select 1", Integer.class));
        assertInstanceOf(NoSuchMethodException.class, e.getCause());
    }

    @Test
    void findFindOneAndCountBySql() throws SQLException {
        List<BookItem> books = saveBooks(3);
        assertEquals(books.subList(1, 3), fastJdbc.find("select * from book_item where price > ?", BookItem.class, 15));
        assertEquals(2, fastJdbc.count("select count(*) from book_item where price > ?", BookItem.class, 15));
        // Only book_title matches a field, so alias x is ignored and id and price stay null. The
        // first row in descending order is b3.
        assertEquals(new BookItem(null, "b3", null), fastJdbc.findOne("select book_title, 1 as x from book_item order by id desc", BookItem.class));
    }

    @Test
    void transactionCommitsOrRollsBack() throws SQLException {
        // The requested isolation is set on the transaction connection.
        fastJdbc.beginTransaction(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, TransactionManager.getTransactionConnection().getTransactionIsolation());
        fastJdbc.save(new BookItem(null, "dropped", 1));
        // A second begin at the same level keeps the open transaction, so the rollback drops the
        // first save.
        fastJdbc.beginTransaction(Connection.TRANSACTION_SERIALIZABLE);
        fastJdbc.rollback();
        // The transaction stays usable after rollback, and this save is committed.
        BookItem kept = fastJdbc.save(new BookItem(null, "kept", 2));
        fastJdbc.commit();
        fastJdbc.endTransaction();
        assertEquals(asList(kept), all());
    }

    @Test
    void findReadsFromReadableDatabase() throws SQLException {
        prop.setProperty("readableUrl", "jdbc:h2:mem:read;DB_CLOSE_DELAY=-1");
        prop.setProperty("readableUsername", "sa");
        prop.setProperty("readablePassword", "");
        try (Connection conn = FastJdbcConfig.load(prop).getReadableDataSource().getConnection()) {
            // The readable database gets its own table with row id 1 titled read, while the save
            // below writes id 1 to the writable one.
            conn.createStatement().execute(Example.CREATE_TABLE + "; insert into book_item (book_title) values ('read')");
        }
        fastJdbc.save(new BookItem(null, "written", 2));
        // Outside a transaction, finds use the readable database; inside one, they use the
        // writable transaction connection.
        assertEquals("read", fastJdbc.findByPrimaryKey(1L, BookItem.class).getBookTitle());
        fastJdbc.beginTransaction();
        assertEquals("written", fastJdbc.findByPrimaryKey(1L, BookItem.class).getBookTitle());
        fastJdbc.endTransaction();
    }
}
