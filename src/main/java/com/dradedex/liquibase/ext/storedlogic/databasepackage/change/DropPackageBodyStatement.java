package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.storedlogic.DropStoredLogicStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;

import liquibase.structure.DatabaseObject;

/**
 * Drops a package body by name.
 */
public class DropPackageBodyStatement extends DropStoredLogicStatement {

    public DropPackageBodyStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectKeyword() {
        // Kept apart from PACKAGE. In Oracle, dropping the body leaves the specification in place.
        return "PACKAGE BODY";
    }

    @Override
    public Class<? extends DatabaseObject> getObjectType() {
        return DatabasePackageBody.class;
    }
}
