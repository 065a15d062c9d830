package com.dradedex.liquibase.ext.statement;

import liquibase.statement.AbstractSqlStatement;

/**
 * This Statement creates the database changelog history table.
 */
public class CreateDatabaseChangeLogHistoryTableStatement extends AbstractSqlStatement {

}
