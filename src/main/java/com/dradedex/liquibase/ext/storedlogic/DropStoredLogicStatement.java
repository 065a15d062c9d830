package com.dradedex.liquibase.ext.storedlogic;

import liquibase.statement.AbstractSqlStatement;
import liquibase.structure.DatabaseObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A stored-logic object to drop by name: the SQL keyword of its kind (FUNCTION, PACKAGE, PACKAGE BODY,
 * TRIGGER) and its object type come from the subclass.
 */
@Getter
@AllArgsConstructor
public abstract class DropStoredLogicStatement extends AbstractSqlStatement {
    /**
     * The fields are final with no setters, so they are set only through the constructor.
     */
    private final String catalogName;
    private final String schemaName;
    private final String name;

    /**
     * Written as given after DROP, for example FUNCTION or PACKAGE BODY.
     */
    public abstract String getObjectKeyword();

    /**
     * The generator passes this to escapeObjectName as the kind of the named object.
     */
    public abstract Class<? extends DatabaseObject> getObjectType();
}
