package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;

/**
 * Creates a function from its SQL text, given inline or in a file, the way createProcedure runs a
 * procedure's text; functionName names the object. 
 */
@DatabaseChange(name = "createFunction", description = "Create a function", priority = 5)
public class CreateFunctionChange extends CreateProcedureChange {

    @DatabaseChangeProperty(description = "Name of the function")
    public String getFunctionName() {
        return getProcedureName();
    }

    public void setFunctionName(String functionName) {
        setProcedureName(functionName);
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
