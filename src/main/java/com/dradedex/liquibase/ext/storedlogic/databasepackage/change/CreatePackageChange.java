package com.dradedex.liquibase.ext.storedlogic.databasepackage.change;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateProcedureChange;

/**
 * Creates a package specification from its SQL text, given inline or in a file, the way createProcedure runs a
 * procedure's text; packageName names the object. 
 */
@DatabaseChange(name = "createPackage", description = "Create a package specification", priority = 5)
public class CreatePackageChange extends CreateProcedureChange {

    @DatabaseChangeProperty(description = "Name of the package specification")
    public String getPackageName() {
        // Another name for procedureName: both read and write the same value.
        return getProcedureName();
    }

    public void setPackageName(String packageName) {
        setProcedureName(packageName);
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is written under the pro XML namespace.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
