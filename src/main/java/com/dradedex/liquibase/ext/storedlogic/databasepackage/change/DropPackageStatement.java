package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import com.dradedex.liquibase.ext.storedlogic.DropStoredLogicStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;

import liquibase.structure.DatabaseObject;

/**
 * Drops a package by name.
 */
public class DropPackageStatement extends DropStoredLogicStatement {

    public DropPackageStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectKeyword() {
        // In Oracle, dropping a package also drops its body.
        return "PACKAGE";
    }

    @Override
    public Class<? extends DatabaseObject> getObjectType() {
        return DatabasePackage.class;
    }
}
