package com.dradedex.liquibase.ext.appdba.type;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * One attribute of a composite type: its name, data type, collation and position, held by its parent type.
 */
public class DataTypeAttribute extends AbstractDatabaseObject {

    @Override
    public DatabaseObject[] getContainingObjects() {
        // The parent type is the only container; it is null until setContainingObject is called.
        return new DatabaseObject[]{getParentType()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public DataTypeAttribute setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        // The schema comes from the parent, so it is null while no parent is set.
        CompositeType parentType = getParentType();
        return parentType == null ? null : parentType.getSchema();
    }

    public String getType() {
        return getAttribute("type", String.class);
    }

    public DataTypeAttribute setType(String type) {
        setAttribute("type", type);
        return this;
    }

    public String getCollation() {
        return getAttribute("collation", String.class);
    }

    public DataTypeAttribute setCollation(String collation) {
        setAttribute("collation", collation);
        return this;
    }

    /**
     * The attribute's position within its type; null when unset.
     */
    public Integer getOrder() {
        return getAttribute("order", Integer.class);
    }

    public DataTypeAttribute setOrder(Integer order) {
        setAttribute("order", order);
        return this;
    }

    public CompositeType getParentType() {
        return getAttribute("parentType", CompositeType.class);
    }

    /**
     * Sets the parentType attribute that getParentType, getSchema and getContainingObjects read.
     */
    public DataTypeAttribute setContainingObject(CompositeType parentType) {
        setAttribute("parentType", parentType);
        return this;
    }
}
