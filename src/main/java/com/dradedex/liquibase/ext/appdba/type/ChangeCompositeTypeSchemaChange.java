/*
 * A Liquibase change that moves one PostgreSQL composite type from oldSchemaName to newSchemaName.
 * It is license-gated in validate like the other type changes. It also defines an inverse that
 * swaps the two schema names, so a rollback can be built from the change itself.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "changeCompositeTypeSchema", description = "alter Composite Type to change its schema", priority = 5)
public class ChangeCompositeTypeSchemaChange extends AbstractChange {

    private String catalogName;
    private String typeName;
    private String oldSchemaName;
    private String newSchemaName;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // License errors end validation early; the base Liquibase checks run only after the
        // license passes.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);

        if (errors.hasErrors()) {
            return errors;
        }

        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        // Example: typeName address, oldSchemaName public and newSchemaName archive give "Schema
        // for Composite Type 'address' changed from 'public' to 'archive'."
        return "Schema for Composite Type '" + this.typeName + "' changed from '" + this.oldSchemaName + "' to '" + this.newSchemaName + "'.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new ChangeCompositeTypeSchemaStatement(this.catalogName, this.typeName, this.oldSchemaName, this.newSchemaName)};
    }

    @Override
    protected Change[] createInverses() {
        // Example: a move from public to archive gets an inverse that moves from archive back to
        // public. Catalog and type name are copied unchanged.
        ChangeCompositeTypeSchemaChange inverse = new ChangeCompositeTypeSchemaChange();
        inverse.setCatalogName(this.getCatalogName());
        inverse.setTypeName(this.getTypeName());
        inverse.setOldSchemaName(this.getNewSchemaName());
        inverse.setNewSchemaName(this.getOldSchemaName());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
