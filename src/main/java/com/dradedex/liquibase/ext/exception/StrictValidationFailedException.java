/*
 * Declares a business exception that can only be built with a message, which goes straight to its
 * superclass.
 */
package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseBusinessException;

public class StrictValidationFailedException extends LiquibaseBusinessException {

    private static final long serialVersionUID = 1L;

    public StrictValidationFailedException(String message) {
        super(message);
    }
}
