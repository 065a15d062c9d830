/*
 * Declares a stateless business exception, built only by its implicit no-argument constructor.
 */
package com.dradedex.liquibase.ext.exception;

import liquibase.exception.LiquibaseBusinessException;

public class DecorateSqlEmptyInputException extends LiquibaseBusinessException {

    private static final long serialVersionUID = 1L;
}
