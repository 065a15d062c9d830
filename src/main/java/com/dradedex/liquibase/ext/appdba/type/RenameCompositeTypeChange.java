/*
 * Defines the renameCompositeType changelog change, which renames a composite type on PostgreSQL.
 * Lombok-generated accessors carry the catalog, schema, old name and new name. validate runs the
 * license check first. generateStatements wraps the four values in one rename statement, and
 * createInverses swaps the two names to build the rollback.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@DatabaseChange(
        name = "renameCompositeType",
        description = "alter Composite Type to change its name",
        priority = ChangeMetaData.PRIORITY_DATABASE
)
public class RenameCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String oldTypeName; // An existing type that will be renamed
    private String newTypeName; // The new type name

    @Override
    public boolean supports(final Database database) {
        // Any PostgresDatabase subclass also passes; every other database is reported as
        // unsupported.
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(final Database database) {
        // If the license check fails, only its errors are returned and the superclass validation
        // does not run.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        // With oldTypeName "a" and newTypeName "b", this reads Composite Type 'a' renamed to 'b'.;
        // unlike the attribute rename, it ends with a period.
        final StringBuilder message = new StringBuilder("Composite Type '")
                .append(oldTypeName)
                .append("' renamed to '")
                .append(newTypeName)
                .append("'.");
        return message.toString();
    }

    @Override
    public SqlStatement[] generateStatements(final Database database) {
        final RenameCompositeTypeStatement statement = new RenameCompositeTypeStatement(
                catalogName, schemaName, oldTypeName, newTypeName);

        return new SqlStatement[] {
                statement
        };
    }

    @Override
    protected Change[] createInverses() {
        // Catalog and schema are kept and the names are swapped, so after renaming a to b the
        // inverse renames b back to a.
        RenameCompositeTypeChange inverse = new RenameCompositeTypeChange();
        inverse.setSchemaName(getSchemaName());
        inverse.setCatalogName(getCatalogName());
        inverse.setOldTypeName(getNewTypeName());
        inverse.setNewTypeName(getOldTypeName());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is serialized under the pro XML namespace.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
