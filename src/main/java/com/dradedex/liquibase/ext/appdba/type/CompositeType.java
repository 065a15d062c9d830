/*
 * Snapshot model of a PostgreSQL composite type. Its name, its schema and its list of
 * DataTypeAttribute children are held in the attribute map of AbstractDatabaseObject. It is
 * snapshotted by default only when a PRO license is valid. It declares DataTypeAttribute as a
 * nested type, so its attributes are expanded along with it.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.util.ArrayList;
import java.util.List;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ExpandsNestedObjects;
import liquibase.structure.ExpandsToNestedTypes;
import liquibase.structure.core.Schema;

public class CompositeType extends AbstractDatabaseObject implements ExpandsNestedObjects, ExpandsToNestedTypes {

    public CompositeType() {
        // setTypeAttribute appends to this list, so the list must exist before any attribute is
        // added.
        setAttribute("typeAttributes", new ArrayList<>());
    }

    @Override
    public boolean snapshotByDefault() {
        // Without a valid PRO license, composite types are left out of default snapshots.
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
    public CompositeType setName(String name) {
        setAttribute("name", name);
        return this;
    }

    public CompositeType setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public CompositeType setTypeAttribute(DataTypeAttribute typeAttribute) {
        List<DataTypeAttribute> typeAttributes = getAttribute("typeAttributes", List.class);
        // Each attribute is linked to this type before it is added. Names are not checked for
        // duplicates, so adding the same name twice keeps both.
        typeAttribute.setContainingObject(this);
        typeAttributes.add(typeAttribute);

        return this;

    }

    public List<DataTypeAttribute> getTypeAttributes() {
        return getAttribute("typeAttributes", List.class);
    }

    @Override
    public Class<? extends DatabaseObject>[] getNestedTypesToInclude() {
        return new Class[] {DataTypeAttribute.class};
    }
}
