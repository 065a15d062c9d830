package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase change that drops a composite type, with optional ifExists and a drop behaviour (CASCADE or
 * RESTRICT); supported only on Postgres. It has no rollback.
 */
@Getter
@Setter
@DatabaseChange(name = "dropCompositeType", description = "Drop a Composite Type", priority = 5)
public class DropCompositeTypeChange extends AbstractChange {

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
    public ValidationErrors validate(Database database) {
        // A license error is returned alone, without running base validation.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        // With a valid license, only the base validation applies.
        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type '" + this.typeName + "' dropped.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // ifExists and onDelete pass through unchanged and may be null.
        return new SqlStatement[]{new DropCompositeTypeStatement(catalogName, schemaName, typeName, ifExists, onDelete)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
