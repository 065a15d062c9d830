package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * Database object for an enum type, holding its name, schema and labels in sort order.
 */
public class EnumType extends AbstractDatabaseObject {

    public EnumType() {
        // Starts with an empty list, so the snapshot generator can add labels without setting a
        // list first.
        setAttribute("enumValues", new ArrayList<String>());
    }

    @Override
    public boolean snapshotByDefault() {
        // Included in snapshots by default only with a valid PRO license, as composite types are.
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        return new DatabaseObject[]{getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public EnumType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public EnumType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<String> getEnumValues() {
        // The snapshot generator adds labels to the list returned here, so this must be the list
        // held by the type.
        return getAttribute("enumValues", List.class);
    }

    public EnumType setEnumValues(List<String> enumValues) {
        setAttribute("enumValues", enumValues);
        return this;
    }
}
