package com.dradedex.liquibase.ext.storedlogic.function.change;

import com.dradedex.liquibase.ext.storedlogic.DropStoredLogicStatement;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.structure.DatabaseObject;

/**
 * Drops a function by name.
 */
public class DropFunctionStatement extends DropStoredLogicStatement {

    public DropFunctionStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectKeyword() {
        // The keyword that names the object kind in the drop.
        return "FUNCTION";
    }

    @Override
    public Class<? extends DatabaseObject> getObjectType() {
        return Function.class;
    }
}
