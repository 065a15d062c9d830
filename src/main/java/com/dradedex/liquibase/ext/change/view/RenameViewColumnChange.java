package com.dradedex.liquibase.ext.change.view;

import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Renames one column of a view; supported only on Postgres. Rolled back by the reverse rename.
 */
@Getter
@Setter
@DatabaseChange(name = "renameViewColumn", description = "Rename a column of a view", priority = 5)
public class RenameViewColumnChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String viewName;
    private String oldColumnName;
    private String newColumnName;

    @Override
    public boolean supports(Database database) {
        // Only Postgres; on any other database the change is not supported.
        return database instanceof PostgresDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Column '" + oldColumnName + "' of view '" + viewName + "' renamed to '" + newColumnName + "'.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new RenameViewColumnStatement(catalogName, schemaName, viewName, oldColumnName, newColumnName)};
    }

    @Override
    protected Change[] createInverses() {
        // The inverse swaps the old and new names and keeps the same catalog, schema and view, so
        // rollback renames the column back.
        RenameViewColumnChange inverse = new RenameViewColumnChange();
        inverse.setCatalogName(catalogName);
        inverse.setSchemaName(schemaName);
        inverse.setViewName(viewName);
        inverse.setOldColumnName(newColumnName);
        inverse.setNewColumnName(oldColumnName);
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
