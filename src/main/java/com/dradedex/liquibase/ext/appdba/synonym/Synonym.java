package com.dradedex.liquibase.ext.appdba.synonym;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * Database object for a synonym (an alias on DB2): its own name and schema, and the name, schema and type of
 * the object it stands for. A public synonym has no schema of its own.
 */
public class Synonym extends AbstractDatabaseObject {

    /**
     * Leaves every attribute unset, so getName, getSchema and the object getters return null until
     * set.
     */
    public Synonym() {
    }

    /**
     * A Schema object is always built here, even when both names are null, as for a public synonym
     * with no schema of its own.
     */
    public Synonym(String catalogName, String schemaName, String name) {
        setSchema(new Schema(catalogName, schemaName));
        setName(name);
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // The schema is the only container; with no schema set, this array holds a single null.
        return new DatabaseObject[]{getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Synonym setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }

    public Synonym setSchema(Schema schema) {
        setAttribute("schema", schema);
        return this;
    }

    /**
     * The target's schema is kept apart from the synonym's own, since the two may differ.
     */
    public Schema getObjectSchema() {
        return getAttribute("objectSchema", Schema.class);
    }

    public Synonym setObjectSchema(String catalogName, String schemaName) {
        setAttribute("objectSchema", new Schema(catalogName, schemaName));
        return this;
    }

    public String getObjectName() {
        return getAttribute("objectName", String.class);
    }

    public Synonym setObjectName(String objectName) {
        setAttribute("objectName", objectName);
        return this;
    }

    public String getObjectType() {
        return getAttribute("objectType", String.class);
    }

    public Synonym setObjectType(String objectType) {
        setAttribute("objectType", objectType);
        return this;
    }

    public boolean isPrivate() {
        // An unset flag reads as false, so a synonym counts as not private unless marked
        // otherwise.
        return Boolean.TRUE.equals(getAttribute("private", Boolean.class));
    }

    public Synonym setPrivate(boolean isPrivate) {
        setAttribute("private", isPrivate);
        return this;
    }
}
