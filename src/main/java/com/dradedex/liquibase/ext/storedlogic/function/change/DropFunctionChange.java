package com.dradedex.liquibase.ext.storedlogic.function.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Drops a function by name; the change diff emits for a function found only in the target database.
 */
@Getter
@Setter
@DatabaseChange(name = "dropFunction", description = "Drop a function", priority = 5)
public class DropFunctionChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String functionName;

    @Override
    public String getConfirmationMessage() {
        // e.g. "Function calc dropped".
        return "Function " + functionName + " dropped";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The names pass through as given; the statement gets a null catalog or schema when none
        // was set.
        return new SqlStatement[]{new DropFunctionStatement(catalogName, schemaName, functionName)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
