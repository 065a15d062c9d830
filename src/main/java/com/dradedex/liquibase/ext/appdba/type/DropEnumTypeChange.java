package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.statement.enumtype.DropEnumTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase change that drops an enum type, with optional ifExists and a drop behaviour (CASCADE or
 * RESTRICT); supported only on Postgres. It has no rollback.
 */
@Getter
@Setter
@DatabaseChange(name = "dropEnumType", description = "Drop an Enum Type", priority = 5)
public class DropEnumTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private Boolean ifExists;
    /**
     * The drop behaviour, CASCADE or RESTRICT, passed to the statement as given; it may be null.
     */
    private String onDelete;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Enum type '" + this.typeName + "' dropped.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // ifExists and onDelete pass through unchanged and may be null. Unlike dropCompositeType,
        // this change runs no license check in validation.
        return new SqlStatement[]{new DropEnumTypeStatement(catalogName, schemaName, typeName, ifExists, onDelete)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
