package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;

/**
 * Creates a trigger from its SQL text, given inline or in a file, the way createProcedure runs a
 * procedure's text; triggerName names the object. tableName names the table of a table trigger and is empty for a DDL trigger.
 */
@DatabaseChange(name = "createTrigger", description = "Create a trigger", priority = 5)
public class CreateTriggerChange extends CreateProcedureChange {

    /**
     * Only held and exposed as a change property; this class builds no SQL from it.
     */
    private String tableName;

    @DatabaseChangeProperty(description = "Table the trigger belongs to; empty for a DDL trigger")
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The trigger name is stored as the inherited procedure name, so the two always agree and the
     * procedure handling works with the trigger name.
     */
    @DatabaseChangeProperty(description = "Name of the trigger")
    public String getTriggerName() {
        return getProcedureName();
    }

    public void setTriggerName(String triggerName) {
        setProcedureName(triggerName);
    }

    @Override
    public String getSerializedObjectNamespace() {
        // Serialized under the pro namespace rather than the core one.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
