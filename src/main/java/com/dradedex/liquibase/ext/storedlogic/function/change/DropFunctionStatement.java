package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A function to drop, named by catalog, schema and name.
 */
@Getter
@AllArgsConstructor
public class DropFunctionStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
}
