package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A trigger to drop, named by catalog, schema and name.
 */
@Getter
@AllArgsConstructor
public class DropTriggerStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
}
