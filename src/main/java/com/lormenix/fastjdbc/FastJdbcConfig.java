/*
 * Holds the connection settings for a required writable database and an optional read-only one,
 * plus pool sizes. It builds them from Properties, validates them, and publishes the validated
 * instance to FastJdbcConfigHolder. load creates a SimpleFastJdbcConfig, copies each property
 * through the setters, fills any absent pool key with its default, and then calls
 * afterPropertiesSet. A config returned by load has therefore passed validation and is already
 * registered. The two data source fields have no Lombok setters and are protected, so only code in
 * this package or a subclass can assign them.
 */
package com.lormenix.fastjdbc;

import java.sql.Driver;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public abstract class FastJdbcConfig {

    private Class<? extends Driver> driverClass;

    /**
     * The read-only trio is optional. When readableUrl is null, afterPropertiesSet skips the
     * read-only username and password checks.
     */
    private String readableUrl;
    private String readableUsername;
    /**
     * Excluded from toString so that printing the config does not expose the password.
     */
    @ToString.Exclude
    private String readablePassword;

    private String writableUrl;
    private String writableUsername;
    @ToString.Exclude
    private String writablePassword;

    private PooledConfig pooledConfig;

    @Setter(AccessLevel.NONE)
    protected DataSource readableDataSource;
    @Setter(AccessLevel.NONE)
    protected DataSource writableDataSource;

    public static FastJdbcConfig load(Properties prop) {
        SimpleFastJdbcConfig config = new SimpleFastJdbcConfig();
        config.setDriverClass(prop.getProperty("driverClass"));
        config.setWritableUrl(prop.getProperty("writableUrl"));
        config.setWritableUsername(prop.getProperty("writableUsername"));
        config.setWritablePassword(prop.getProperty("writablePassword"));
        config.setReadableUrl(prop.getProperty("readableUrl"));
        config.setReadableUsername(prop.getProperty("readableUsername"));
        config.setReadablePassword(prop.getProperty("readablePassword"));
        PooledConfig pooledConfig = new PooledConfig();
        // A missing key falls back to the current default turned into a string, for example
        // pool.maxPoolSize becomes "8" and parses back to 8. A present but non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        pooledConfig.setMaxPoolSize(Integer.parseInt(prop.getProperty("pool.maxPoolSize", pooledConfig.getMaxPoolSize() + "")));
        pooledConfig.setMinPoolSize(Integer.parseInt(prop.getProperty("pool.minPoolSize", pooledConfig.getMinPoolSize() + "")));
        pooledConfig.setMaxIdle(Integer.parseInt(prop.getProperty("pool.maxIdle", pooledConfig.getMaxIdle() + "")));
        pooledConfig.setMinIdle(Integer.parseInt(prop.getProperty("pool.minIdle", pooledConfig.getMinIdle() + "")));
        config.setPooledConfig(pooledConfig);
        // Validation runs last, so every property is in place first. It throws FastJdbcException
        // at the first missing required value.
        config.afterPropertiesSet();
        return config;
    }

    /**
     * A missing driverClass property arrives here as null and leaves the driver unset, so
     * afterPropertiesSet reports it. The cast is unchecked, so a class that is not a Driver is not rejected
     * here.
     */
    public void setDriverClass(String driverClass) {
        try {
            this.driverClass = driverClass == null ? null : (Class<? extends Driver>) Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            // A name that cannot be loaded is reported as IllegalStateException, not
            // FastJdbcException.
            throw new IllegalStateException("找不到数据库驱动:" + driverClass, e);
        }
    }

    public void afterPropertiesSet() throws FastJdbcException {
        if (driverClass == null) {
            throw new FastJdbcException("驱动尚未设置");
        }
        if (this.writableUrl == null) {
            throw new FastJdbcException("可读可写数据库连接URL尚未设置");
        }
        if (this.writableUsername == null) {
            throw new FastJdbcException("可读可写数据库用户名尚未设置");
        }
        if (this.writablePassword == null) {
            throw new FastJdbcException("可读可写数据库密码尚未设置");
        }
        // Read-only credentials are required only when readableUrl is present. For example, a
        // readableUrl with a null readableUsername fails here.
        if (this.readableUrl != null) {
            if (this.readableUsername == null) {
                throw new FastJdbcException("只读数据库用户名尚未设置");
            }
            if (this.readablePassword == null) {
                throw new FastJdbcException("只读数据库密码尚未设置");
            }
        }
        // Registration happens only after every check passes, so this method never hands an
        // invalid config to the holder. A second call replaces the earlier config.
        FastJdbcConfigHolder.setConfig(this);
    }

    @Data
    public static class PooledConfig {

        private int maxPoolSize = 8;
        private int minPoolSize = 1;
        private int maxIdle = 0;
        private int minIdle = 0;

    }
}
