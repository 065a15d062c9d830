package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Snapshots package specifications (Oracle, DB2 with Oracle compatibility, EnterpriseDB in Redwood mode) through the
 * stored-logic queries of the base, with object type PACKAGE.
 */
public class PackageSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageSnapshotGenerator() {
        // Package specifications are read per schema only.
        super(DatabasePackage.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        // Same object type for every database; the base queries use it to select specifications.
        return "PACKAGE";
    }

    @Override
    protected StoredDatabaseLogic<?> createReturnObject() {
        return new DatabasePackage();
    }
}
