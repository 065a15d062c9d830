/*
 * A Liquibase change that gives one PostgreSQL composite type a new owner. validate applies the
 * PRO license check before the standard Liquibase validation. generateStatements hands catalog,
 * schema, type name and new owner to one ChangeCompositeTypeOwnerStatement.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import liquibase.change.AbstractChange;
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
@DatabaseChange(name = "changeCompositeTypeOwner", description = "alter Composite Type to change its owner", priority = 5)
public class ChangeCompositeTypeOwnerChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private String newOwner;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // When the license is invalid, only its errors are returned, so errors from the base
        // validation appear only once a valid license is present.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);

        if (errors.hasErrors()) {
            return errors;
        }

        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        return "Owner for Composite Type '" + this.typeName + "' changed.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // catalogName and schemaName may be null. They are passed to the statement exactly as set.
        return new SqlStatement[] { new ChangeCompositeTypeOwnerStatement(this.catalogName, this.schemaName, this.typeName, this.newOwner ) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
