/*
 * Supplies FULLTEXT and SPATIAL index types for MySQL indexes during a snapshot, and maps a stored
 * type back to a CREATE INDEX keyword. enrichIndexTypes first asks getIndexTypesFromBulkCache,
 * which reads cached index rows only when the metadata service is a
 * ProMySQLDatabaseMetadataService. A null result there means the cache could not be used, and
 * queryIndexTypes then runs a parameterized INFORMATION_SCHEMA.STATISTICS query for the single
 * table. Both paths produce a map from index name to type, and only indexes named in that map get
 * a using value.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.IndexTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;

/**
 * Resolves the index type (FULLTEXT / SPATIAL) for MySQL indexes. Reads from the bulk cache if
 * available, otherwise falls back to querying INFORMATION_SCHEMA per table.
 */
public class ProMySqlIndexTypeService implements IndexTypeService {

    private static final String FULLTEXT = "FULLTEXT";
    private static final String SPATIAL = "SPATIAL";

    @Override
    public int getPriority(Database database) {
        // A -1 priority is returned without a valid Pro license or for any non-MySQL database;
        // otherwise the priority is 2.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (!(database instanceof MySQLDatabase)) {
            return -1;
        }
        return 2;
    }

    @Override
    public void enrichIndexTypes(Collection<Index> indexes, Relation relation, Database database) {
        // Null and empty mean different things here: null means the cache was unavailable or
        // failed, so the per-table query runs, while an empty map means the cache answered with no
        // FULLTEXT or SPATIAL indexes, and no query is made.
        Map<String, String> indexTypeMap = getIndexTypesFromBulkCache(relation, database);
        if (indexTypeMap == null) {
            indexTypeMap = queryIndexTypes(relation, database);
        }

        if (indexTypeMap.isEmpty()) {
            return;
        }

        for (Index index : indexes) {
            // Lookup is by exact, case-sensitive index name, and indexes missing from the map keep
            // whatever using value they had.
            String type = indexTypeMap.get(index.getName());
            if (type != null) {
                index.setUsing(type);
                Scope.getCurrentScope().getLog(getClass())
                        .fine("Index " + index.getName() + " on " + relation.getName() + " is " + type);
            }
        }
    }

    @Override
    public String getCreateIndexTypeKeyword(String using, Database database) {
        // Only FULLTEXT or SPATIAL, in any case, produce a keyword. For example, "fulltext"
        // returns "FULLTEXT", while "BTREE" or null returns null because equalsIgnoreCase(null) is
        // false.
        if (!FULLTEXT.equalsIgnoreCase(using) && !SPATIAL.equalsIgnoreCase(using)) {
            return null;
        }
        return using.toUpperCase();
    }

    private Map<String, String> getIndexTypesFromBulkCache(Relation relation, Database database) {
        DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory.getInstance().getService(database);
        // Any other metadata service yields null, which sends the caller to the direct per-table
        // query.
        if (!(metadataService instanceof ProMySQLDatabaseMetadataService proService)) {
            return null;
        }

        try {
            List<CachedRow> rows = proService.getIndexInfo(
                    database,
                    relation.getSchema(),
                    relation.getName(),
                    null,
                    null
            );

            // A null or empty row list returns an empty map rather than null, so the per-table
            // query is skipped.
            if (rows == null || rows.isEmpty()) {
                return new HashMap<>();
            }

            Map<String, String> indexTypeMap = new HashMap<>();
            for (CachedRow row : rows) {
                String indexType = row.getString("INDEX_TYPE");
                // Rows of every other index type are dropped, and the stored type keeps the case
                // of the row value.
                if (FULLTEXT.equalsIgnoreCase(indexType) || SPATIAL.equalsIgnoreCase(indexType)) {
                    String indexName = row.getString("INDEX_NAME");
                    if (indexName != null) {
                        indexTypeMap.put(indexName, indexType);
                    }
                }
            }
            return indexTypeMap;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Failed to read index types from bulk cache for " + relation.getName()
                            + ", falling back to per-table query: " + e.getMessage());
            return null;
        }
    }

    Map<String, String> queryIndexTypes(Relation relation, Database database) {
        // The schema's catalog name is what gets bound as TABLE_SCHEMA.
        String schemaName = relation.getSchema().getCatalogName();
        String tableName = relation.getName();
        // STATISTICS holds one row per indexed column, so the GROUP BY reduces a multi-column
        // FULLTEXT index to a single name/type row.
        String sql = "SELECT INDEX_NAME, INDEX_TYPE " +
                     "FROM INFORMATION_SCHEMA.STATISTICS " +
                     "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? " +
                     "AND INDEX_TYPE IN ('FULLTEXT', 'SPATIAL') " +
                     "GROUP BY INDEX_NAME, INDEX_TYPE";

        Map<String, String> indexTypeMap = new HashMap<>();
        try {
            List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database)
                    .queryForList(new RawParameterizedSqlStatement(sql, schemaName, tableName));

            for (Map<String, ?> row : rows) {
                String indexName = (String) row.get("INDEX_NAME");
                String indexType = (String) row.get("INDEX_TYPE");
                if (indexName != null && indexType != null) {
                    indexTypeMap.put(indexName, indexType);
                }
            }
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Failed to query MySQL index types for " + tableName + ": " + e.getMessage());
        }
        return indexTypeMap;
    }
}
