package com.dradedex.liquibase.ext.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.LiquibaseTableNamesFactory;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;
import liquibase.util.JdbcResultSetUtil;
import liquibase.util.JdbcUtil;

/**
 * Metadata behavior for EnterpriseDB Redwood-like EPAS databases.
 *
 * <p>Table and column metadata is read through the driver's {@link DatabaseMetaData} and then
 * filtered to exact schema and table matches.
 *
 * <p>Thread safety: the connection-keyed redwood-like memo is synchronized; per-enumeration columns
 * are kept in snapshot scratch data.
 */
public final class EdbRedwoodLikeMetadata {

    /**
     * Scratch-data key prefix for the per-enumeration column map.
     */
    private static final String COLUMNS_SCRATCH_KEY_PREFIX = "ProEdbRedwoodLikeColumns_";

    /**
     * Driver wildcard that matches all rows for a {@link DatabaseMetaData} filter argument.
     */
    private static final String MATCH_ALL = "%";

    /**
     * Per-connection memo of the redwood-like probe, keyed by the underlying (driver) connection so
     * the probe runs once per connection, not once per pooled-JDBC wrapper.
     */
    private static final Map<Connection, Boolean> REDWOOD_LIKE_BY_CONNECTION =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Reads the {@code datredwoodlike} attribute of the current database's {@code pg_database}
     * row as a single boolean. {@code datname = current_database()} keeps it a single row.
     */
    static final String REDWOOD_LIKE_QUERY =
        "SELECT (to_jsonb(d) ->> 'datredwoodlike')::boolean"
            + " FROM pg_catalog.pg_database d WHERE d.datname = current_database()";

    private EdbRedwoodLikeMetadata() {
    }

    /**
     * Reports whether the connected database is an EDB Redwood-like instance.
     *
     * <p>The result is memoised per real connection so the probe runs once per connection rather
     * than once per pooled-JDBC access.
     */
    public static boolean isRedwoodLike(Database database) {
        // Any non-EDB database, non-JDBC connection or missing driver connection short-circuits to
        // false and is never memoised.
        if (!(database instanceof EnterpriseDBDatabase)
            || !(database.getConnection() instanceof JdbcConnection jdbcConnection)
            || jdbcConnection.getUnderlyingConnection() == null) {
            return false;
        }
        // The weak map drops an entry once its driver connection is garbage-collected, so closed
        // connections do not pin memo entries. computeIfAbsent on the synchronized map runs the
        // probe while holding the map lock, so concurrent callers wait rather than probe twice.
        return REDWOOD_LIKE_BY_CONNECTION.computeIfAbsent(
            jdbcConnection.getUnderlyingConnection(), ignored -> queryRedwoodLike(jdbcConnection));
    }

    /**
     * Never throws: any SQL failure yields false, and that false is memoised like a real answer.
     */
    private static boolean queryRedwoodLike(JdbcConnection connection) {
        Connection driverConnection = connection.getUnderlyingConnection();
        Savepoint savepoint = null;
        boolean redwoodLike;
        try {
            // Inside an open transaction a failing query would leave it aborted, so a savepoint is
            // set first. In autocommit mode there is nothing to protect and no savepoint is taken.
            savepoint = driverConnection.getAutoCommit() ? null : driverConnection.setSavepoint();
            redwoodLike = runProbe(connection);
        } catch (SQLException e) {
            /*
             * A failed probe is treated as "not Redwood-like"; the savepoint keeps an open
             * transaction usable afterwards.
             */
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                "Cannot determine EDB datredwoodlike, assuming false: " + e.getMessage(), e);
            // Rolling back to the savepoint clears the aborted state the failed probe left behind,
            // so later statements on the same transaction can still run.
            rollbackToSavepoint(driverConnection, savepoint);
            return false;
        }
        // Released only after a successful probe; a failed probe was already rolled back in the
        // catch block.
        releaseSavepoint(driverConnection, savepoint);
        return redwoodLike;
    }

    private static boolean runProbe(JdbcConnection connection) throws SQLException {
        try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(
            connection, REDWOOD_LIKE_QUERY); ResultSet rs = stmt.executeQuery()) {
            // No row, or a null attribute (getBoolean returns false for SQL NULL), reads as not
            // Redwood-like.
            return rs.next() && rs.getBoolean(1);
        }
    }

    /**
     * Does nothing without a savepoint. If the release fails, a rollback to the same savepoint is
     * attempted so the transaction is not left aborted.
     */
    private static void releaseSavepoint(Connection driverConnection, Savepoint savepoint) {
        if (savepoint == null) {
            return;
        }
        try {
            driverConnection.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                "Cannot release the EDB datredwoodlike probe savepoint: " + e.getMessage(), e);
            rollbackToSavepoint(driverConnection, savepoint);
        }
    }

    /**
     * Failures here are only logged, so the probe's caller never sees an exception from cleanup.
     */
    private static void rollbackToSavepoint(Connection driverConnection, Savepoint savepoint) {
        if (savepoint == null) {
            return;
        }
        try {
            driverConnection.rollback(savepoint);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(EdbRedwoodLikeMetadata.class).fine(
                "Cannot roll back the EDB datredwoodlike probe savepoint: " + e.getMessage(), e);
        }
    }

    /**
     * A null table name is sent to the driver as the match-all pattern. The exact-match filter
     * then keeps every table in the schema.
     */
    static List<CachedRow> getTables(Database database, String catalogName, String schemaName,
            String tableName, String[] types) throws DatabaseException {
        try {
            DatabaseMetaData metaData = ((JdbcConnection) database.getConnection())
                .getUnderlyingConnection().getMetaData();
            /*
             * The driver may return rows beyond the requested schema and table, so keep only
             * exact matches.
             */
            List<CachedRow> rows = extract(metaData.getTables(catalogName, schemaName,
                tableName == null ? MATCH_ALL : tableName, types), database);
            // Driver patterns treat '_' and '%' as wildcards. For example, table "A_B" can also
            // match "AXB", and that row is dropped here.
            return retainExactMatches(rows, schemaName, tableName);
        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                new Object[]{"Error loading EDB redwood-like table metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Loads column metadata for the requested table.
     *
     * <p>Liquibase's own tracking tables are read directly from the driver metadata. Other tables
     * are served from a schema-wide column cache kept in the snapshot's scratch data.
     */
    static List<CachedRow> getColumns(Database database, Schema schema, String tableName,
            String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        // Tracking tables bypass the per-schema cache, so each call reads their current columns
        // rather than a copy cached earlier in the snapshot.
        List<CachedRow> tableRows = isLiquibaseTable(database, tableName)
            ? loadColumns(database, schema, schemaName, tableName)
            : BulkMetadataSupport.rowsForTable(schemaColumns(
                database, schema, schemaName, snapshot), tableName);
        List<CachedRow> result = new ArrayList<CachedRow>();
        for (CachedRow row : tableRows) {
            // The column filter is exact and case-sensitive; a null column name keeps all columns
            // of the table.
            if (columnName != null && !columnName.equals(row.getString("COLUMN_NAME"))) {
                continue;
            }
            result.add(row);
        }
        return result;
    }

    private static boolean isLiquibaseTable(Database database, String tableName) {
        return tableName != null && Scope.getCurrentScope()
            .getSingleton(LiquibaseTableNamesFactory.class)
            .getLiquibaseTableNames(database)
            .stream()
            .anyMatch(tableName::equalsIgnoreCase);
    }

    /**
     * The cache is keyed per schema name within one snapshot. The first call loads every column of
     * the schema in one metadata query, and later tables are served from that map.
     */
    private static Map<String, List<CachedRow>> schemaColumns(Database database, Schema schema,
            String schemaName, DatabaseSnapshot snapshot) throws DatabaseException {
        String cacheKey = COLUMNS_SCRATCH_KEY_PREFIX + schemaName;
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> columnsByTable = (Map<String, List<CachedRow>>)
            snapshot.getScratchData(cacheKey);
        if (columnsByTable == null) {
            columnsByTable = new HashMap<String, List<CachedRow>>();
            // Group all of the schema's columns by table name.
            for (CachedRow row : loadColumns(database, schema, schemaName, null)) {
                columnsByTable
                    .computeIfAbsent(row.getString("TABLE_NAME"), k -> new ArrayList<CachedRow>())
                    .add(row);
            }
            snapshot.setScratchData(cacheKey, columnsByTable);
        }
        return columnsByTable;
    }

    private static List<CachedRow> loadColumns(Database database, Schema schema,
            String schemaName, String tableName) throws DatabaseException {
        // The JDBC catalog is derived from the schema's catalog and name after database-specific
        // customisation, not from schemaName alone.
        String catalogName = ((AbstractJdbcDatabase) database).getJdbcCatalogName(
            new CatalogAndSchema(schema.getCatalogName(), schema.getName()).customize(database));
        try {
            DatabaseMetaData metaData = ((JdbcConnection) database.getConnection())
                .getUnderlyingConnection().getMetaData();
            List<CachedRow> rows = extract(metaData.getColumns(catalogName, schemaName,
                tableName == null ? MATCH_ALL : tableName, MATCH_ALL), database);
            return retainExactMatches(rows, schemaName, tableName);
        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                new Object[]{"Error loading EDB redwood-like column metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * A null schema or table name disables that part of the filter. Comparison is exact and
     * case-sensitive against TABLE_SCHEM and TABLE_NAME.
     */
    static List<CachedRow> retainExactMatches(List<CachedRow> rows, String schemaName,
            String tableName) {
        List<CachedRow> matches = new ArrayList<CachedRow>();
        for (CachedRow row : rows) {
            if ((schemaName != null && !schemaName.equals(row.getString("TABLE_SCHEM"))) ||
                (tableName != null && !tableName.equals(row.getString("TABLE_NAME")))) {
                continue;
            }
            matches.add(row);
        }
        return matches;
    }

    private static List<CachedRow> extract(ResultSet resultSet, Database database)
            throws SQLException {
        // The statement is captured before extraction so it can be closed even when extraction
        // throws.
        Statement statement = resultSet.getStatement();
        try {
            return JdbcResultSetUtil.extract(resultSet, database);
        } finally {
            JdbcUtil.closeStatement(statement);
        }
    }
}
