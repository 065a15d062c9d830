package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase change that creates a composite type with its attributes, given as nested addAttribute
 * elements; supported only on Postgres. Rolled back by dropping the type.
 */
@Getter
@Setter
@DatabaseChange(name = "createCompositeType", description = "Create a Composite Type", priority = 5)
public class CreateCompositeTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * Starts empty, so validate and generateStatements can loop over it when no addAttribute
     * element is given.
     */
    private List<AddDataTypeAttribute> typeAttributes = new ArrayList<>();

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // As on the other composite type changes, license errors are returned alone.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);
        if (errors.hasErrors()) {
            return errors;
        }
        // Base validation and the per-attribute checks go into one list, so every missing name or
        // type is reported in one pass.
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.addAll(super.validate(database));
        // An empty list passes. Each attribute is checked on its own, and one missing both name
        // and type gives two errors.
        for (AddDataTypeAttribute attribute : typeAttributes) {
            if (attribute.getName() == null) {
                validationErrors.addError("attribute 'name' is required for addAttribute");
            }
            if (attribute.getType() == null) {
                validationErrors.addError("attribute 'type' is required for addAttribute");
            }
        }
        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type '" + this.typeName + "' created.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[]{new CreateCompositeTypeStatement(catalogName, schemaName, typeName, typeAttributes)};
    }

    @Override
    protected Change[] createInverses() {
        // The inverse drops by name only; ifExists and onDelete stay unset.
        DropCompositeTypeChange inverse = new DropCompositeTypeChange();
        inverse.setCatalogName(getCatalogName());
        inverse.setSchemaName(getSchemaName());
        inverse.setTypeName(getTypeName());
        return new Change[]{inverse};
    }

    /**
     * The list order is the order the attributes are passed to the statement.
     */
    @DatabaseChangeProperty(description = "Attribute definitions, in order")
    public List<AddDataTypeAttribute> getTypeAttributes() {
        return typeAttributes;
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
