/*
 * Registers DataTypeAttribute as a snapshot object tied to CompositeType and limits it to plain
 * PostgreSQL. addTo contributes nothing to the snapshot. snapshotObject returns an attribute
 * example unchanged, so the attribute's details are whatever the example already carried when it
 * was built.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;

import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;

public class TypeAttributeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {
    public TypeAttributeSnapshotGenerator() {
        super(DataTypeAttribute.class, new Class[]{CompositeType.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // CockroachDatabase and EnterpriseDBDatabase extend PostgresDatabase, so they must be
        // excluded explicitly; objectType is not checked here but passed on to the superclass.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase) && !(database instanceof EnterpriseDBDatabase)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) {
        // do nothing
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws InvalidExampleException {
        // Any other kind of example raises InvalidExampleException naming its object type.
        if (example instanceof DataTypeAttribute) {
            return example;
        }

        throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
    }
}
