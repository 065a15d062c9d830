package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.EnumValue;
import com.dradedex.liquibase.ext.statement.enumtype.CreateEnumTypeStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Liquibase change that creates an enum type from nested enumValue elements, in sort order; supported only on
 * Postgres. Rolled back by dropping the type.
 */
@Getter
@Setter
@DatabaseChange(name = "createEnumType", description = "Create an Enum Type", priority = 5)
public class CreateEnumTypeChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String typeName;
    /**
     * Starts empty, so generateStatements can map it when no enumValue element is given.
     */
    private List<EnumValue> enumValues = new ArrayList<>();

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Enum type '" + this.typeName + "' created.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Only the label strings go to the statement, in list order, which becomes the labels'
        // sort order. A value left null stays null in the list.
        List<String> values = enumValues.stream().map(EnumValue::getValue).collect(Collectors.toList());
        return new SqlStatement[]{new CreateEnumTypeStatement(catalogName, schemaName, typeName, values)};
    }

    @Override
    protected Change[] createInverses() {
        // The inverse drops by name only, without ifExists or onDelete.
        DropEnumTypeChange inverse = new DropEnumTypeChange();
        inverse.setCatalogName(getCatalogName());
        inverse.setSchemaName(getSchemaName());
        inverse.setTypeName(getTypeName());
        return new Change[]{inverse};
    }

    @DatabaseChangeProperty(description = "Enum labels, in sort order")
    public List<EnumValue> getEnumValues() {
        return enumValues;
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
