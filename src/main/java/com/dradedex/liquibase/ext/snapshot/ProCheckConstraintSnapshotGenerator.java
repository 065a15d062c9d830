package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.TrackingTableNames;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintServiceFactory;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import java.util.HashSet;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Pro extension of CheckConstraintSnapshotGenerator.
 *
 * PARITY: Supports bulk optimization for Oracle schemas (addTo override)
 * PARITY: Warms the MySQL column metadata cache per schema before snapshotting tables
 *
 * This replaces CheckConstraintSnapshotGenerator; for Oracle it takes one priority
 * level above the base implementation.
 */
public class ProCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    /**
     * Snapshot-scratch keys for memoizing the resolved Pro MySQL column-metadata service
     * and the "column cache already warmed" flag, so both live as long as the snapshot.
     */
    private static final String RESOLVED_PRO_SERVICE_KEY = "ProCheckConstraintSnapshotGenerator.proService";
    private static final String COLUMN_CACHE_WARM_KEY = "ProCheckConstraintSnapshotGenerator.cacheWarm";

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[] {CheckConstraintSnapshotGenerator.class};
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        int basePriority = super.getPriority(objectType, database);

        // PARITY: Higher priority for Oracle to ensure our bulk optimization is used
        if (database instanceof OracleDatabase && basePriority != PRIORITY_NONE) {
            return basePriority + 1;
        }

        return basePriority;
    }

    /**
     * Override snapshot() to warm the per-schema MySQL column cache before the
     * constraints are read. {@link ProMySQLColumnMetadataService} is invoked here so all
     * columns in the schema are already cached when the base generator reads them.
     *
     * For non-MySQL databases the warm-up is skipped.
     */
    @Override
    public DatabaseObject snapshot(
            DatabaseObject example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain)
            throws DatabaseException, InvalidExampleException {
        // A null example produces no snapshot and no warm-up.
        if (example == null) {
            return null;
        }

        // CheckConstraint objects go straight to super.
        if (CheckConstraint.class.isAssignableFrom(example.getClass())) {
            // Check constraints are snapshotted directly by the base generator. They are never
            // warm-up triggers or addTo targets.
            return super.snapshot(example, snapshot, chain);
        }

        // Warm the per-schema MySQL column cache once per snapshot, before any base-class work
        // reads columns.
        if (example instanceof Table table && snapshot.getDatabase() instanceof MySQLDatabase) {
            // The warm-up must come before chain.snapshot. That call reads columns, and warming
            // afterwards would leave the per-column fetches already done.
            ensureColumnCacheWarm(table, snapshot);
        }

        // Let the chain snapshot the object, then add check constraints to it where applicable.
        DatabaseObject chainResponse = chain.snapshot(example, snapshot);
        // When the chain returns null, constraints are still added to the example object. The
        // caller still receives the null chain response.
        DatabaseObject target = chainResponse != null ? chainResponse : example;
        if (shouldAddTo(example.getClass(), snapshot) && addsTo() != null) {
            for (Class<? extends DatabaseObject> addType : addsTo()) {
                if (addType.isAssignableFrom(example.getClass())) {
                    addTo(target, snapshot);
                    return chainResponse;
                }
            }
        }
        return chainResponse;
    }

    /**
     * Trigger a single bulk MySQL column fetch for the table's schema so all column metadata
     * is in the cache before the base generator reads it. Idempotent within a snapshot via
     * {@code [COLUMN_CACHE_WARM_KEY]} and a service lookup is memoized via
     * {@code [RESOLVED_PRO_SERVICE_KEY]}.
     */
    void ensureColumnCacheWarm(Table table, DatabaseSnapshot snapshot) {
        // Per-snapshot idempotency: after the first successful warm-up we never run it again
        // for the same snapshot.
        if (Boolean.TRUE.equals(snapshot.getScratchData(COLUMN_CACHE_WARM_KEY))) {
            return;
        }
        // Skip Liquibase's own tracking tables.
        if (TrackingTableNames.isLiquibaseTable(snapshot.getDatabase(), table.getName())) {
            return;
        }

        ProMySQLColumnMetadataService proService = resolvedProService(snapshot);
        if (proService == null) {
            return;
        }

        Database database = snapshot.getDatabase();
        Schema schema = table.getSchema();
        if (schema == null) {
            return;
        }
        // The cast assumes every MySQL database here is an AbstractJdbcDatabase. Any other type
        // would throw ClassCastException before the try block.
        String schemaName = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);

        try {
            // A null table argument requests the whole schema in one fetch.
            proService.fetchColumnMetadata(database, schemaName, null, snapshot);
            // Mark warm only on success, so a failed warm-up is retried for the next table.
            snapshot.setScratchData(COLUMN_CACHE_WARM_KEY, Boolean.TRUE);
        } catch (DatabaseException e) {
            // Warm-up is best-effort: if it fails, the base generator can still pull columns
            // one-by-one through GetColumnResultSetCache. Verbose log so it doesn't pollute INFO.
            Scope.getCurrentScope()
                    .getLog(getClass())
                    .fine("Column cache warm-up failed; falling back to GetColumnResultSetCache: "
                            + e.getMessage());
        }
    }

    /**
     * Resolve the Pro MySQL column-metadata service for this snapshot's database, caching the
     * result in the snapshot scratch map. Returns {@code null} when the resolved service is not
     * the Pro MySQL one, using a {@code FALSE} sentinel to avoid re-resolving on every warm-up call.
     */
    ProMySQLColumnMetadataService resolvedProService(DatabaseSnapshot snapshot) {
        Object cached = snapshot.getScratchData(RESOLVED_PRO_SERVICE_KEY);
        if (cached instanceof ProMySQLColumnMetadataService ps) {
            return ps;
        }
        // The FALSE sentinel stands for a miss that was already resolved. Without it, the factory
        // lookup would run again for every table.
        if (Boolean.FALSE.equals(cached)) {
            return null;
        }
        ColumnMetadataService service = columnMetadataServiceFor(snapshot.getDatabase());
        if (service instanceof ProMySQLColumnMetadataService ps) {
            snapshot.setScratchData(RESOLVED_PRO_SERVICE_KEY, ps);
            return ps;
        }
        // Cache the miss so we don't re-resolve on every snapshot object for this snapshot.
        snapshot.setScratchData(RESOLVED_PRO_SERVICE_KEY, Boolean.FALSE);
        return null;
    }

    /**
     * Looks up the column metadata service for the database; overridable by subclasses.
     */
    ColumnMetadataService columnMetadataServiceFor(Database database) {
        return ColumnMetadataServiceFactory.getInstance().getService(database);
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // PARITY: Oracle bulk optimization override
        if (snapshot.getDatabase() instanceof OracleDatabase && foundObject instanceof Schema) {
            final Schema schema = (Schema) foundObject;

            // Returning before the cache handling leaves lastSnapshot and the bulk-tracking state
            // untouched when check constraints are excluded.
            if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
                return;
            }

            // Invalidate cache if snapshot instance changed
            // Also reset bulk tracking so it gets repopulated with fresh results
            if (lastSnapshot != null && snapshot != lastSnapshot) {
                constraintsByTableName = null;  // Invalidate cache
                bulkLoadedSchemaKeys = new HashSet<>();  // Reset tracking
            }
            lastSnapshot = snapshot;

            Scope.getCurrentScope()
                    .getLog(getClass())
                    .info(
                            "ProCheckConstraintSnapshotGenerator: processing Oracle schema with streaming bulk optimization");

            // The schema's cached entries are dropped before the fetch, so this bulk load replaces
            // them and does not merge with them.
            invalidateSchemaCache(schema, snapshot.getDatabase());

            CheckConstraintService.CheckConstraintSchemaResult result = fetchConstraintsForSchema(schema, snapshot);
            // With no service for the database, foundAllCheckConstraints and the schema key stay
            // unset.
            if (result == null) {
                return;
            }

            // Add the user-defined constraints returned by the service to the schema
            for (CheckConstraint constraint : result.constraints()) {
                // Constraints that are not user-defined are left off the schema.
                if (isUserDefinedConstraint(constraint)) {
                    schema.addDatabaseObject(constraint);
                }
            }

            foundAllCheckConstraints = true;
            // The key is recorded only after a successful add, marking this schema as bulk-loaded
            // for the current snapshot.
            bulkLoadedSchemaKeys.add(computeSchemaKey(schema, snapshot.getDatabase()));
            return;
        }

        // Non-Oracle databases: use parent implementation
        super.addTo(foundObject, snapshot);
    }

    /**
     * Fetch constraints for a schema from the database's check constraint service,
     * or {@code null} when no service is available.
     */
    protected CheckConstraintService.CheckConstraintSchemaResult fetchConstraintsForSchema(
            Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        CheckConstraintService service = Scope.getCurrentScope()
                .getSingleton(CheckConstraintServiceFactory.class)
                .getService(snapshot.getDatabase());
        if (service == null) {
            return null;
        }
        return service.getCheckConstraintsForSchema(schema, snapshot.getDatabase(), snapshot);
    }
}
