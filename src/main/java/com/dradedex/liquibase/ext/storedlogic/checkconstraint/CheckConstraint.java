package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * A check constraint of a table: its name, table and condition body, whether it is disabled (not enforced),
 * whether it is validated, and whether it was declared on a column.
 */
public class CheckConstraint extends AbstractDatabaseObject {

    @Override
    public boolean snapshotByDefault() {
        // Included in snapshots by default only with a valid PRO license, as the other stored logic is.
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        // The table is the only containing object; the schema is reached through it.
        return new DatabaseObject[]{getTable()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        Table table = getTable();
        // A constraint not yet tied to a table has no schema, and this returns null rather than
        // failing.
        return table == null ? null : table.getSchema();
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
        setAttribute("table", table);
        return this;
    }

    public String getBody() {
        return getAttribute("body", String.class);
    }

    public CheckConstraint setBody(String body) {
        setAttribute("body", body);
        return this;
    }

    /**
     * Boxed, like the other flags, so null means the value was never read or set, apart from
     * false.
     */
    public Boolean isDisabled() {
        return getAttribute("disabled", Boolean.class);
    }

    public CheckConstraint setDisabled(Boolean disabled) {
        setAttribute("disabled", disabled);
        return this;
    }

    public Boolean getValidate() {
        return getAttribute("validate", Boolean.class);
    }

    public CheckConstraint setValidate(Boolean validate) {
        setAttribute("validate", validate);
        return this;
    }

    /**
     * True for a constraint declared on a column. Null when never set, as with the other flags.
     */
    public Boolean isColumnLevel() {
        return getAttribute("columnLevel", Boolean.class);
    }

    public CheckConstraint setColumnLevel(Boolean columnLevel) {
        setAttribute("columnLevel", columnLevel);
        return this;
    }
}
