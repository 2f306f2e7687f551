/*
 * Stores one process-wide config; writes are synchronized, reads return null until set.
 */
package com.lormenix.fastjdbc;

class FastJdbcConfigHolder {
    private static FastJdbcConfig configInstance;

    static FastJdbcConfig getConfig() {
        return configInstance;
    }

    static synchronized void setConfig(FastJdbcConfig config) {
        configInstance = config;
    }
}
