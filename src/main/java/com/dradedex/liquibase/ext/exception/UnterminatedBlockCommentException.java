/*
 * Declares a stateless exception extending LiquibaseUncheckedBusinessException, built only by its
 * implicit no-argument constructor.
 */
package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

public class UnterminatedBlockCommentException extends LiquibaseUncheckedBusinessException {

    private static final long serialVersionUID = 1L;
}
