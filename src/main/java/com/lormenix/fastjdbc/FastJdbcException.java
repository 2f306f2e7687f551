/*
 * Unchecked exception for failed entity reflection in SimpleFastJdbc and for rejected
 * configuration loads.
 */
package com.lormenix.fastjdbc;

/**
 * FastJdbc 的运行时异常
 */
public class FastJdbcException extends RuntimeException {

    public FastJdbcException(String message) {
        super(message);
    }

    public FastJdbcException(String message, Throwable cause) {
        super(message, cause);
    }
}
