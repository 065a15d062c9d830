package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Snapshots check constraints and adds them to tables and schemas. The rows come from the database's
 * {@link CheckConstraintService}; a schema is read in one query and its constraints are kept per table for the
 * rest of the snapshot, so the tables of a bulk-loaded schema run no query of their own. Database-specific
 * generators supply their SQL through the three SQL hooks.
 */
public class CheckConstraintSnapshotGenerator extends JdbcSnapshotGenerator {

    /**
     * The body Oracle gives the constraint behind a NOT NULL column: a quoted column name and IS NOT NULL.
     */
    private static final Pattern NOT_NULL_BODY = Pattern.compile("^\"\\w+\" IS NOT NULL$");

    /** The snapshot the cached constraints belong to; another snapshot starts a fresh cache. */
    protected DatabaseSnapshot lastSnapshot;
    /** Constraints of bulk-loaded schemas, keyed by schema key and table name. */
    protected Map<String, List<CheckConstraint>> constraintsByTableName;
    /** Schema keys whose constraints were all read in one query for the current snapshot. */
    protected Set<String> bulkLoadedSchemaKeys = new HashSet<>();
    /** True once a schema-wide read has run for the current snapshot. */
    protected boolean foundAllCheckConstraints;

    public CheckConstraintSnapshotGenerator() {
        // Constraints are added both to tables and to schemas, so this generator runs for either.
        super(CheckConstraint.class, new Class[]{Table.class, Schema.class});
    }

    /**
     * The SQL, whether its rows may hold schemas other than the one asked for, and the values it binds.
     */
    public static class SqlExt {
        private final String sql;
        private final boolean fetchedAcrossSchemas;
        private final Object[] parameters;

        /**
         * The parameters are bound in the order of the SQL's placeholders.
         */
        public SqlExt(String sql, boolean fetchedAcrossSchemas, Object... parameters) {
            this.sql = sql;
            this.fetchedAcrossSchemas = fetchedAcrossSchemas;
            this.parameters = parameters;
        }

        public Object[] getParameters() {
            return parameters;
        }

        public String getSql() {
            return sql;
        }

        public boolean isFetchedAcrossSchemas() {
            return fetchedAcrossSchemas;
        }
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        CheckConstraint constraint = (CheckConstraint) example;
        // One generator instance serves many snapshots. Resetting first keeps a previous
        // snapshot's constraints from being returned.
        resetCacheFor(snapshot);
        // The cache can only answer for a constraint with a table. It stays null until a schema of
        // this snapshot has been bulk-loaded.
        if (constraint.getTable() != null && constraintsByTableName != null) {
            List<CheckConstraint> cached = constraintsByTableName.get(tableKey(constraint.getTable(), snapshot.getDatabase()));
            if (cached != null) {
                for (CheckConstraint found : cached) {
                    // Names match regardless of case. A cached constraint with no name never
                    // matches.
                    if (found.getName() != null && found.getName().equalsIgnoreCase(constraint.getName())) {
                        return found;
                    }
                }
            }
        }
        // Falls back to a query of its own when the cache has no match. With no service for the
        // database, nothing is found.
        CheckConstraintService service = service(snapshot.getDatabase());
        return service == null ? null : service.snapshotCheckConstraint(constraint, snapshot.getDatabase());
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // Nothing is read when the snapshot control leaves check constraints out.
        if (!snapshot.getSnapshotControl().shouldInclude(CheckConstraint.class)) {
            return;
        }
        resetCacheFor(snapshot);
        Database database = snapshot.getDatabase();
        CheckConstraintService service = service(database);
        if (service == null) {
            return;
        }
        if (foundObject instanceof Schema schema) {
            // Drops this schema's earlier entries first, so reading the same schema again does not
            // add each constraint twice to a table's list.
            invalidateSchemaCache(schema, database);
            CheckConstraintService.CheckConstraintSchemaResult result = service.getCheckConstraintsForSchema(schema, database, snapshot);
            // Created on first use; while null, no schema has been bulk-loaded in this snapshot.
            if (constraintsByTableName == null) {
                constraintsByTableName = new HashMap<>();
            }
            for (CheckConstraint constraint : result.constraints()) {
                // Constraints behind NOT NULL columns are neither cached nor added to the schema.
                if (isUserDefinedConstraint(constraint)) {
                    constraintsByTableName.computeIfAbsent(tableKey(constraint.getTable(), database), k -> new ArrayList<>()).add(constraint);
                    schema.addDatabaseObject(constraint);
                }
            }
            foundAllCheckConstraints = true;
            // Marked only after the cache is filled. If the schema query throws, the schema stays
            // unmarked and its tables run their own queries.
            bulkLoadedSchemaKeys.add(computeSchemaKey(schema, database));
        } else if (foundObject instanceof Table table) {
            List<CheckConstraint> constraints;
            // A table of a bulk-loaded schema takes its list from the cache, or an empty list when
            // the schema had none for it. Other tables run a query each.
            if (table.getSchema() != null && bulkLoadedSchemaKeys.contains(computeSchemaKey(table.getSchema(), database))) {
                constraints = constraintsByTableName == null ? new ArrayList<>()
                        : constraintsByTableName.getOrDefault(tableKey(table, database), new ArrayList<>());
            } else {
                constraints = new ArrayList<>();
                for (CheckConstraint constraint : service.getCheckConstraintsForTable(table, database)) {
                    if (isUserDefinedConstraint(constraint)) {
                        constraints.add(constraint);
                    }
                }
            }
            List<CheckConstraint> onTable = new ArrayList<>();
            for (CheckConstraint constraint : constraints) {
                // setTable changes the constraint in place and returns it, so the cached objects
                // end up pointing at this table object.
                onTable.add(constraint.setTable(table));
            }
            // Always set, even when empty, so a table with no constraints carries an empty list.
            table.setAttribute("checkConstraints", onTable);
        }
    }

    /**
     * Drops the cached constraints and the bulk-load mark of one schema.
     */
    protected void invalidateSchemaCache(Schema schema, Database database) {
        String schemaKey = computeSchemaKey(schema, database);
        bulkLoadedSchemaKeys.remove(schemaKey);
        if (constraintsByTableName != null) {
            // Table keys are the schema key, "/" and the table name. The "/" keeps schema key A
            // from removing the tables of schema key AB.
            constraintsByTableName.keySet().removeIf(key -> key.startsWith(schemaKey + "/"));
        }
    }

    /**
     * False for the constraint a database keeps behind a NOT NULL column (a body of only "column" IS NOT NULL),
     * which the column's nullability already describes.
     */
    protected boolean isUserDefinedConstraint(CheckConstraint constraint) {
        // A null body counts as user-defined. "AMOUNT" IS NOT NULL is dropped, while "AMOUNT" IS
        // NOT NULL AND "AMOUNT" > 0 is kept, since it has more after the match.
        return constraint.getBody() == null || !NOT_NULL_BODY.matcher(constraint.getBody().trim()).matches();
    }

    /**
     * The database-corrected catalog and schema names of a schema, as one key.
     */
    protected String computeSchemaKey(Schema schema, Database database) {
        // Bulk-load marks and table keys both use this key, so they must be built the same way.
        return schema.toCatalogAndSchema().customize(database).toString();
    }

    /**
     * SQL that reads one constraint of the table; database-specific generators supply it.
     */
    public String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
        // Throws for every database whose generator does not override it.
        throw new UnsupportedOperationException("No check constraint SQL for " + database.getShortName());
    }

    /**
     * SQL that reads the constraints of one table; database-specific generators supply it.
     */
    public String getAddToSql(Database database, Table table) {
        throw new UnsupportedOperationException("No check constraint SQL for " + database.getShortName());
    }

    /**
     * SQL that reads the constraints of one schema; database-specific generators supply it.
     */
    public SqlExt getAddToSqlForSchema(Schema schema, DatabaseSnapshot snapshot, Database database) throws DatabaseException {
        throw new UnsupportedOperationException("No check constraint SQL for " + database.getShortName());
    }

    private String tableKey(Table table, Database database) {
        // A table with no schema gets an empty schema part, e.g. "/ORDERS".
        String schemaKey = table.getSchema() == null ? "" : computeSchemaKey(table.getSchema(), database);
        // The name is corrected for the database, so lookups with different spellings of the same
        // name reach the same entry.
        return schemaKey + "/" + database.correctObjectName(table.getName(), Table.class);
    }

    private void resetCacheFor(DatabaseSnapshot snapshot) {
        // Compares references: the same snapshot object keeps the cache, and any other one starts
        // a fresh cache.
        if (lastSnapshot != snapshot) {
            constraintsByTableName = null;
            bulkLoadedSchemaKeys = new HashSet<>();
            foundAllCheckConstraints = false;
            lastSnapshot = snapshot;
        }
    }

    private static CheckConstraintService service(Database database) {
        // Looked up on each call rather than kept in a field.
        return Scope.getCurrentScope().getSingleton(CheckConstraintServiceFactory.class).getService(database);
    }
}
