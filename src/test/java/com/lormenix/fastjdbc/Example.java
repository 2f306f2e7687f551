/*
 * Walkthrough against in-memory H2 that saves, finds, counts, updates and deletes BookItem rows,
 * then rolls back a delete in a transaction. FastJdbcTest reuses its entity, table and properties.
 */
package com.lormenix.fastjdbc;

import java.util.Arrays;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class Example {

    /**
     * Maps to book_item with columns id, book_title and price. The Lombok equals lets tests
     * compare whole entities.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BookItem {
        private Long id;
        private String bookTitle;
        private Integer price;
    }

    public static final String CREATE_TABLE =
            "create table book_item (id bigint auto_increment primary key, book_title varchar(50), price int)";

    /**
     * Only writable keys are set, so reads share the writable data source.
     */
    public static Properties properties(String writableUrl) {
        Properties prop = new Properties();
        prop.setProperty("driverClass", "org.h2.Driver");
        prop.setProperty("writableUrl", writableUrl);
        prop.setProperty("writableUsername", "sa");
        prop.setProperty("writablePassword", "");
        return prop;
    }

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        FastJdbcConfig.load(properties("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"));
        FastJdbc fastJdbc = new SimpleFastJdbc();
        // The empty Object[] makes update(String, Object...) applicable. With CREATE_TABLE alone,
        // Java would choose the entity update(T).
        fastJdbc.update(CREATE_TABLE, new Object[0]);
        System.out.println("save: " + fastJdbc.save(Arrays.asList(
                new BookItem(null, "Java", 30), new BookItem(null, "SQL", 20), new BookItem(null, "H2", 10))));
        // The three saves got ids 1, 2 and 3, so key 2 is the SQL book.
        System.out.println("by key: " + fastJdbc.findByPrimaryKey(2L, BookItem.class));
        System.out.println("by field: " + fastJdbc.findByField("bookTitle", "H2", BookItem.class));
        System.out.println("by SQL: " + fastJdbc.find("select * from book_item where price > ?", BookItem.class, 15));
        System.out.println("count: " + fastJdbc.count("select count(*) from book_item", BookItem.class));
        System.out.println("update: " + fastJdbc.update(new BookItem(1L, "Java 17", 35)));
        System.out.println("delete: " + fastJdbc.deleteByPrimaryKey(3L, BookItem.class));
        fastJdbc.beginTransaction();
        try {
            System.out.println("delete in transaction: " + fastJdbc.delete("delete from book_item where price > ?", 0));
            fastJdbc.rollback();
        } finally {
            fastJdbc.endTransaction();
        }
        // The rollback undid the delete, so the rows with ids 1 and 2 remain.
        System.out.println("after rollback: " + fastJdbc.find("select * from book_item", BookItem.class));
    }
}
