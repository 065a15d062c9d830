/*
 * A Liquibase change that adds, alters and drops attributes of one PostgreSQL composite type. The
 * constructor starts all three entry lists empty. validate checks the PRO license first, then
 * requires at least one non-empty list and the required fields on each entry. generateStatements
 * passes the three lists as given to a single AlterCompositeTypeAttributesStatement. The list
 * getters return a new empty list in place of a null field.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseValidationChange;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.license.pro.LicenseTier;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@DatabaseChange(name = "alterCompositeTypeAttributes", description = "Add/Alter/Drop attributes in Composite Type", priority = 5)
public class AlterCompositeTypeAttributesChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    private List<AddDataTypeAttribute> addAttributes;
    private List<AlterDataTypeAttribute> alterAttributes;
    private List<DropDataTypeAttribute> dropAttributes;

    /**
     * The lists start empty, so a changelog that sets only one kind of entry leaves the other two
     * as empty lists rather than null.
     */
    public AlterCompositeTypeAttributesChange() {
        this.addAttributes = new ArrayList<>();
        this.alterAttributes = new ArrayList<>();
        this.dropAttributes = new ArrayList<>();
    }

    @Override
    public boolean supports(Database database) {
        // PostgreSQL is the only database this change reports support for.
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // The license check runs first. If it fails, its errors are returned on their own and none
        // of the field checks below run.
        ValidationErrors errors = LicenseValidationChange.checkForValidLicense(LicenseTier.PRO, this);

        if (errors.hasErrors()) {
            return errors;
        }

        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.addAll(super.validate(database));
        // Example: a changeSet with only dropAttributes set passes this check, while one with all
        // three lists empty gets this error.
        if (addAttributes.isEmpty() && alterAttributes.isEmpty() && dropAttributes.isEmpty()) {
            validationErrors.addError("At least one of addAttribute/alterAttributes/dropAttributes must be set");
        }
        if (!addAttributes.isEmpty()) {
            // Every entry is checked. An add entry that has neither type nor name produces both
            // messages.
            for (AddDataTypeAttribute compositeTypeAttribute : addAttributes) {
                if (compositeTypeAttribute.getType() == null) {
                    validationErrors.addError("attribute 'type' is required for addAttribute");
                }
                if (compositeTypeAttribute.getName() == null) {
                    validationErrors.addError("attribute 'name' is required for addAttribute");
                }
            }
        }
        if (!alterAttributes.isEmpty()) {
            for (AlterDataTypeAttribute compositeTypeAttribute : alterAttributes) {
                // Alter entries must carry the type the attribute will have after the change.
                if (compositeTypeAttribute.getNewType() == null) {
                    validationErrors.addError("attribute 'newType' is required for alterAttribute");
                }
                if (compositeTypeAttribute.getName() == null) {
                    validationErrors.addError("attribute 'name' is required for alterAttribute");
                }
            }
        }
        if (!dropAttributes.isEmpty()) {
            for (DropDataTypeAttribute compositeTypeAttribute : dropAttributes) {
                if (compositeTypeAttribute.getName() == null) {
                    validationErrors.addError("attribute 'name' is required for dropAttribute");
                }
            }
        }

        return validationErrors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Composite type '" + this.typeName + "' successfully altered.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // One statement carries all three lists, so the adds, alters and drops of one changeSet
        // are emitted together.
        return new SqlStatement[] { new AlterCompositeTypeAttributesStatement(
            this.catalogName,
            this.schemaName,
            this.typeName,
            this.addAttributes,
            this.alterAttributes,
            this.dropAttributes) };
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }

    @DatabaseChangeProperty(description = "Add Attributes definitions")
    public List<AddDataTypeAttribute> getAddAttributes() {
        // A null field can only come from the setter. The empty list returned here is not stored,
        // so adding to it leaves the field null.
        if (this.addAttributes == null) {
            return new ArrayList<>();
        }
        return this.addAttributes;
    }

    @DatabaseChangeProperty(description = "Alter Attributes definitions")
    public List<AlterDataTypeAttribute> getAlterAttributes() {
        if (this.alterAttributes == null) {
            return new ArrayList<>();
        }
        return this.alterAttributes;
    }

    @DatabaseChangeProperty(description = "Drop Attributes definitions")
    public List<DropDataTypeAttribute> getDropAttributes() {
        if (this.dropAttributes == null) {
            return new ArrayList<>();
        }
        return this.dropAttributes;
    }
}
