/*
 * Defines the renameCompositeTypeAttribute changelog change, which renames one attribute of a
 * composite type on PostgreSQL. Lombok generates getters and setters for every field, and
 * Liquibase fills the change from a changelog through them. validate runs the license check before
 * the standard checks. generateStatements passes all six fields into a single rename statement,
 * and createInverses builds the rollback by swapping the old and new names.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;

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
        name = "renameCompositeTypeAttribute",
        description = "Alter Composite Type to change one of its attribute name",
        priority = ChangeMetaData.PRIORITY_DATABASE
)
public class RenameCompositeTypeAttributeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private String oldAttributeName; // An existing field that will be renamed
    private String newAttributeName; // New field name
    /**
     * This class never reads onUpdate; it only forwards it to the statement and copies it to the
     * inverse.
     */
    private String onUpdate;

    @Override
    public boolean supports(final Database database) {
        // Any PostgresDatabase subclass also passes; every other database is reported as
        // unsupported.
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(final Database database) {
        // A failed license check is returned on its own, and the superclass checks are skipped.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        return super.validate(database);
    }

    @Override
    public String getConfirmationMessage() {
        // With oldAttributeName "a", typeName "t" and newAttributeName "b", this reads Attribute
        // 'a' for Composite type 't' renamed to 'b'; a null field prints as null.
        final StringBuilder message = new StringBuilder("Attribute '")
                .append(oldAttributeName)
                .append("' for Composite type '")
                .append(typeName)
                .append("' renamed to '")
                .append(newAttributeName)
                .append("'");
        return message.toString();
    }

    @Override
    public SqlStatement[] generateStatements(final Database database) {
        final RenameCompositeTypeAttributeStatement statement = new RenameCompositeTypeAttributeStatement(
                catalogName, schemaName, typeName, oldAttributeName, newAttributeName, onUpdate);

        return new SqlStatement[] {
                statement
        };
    }

    @Override
    protected Change[] createInverses() {
        // The rollback swaps the names and keeps catalog, schema, type name and onUpdate. A rename
        // from a to b therefore gets an inverse from b to a, which restores the original attribute
        // name.
        RenameCompositeTypeAttributeChange inverse = new RenameCompositeTypeAttributeChange();
        inverse.setSchemaName(getSchemaName());
        inverse.setCatalogName(getCatalogName());
        inverse.setTypeName(getTypeName());
        inverse.setOldAttributeName(getNewAttributeName());
        inverse.setNewAttributeName(getOldAttributeName());
        inverse.setOnUpdate(getOnUpdate());
        return new Change[]{inverse};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is serialized under the pro XML namespace.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
