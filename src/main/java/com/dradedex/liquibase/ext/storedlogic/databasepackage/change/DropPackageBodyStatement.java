package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A package body to drop, named by catalog, schema and name.
 */
@Getter
@AllArgsConstructor
public class DropPackageBodyStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
}
