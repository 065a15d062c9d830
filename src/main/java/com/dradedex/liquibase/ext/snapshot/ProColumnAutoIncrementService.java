package com.dradedex.liquibase.ext.snapshot;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.StandardColumnAutoIncrementService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;

/**
 * Extended PostgreSQL column auto-increment service.
 *
 * A column with a nextval('...') default keeps its auto-increment information only when
 * a sequence is owned by that column (pg_depend type 'a'), i.e. it is a SERIAL column.
 * A nextval() default on a column without an owned sequence is not treated as
 * auto-increment. All other columns use the standard behavior.
 *
 * Priority 10 on PostgreSQL (not CockroachDB). Only active with a valid Pro license.
 */
public class ProColumnAutoIncrementService extends StandardColumnAutoIncrementService {

    private static final Pattern NEXTVAL_PATTERN =
            Pattern.compile("nextval\\s*\\(\\s*'([^']+)'(?:::regclass)?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Query to find all sequences owned by columns in a schema.
     * Uses pg_depend to find sequences with 'a' (auto dependency) on columns.
     */
    private static final String OWNED_SEQUENCES_QUERY =
            "SELECT ns.nspname AS schema_name, t.relname AS table_name, a.attname AS column_name "
                    + "FROM pg_depend d "
                    + "JOIN pg_class s ON d.objid = s.oid "
                    + "JOIN pg_class t ON d.refobjid = t.oid "
                    + "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = d.refobjsubid "
                    + "JOIN pg_namespace ns ON t.relnamespace = ns.oid "
                    + "WHERE s.relkind = 'S' AND d.deptype = 'a' "
                    + "AND ns.nspname = ?";

    /**
     * Cache of columns known to have owned sequences, keyed by "schema.table.column".
     */
    private final Set<String> columnsWithOwnedSequences = ConcurrentHashMap.newKeySet();

    /**
     * Cache of schemas that have been queried for owned sequences.
     */
    private final Set<String> queriedSchemas = ConcurrentHashMap.newKeySet();

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof CockroachDatabase) {
            return -1;
        }
        if (database instanceof PostgresDatabase) {
            return 10;
        }
        return -1;
    }

    @Override
    public Map<String, Column.AutoIncrementInformation> obtainSequencesInformation(
            Database database, Schema schema, DatabaseSnapshot snapshot) {
        // Clear cache at the start of snapshot to avoid stale data
        columnsWithOwnedSequences.clear();
        queriedSchemas.clear();
        return super.obtainSequencesInformation(database, schema, snapshot);
    }

    /**
     * For PostgreSQL columns with a nextval() default, keeps auto-increment info only if a
     * sequence is owned by the column (pg_depend type = 'a'); otherwise it is cleared.
     * Columns without a nextval() default use the default behavior.
     */
    @Override
    public Column enableColumnAutoIncrementIfAvailable(
            Column column,
            Database database,
            CachedRow columnMetadataResultSet,
            String rawCatalogName,
            String rawSchemaName,
            String rawTableName,
            String rawColumnName)
            throws SQLException {

        if (database instanceof PostgresDatabase) {
            String sequenceName = extractSequenceName(columnMetadataResultSet);
            if (sequenceName != null) {
                // The column has a nextval() default - check whether a sequence is owned by it
                String schemaName = rawSchemaName != null ? rawSchemaName : database.getDefaultSchemaName();
                if (schemaName == null) {
                    schemaName = "public";
                }

                // Load owned sequences for this schema if not already loaded
                loadOwnedSequencesForSchema(database, schemaName);

                // Check if this column has an owned sequence (SERIAL column)
                String columnKey = String.format("%s.%s.%s", schemaName, rawTableName, rawColumnName)
                        .toLowerCase(java.util.Locale.ROOT);
                if (columnsWithOwnedSequences.contains(columnKey)) {
                    // This is a SERIAL column - preserve auto-increment info
                    return super.enableColumnAutoIncrementIfAvailable(
                            column,
                            database,
                            columnMetadataResultSet,
                            rawCatalogName,
                            rawSchemaName,
                            rawTableName,
                            rawColumnName);
                }

                // nextval() default without an owned sequence - don't mark it as auto-increment
                column.setAutoIncrementInformation(null);
                return column;
            }
        }

        // No nextval() default or non-Postgres database: use default behavior
        return super.enableColumnAutoIncrementIfAvailable(
                column, database, columnMetadataResultSet, rawCatalogName, rawSchemaName, rawTableName, rawColumnName);
    }

    /**
     * Load owned sequences for a schema to identify SERIAL columns.
     */
    private void loadOwnedSequencesForSchema(Database database, String schemaName) {
        String schemaKey = schemaName.toLowerCase(java.util.Locale.ROOT);
        if (queriedSchemas.contains(schemaKey)) {
            return;
        }

        try {
            Executor executor = Scope.getCurrentScope()
                    .getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database);

            List<Map<String, ?>> rows = executor.queryForList(
                    new RawParameterizedSqlStatement(OWNED_SEQUENCES_QUERY, schemaName));

            for (Map<String, ?> row : rows) {
                // Uppercase keys are read here, so the executor is assumed to return uppercase
                // column labels. A different case would give null parts and a key with "null" in
                // it.
                String rowSchema = (String) row.get("SCHEMA_NAME");
                String tableName = (String) row.get("TABLE_NAME");
                String columnName = (String) row.get("COLUMN_NAME");

                String columnKey = String.format("%s.%s.%s", rowSchema, tableName, columnName)
                        .toLowerCase(java.util.Locale.ROOT);
                columnsWithOwnedSequences.add(columnKey);
            }

            queriedSchemas.add(schemaKey);
            Scope.getCurrentScope()
                    .getLog(getClass())
                    .fine("DAT-21245: Loaded " + rows.size() + " columns with owned sequences for schema " + schemaName);
        } catch (Exception e) {
            Scope.getCurrentScope()
                    .getLog(getClass())
                    .fine("DAT-21245: Could not query owned sequences for schema " + schemaName + ": "
                            + e.getMessage());
            // Mark as queried so we don't retry
            queriedSchemas.add(schemaKey);
        }
    }

    /**
     * Clear the cached owned-sequence information.
     */
    @Override
    public void clearCache() {
        columnsWithOwnedSequences.clear();
        queriedSchemas.clear();
    }

    /**
     * Extract sequence name from nextval('sequence_name') in COLUMN_DEF.
     */
    private String extractSequenceName(CachedRow columnMetadataResultSet) {
        Object columnDef = columnMetadataResultSet.get("COLUMN_DEF");
        if (columnDef instanceof String) {
            Matcher matcher = NEXTVAL_PATTERN.matcher((String) columnDef);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }
}
