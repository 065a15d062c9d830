package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;

import liquibase.database.Database;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Snapshots package bodies (Oracle, DB2 with Oracle compatibility, EnterpriseDB in Redwood mode) through the
 * stored-logic queries of the base, with object type PACKAGE BODY.
 */
public class PackageBodySnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    public PackageBodySnapshotGenerator() {
        // Package bodies are read per schema only.
        super(DatabasePackageBody.class, new Class[]{Schema.class});
    }

    @Override
    protected String getObjectType(Database database) {
        // Same object type for every database; the base queries use it to select package bodies.
        return "PACKAGE BODY";
    }

    @Override
    protected StoredDatabaseLogic<?> createReturnObject() {
        return new DatabasePackageBody();
    }
}
