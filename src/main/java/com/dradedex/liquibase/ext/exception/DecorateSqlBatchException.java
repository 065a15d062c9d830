/*
 * Declares a business exception that is built either with nothing or around a cause.
 */
package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseBusinessException;

public class DecorateSqlBatchException extends LiquibaseBusinessException {

    private static final long serialVersionUID = 1L;

    public DecorateSqlBatchException() {
        super();
    }

    /**
     * Attaches the cause through initCause after the superclass's no-argument constructor, so no
     * message is derived from the cause here.
     */
    public DecorateSqlBatchException(Throwable cause) {
        initCause(cause);
    }
}
