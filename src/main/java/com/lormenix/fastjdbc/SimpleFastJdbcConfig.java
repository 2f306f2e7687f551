/*
 * Builds commons-dbcp2 pools once properties are set. The base class step runs first, then the
 * writable pool is created. A separate readable pool is made only when a readable URL is given;
 * otherwise reads share the writable pool object.
 */
package com.lormenix.fastjdbc;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 基于 commons-dbcp2 连接池的配置, 无只读库时读写共用一个数据源
 */
public class SimpleFastJdbcConfig extends FastJdbcConfig {

    @Override
    public void afterPropertiesSet() throws FastJdbcException {
        super.afterPropertiesSet();
        this.writableDataSource = createDataSource(getWritableUrl(), getWritableUsername(), getWritablePassword());
        this.readableDataSource = getReadableUrl() == null ? writableDataSource
                : createDataSource(getReadableUrl(), getReadableUsername(), getReadablePassword());
    }

    /**
     * The minimum pool size is used as the number of connections the pool opens at start.
     */
    private BasicDataSource createDataSource(String url, String username, String password) {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(getDriverClass().getName());
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        PooledConfig pooled = getPooledConfig();
        dataSource.setMaxTotal(pooled.getMaxPoolSize());
        dataSource.setInitialSize(pooled.getMinPoolSize());
        dataSource.setMaxIdle(pooled.getMaxIdle());
        dataSource.setMinIdle(pooled.getMinIdle());
        return dataSource;
    }
}
