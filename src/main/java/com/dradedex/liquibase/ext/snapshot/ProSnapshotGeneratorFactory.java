package com.dradedex.liquibase.ext.snapshot;

import java.lang.reflect.Field;
import java.util.SortedSet;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;

/**
 * The host's snapshot generator factory, taking live JDBC snapshots as {@link ProJdbcDatabaseSnapshot}s.
 * The host keeps its factory in a private static field with no setter, so {@link #install()} puts
 * this factory there; every later {@code SnapshotGeneratorFactory.getInstance()} returns it.
 */
public class ProSnapshotGeneratorFactory extends SnapshotGeneratorFactory {

    /**
     * Makes this factory the host's instance, once, and returns it.
     */
    public static synchronized SnapshotGeneratorFactory install() {
        // Synchronized, so two threads cannot both install. An installed factory is returned as
        // is, so repeated calls never replace it.
        SnapshotGeneratorFactory current = SnapshotGeneratorFactory.getInstance();
        if (current instanceof ProSnapshotGeneratorFactory) {
            return current;
        }
        ProSnapshotGeneratorFactory factory = new ProSnapshotGeneratorFactory();
        try {
            // The name must match the host's private static field. If it differs, the lookup
            // throws and surfaces as UnexpectedLiquibaseException.
            Field instance = SnapshotGeneratorFactory.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null.
            instance.set(null, factory);
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedLiquibaseException(e);
        }
        return factory;
    }

    /**
     * The generators for a type and database, highest priority first.
     */
    public SortedSet<SnapshotGenerator> resolveGenerators(Class<? extends DatabaseObject> type, Database database) {
        // Gives callers outside the class hierarchy the inherited generator lookup.
        return getGenerators(type, database);
    }

    @Override
    public DatabaseSnapshot createSnapshot(DatabaseObject[] examples, Database database, SnapshotControl snapshotControl)
            throws DatabaseException, InvalidExampleException {
        // Offline and connection-less databases keep the host's snapshots.
        if (database.getConnection() instanceof JdbcConnection) {
            // Every database on a JDBC connection gets this snapshot, whatever the examples or
            // control.
            return new ProJdbcDatabaseSnapshot(examples, database, snapshotControl);
        }
        return super.createSnapshot(examples, database, snapshotControl);
    }
}
