package com.dradedex.liquibase.ext.metadata;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.CatalogAndSchema;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

/**
 * Shared plumbing for the bulk metadata reads: schema-name resolution,
 * the per-table cache fan-out, and prepared-statement creation.
 */
final class BulkMetadataSupport {

    private BulkMetadataSupport() {
    }

    /**
     * Returns the JDBC-resolved schema name to bind to the {@code xSCHEM}
     * parameter of a bulk metadata query.
     */
    static String resolveQuerySchemaName(Database database, Schema schema) {
        // The requested catalog and schema are customized for the database before JDBC resolution.
        CatalogAndSchema requested = new CatalogAndSchema(schema.getCatalogName(), schema.getName())
                .customize(database);
        // The database must be an AbstractJdbcDatabase, or this cast throws ClassCastException.
        return ((AbstractJdbcDatabase) database).getJdbcSchemaName(requested);
    }

    /**
     * Filters the cached rows from a bulk read to those for {@code tableKey}.
     * When {@code tableKey} is null, returns all cached rows.
     */
    static List<CachedRow> rowsForTable(Map<String, List<CachedRow>> cache, String tableKey) {
        // This never returns null. A null cache or a missing table key yields an empty list.
        if (cache == null) {
            return new ArrayList<>();
        }
        if (tableKey == null) {
            // Rows are concatenated in the cache's iteration order.
            List<CachedRow> all = new ArrayList<>();
            cache.values().forEach(all::addAll);
            return all;
        }
        List<CachedRow> rows = cache.get(tableKey);
        return rows != null ? rows : new ArrayList<>();
    }

    /**
     * Prepares a parameterized bulk query against the unwrapped driver
     * connection.
     */
    static PreparedStatement prepareBulkQuery(JdbcConnection connection, String sql) throws SQLException {
        // The caller owns the returned statement and must close it.
        return connection.getUnderlyingConnection().prepareStatement(sql);
    }

    /**
     * A row of the given columns, pairing names and values by index.
     */
    static CachedRow rowFromColumns(String[] columns, Object[] values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        return new CachedRow(row);
    }

    /**
     * A view definition as the catalog holds it, trimmed; null when blank.
     */
    static String normalizeViewDefinition(String definition) {
        return StringUtil.trimToNull(definition);
    }
}
