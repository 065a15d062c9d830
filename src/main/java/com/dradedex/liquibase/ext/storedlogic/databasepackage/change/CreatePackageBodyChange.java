package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;

/**
 * Creates a package body from its SQL text, given inline or in a file, the way createProcedure runs a
 * procedure's text; packageBodyName names the object. 
 */
@DatabaseChange(name = "createPackageBody", description = "Create a package body", priority = 5)
public class CreatePackageBodyChange extends CreateProcedureChange {

    @DatabaseChangeProperty(description = "Name of the package body")
    public String getPackageBodyName() {
        // Another name for procedureName: both read and write the same value.
        return getProcedureName();
    }

    public void setPackageBodyName(String packageBodyName) {
        setProcedureName(packageBodyName);
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is written under the pro XML namespace.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
