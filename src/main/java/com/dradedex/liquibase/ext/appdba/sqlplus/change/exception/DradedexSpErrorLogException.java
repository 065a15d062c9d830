package com.dradedex.liquibase.ext.appdba.sqlplus.change.exception;

import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Unchecked: a sqlplus run logged errors in the error log table, or that table could not be prepared.
 */
public class DradedexSpErrorLogException extends UnexpectedLiquibaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through UnexpectedLiquibaseException, so it can pass through methods that declare
     * no exceptions.
     */
    public DradedexSpErrorLogException(String message) {
        super(message);
    }

    /**
     * Use this one when a lower failure led here, so that failure's stack trace is kept as the
     * cause.
     */
    public DradedexSpErrorLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
