package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A stored function: its name, schema and body as stored logic, plus the function name and argument list
 * that tell overloads apart.
 */
public class Function extends StoredDatabaseLogic<Function> {

    public Function() {
    }

    public Function(String catalogName, String schemaName, String name) {
        // Builds the schema from the two names. Function name and arguments are left unset.
        this.setSchema(new liquibase.structure.core.Schema(catalogName, schemaName));
        this.setName(name);
    }

    /**
     * Null when the snapshot keeps no bare name apart from the object name.
     */
    public String getFunctionName() {
        return getAttribute("functionName", String.class);
    }

    public Function setFunctionName(String functionName) {
        setAttribute("functionName", functionName);
        return this;
    }

    public String getArguments() {
        return getAttribute("arguments", String.class);
    }

    public Function setArguments(String arguments) {
        setAttribute("arguments", arguments);
        return this;
    }
}
