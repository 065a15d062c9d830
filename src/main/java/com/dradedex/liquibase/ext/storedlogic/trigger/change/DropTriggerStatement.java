package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import com.dradedex.liquibase.ext.storedlogic.DropStoredLogicStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import liquibase.structure.DatabaseObject;

/**
 * Drops a trigger by name.
 */
public class DropTriggerStatement extends DropStoredLogicStatement {

    public DropTriggerStatement(String catalogName, String schemaName, String name) {
        super(catalogName, schemaName, name);
    }

    @Override
    public String getObjectKeyword() {
        return "TRIGGER";
    }

    @Override
    public Class<? extends DatabaseObject> getObjectType() {
        return Trigger.class;
    }
}
