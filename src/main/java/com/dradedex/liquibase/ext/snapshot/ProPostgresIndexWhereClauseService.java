/*
 * Attaches the WHERE predicates of partial Postgres indexes to Index objects as their "where"
 * attribute. enrichIndexes first looks for snapshot scratch data stored under
 * "ProPostgresIndexes_" plus the schema name. When that entry exists, the cache result is final
 * even if nothing matched. Otherwise, indexes without a where value are grouped by schema and
 * table, and one query per table reads predicates from pg_index. Those predicates are matched back
 * to the indexes by name.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.Logger;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.IndexWhereClauseService;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;

public class ProPostgresIndexWhereClauseService implements IndexWhereClauseService {

    /**
     * indpred IS NOT NULL limits rows to partial indexes. pg_get_expr renders the stored predicate
     * as SQL text relative to the table. The schema filter is applied to the index's own
     * namespace.
     */
    private static final String WHERE_CLAUSE_QUERY = "" +
            "SELECT cls.relname AS index_name," +
            "        pg_get_expr(idx.indpred, idx.indrelid) AS filter_predicate" +
            " FROM pg_index idx" +
            " JOIN pg_class cls ON cls.oid = idx.indexrelid" +
            " JOIN pg_class tab ON tab.oid = idx.indrelid" +
            " JOIN pg_namespace ns ON ns.oid = cls.relnamespace" +
            " WHERE ns.nspname = ?" +
            " AND tab.relname = ?" +
            "   AND idx.indpred IS NOT NULL";

    @Override
    public int getPriority(Database database) {
        // Returns 51 for a Postgres database with a valid Pro license and -1 otherwise; supports
        // repeats the same two checks.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public void enrichIndexes(Collection<Index> indexes, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        if (indexes == null || indexes.isEmpty()) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());

        // A true result means a cache entry existed and has already been applied, so no database
        // queries run.
        if (enrichFromBulkCache(indexes, database, snapshot, log)) {
            return;
        }

        // Indexes that already have a where value are excluded, so they are neither queried nor
        // overwritten.
        Map<String, Map<String, Index>> byRelation = groupIndexesByRelation(
                indexes.stream().filter(i -> i.getAttribute("where", String.class) == null).toList(),
                database
        );

        if (byRelation.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Map<String, Index>> entry : byRelation.entrySet()) {
            enrichRelationIndexes(entry.getValue(), database, log);
        }
    }

    private boolean enrichFromBulkCache(Collection<Index> indexes, Database database,
                                         DatabaseSnapshot snapshot, Logger log) {
        // One cache entry is used for the whole collection: the one for the schema of the first
        // index that has a relation. If no index has a relation, the cache is not used.
        String schemaName = null;
        for (Index index : indexes) {
            Relation relation = index.getRelation();
            if (relation != null) {
                schemaName = resolveSchemaName(relation, database);
                break;
            }
        }
        if (schemaName == null) {
            return false;
        }

        String cacheKey = "ProPostgresIndexes_" + schemaName;
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedIndexes = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        if (cachedIndexes == null) {
            return false;
        }

        int enriched = 0;
        for (Index index : indexes) {
            if (index.getAttribute("where", String.class) != null || index.getName() == null) {
                continue;
            }
            Relation relation = index.getRelation();
            if (relation == null || relation.getName() == null) {
                continue;
            }
            // Cached rows are keyed by table name alone. Within them, the index name is compared
            // case-insensitively and the scan stops at the first match, so a null or empty
            // FILTER_CONDITION leaves that index unchanged.
            List<CachedRow> tableRows = cachedIndexes.get(relation.getName());
            if (tableRows == null) {
                continue;
            }
            for (CachedRow row : tableRows) {
                if (index.getName().equalsIgnoreCase(row.getString("INDEX_NAME"))) {
                    String filterCondition = row.getString("FILTER_CONDITION");
                    if (filterCondition != null && !filterCondition.isEmpty()) {
                        index.setAttribute("where", filterCondition);
                        enriched++;
                        log.fine("Attached WHERE clause to index " + index.getName()
                                + " from bulk cache: " + filterCondition);
                    }
                    break;
                }
            }
        }

        if (enriched > 0) {
            log.fine("Enriched " + enriched + " indexes with WHERE clauses from bulk cache");
        }
        // True is returned even when enriched is 0, because a present cache entry is treated as
        // the complete answer.
        return true;
    }

    private Map<String, Map<String, Index>> groupIndexesByRelation(Collection<Index> indexes,
                                                                     Database database) {
        Map<String, Map<String, Index>> byRelation = new HashMap<>();
        for (Index index : indexes) {
            Relation relation = index.getRelation();
            if (relation == null) {
                continue;
            }
            String schemaName = resolveSchemaName(relation, database);
            // The key is "schema.table", for example "public.orders". Indexes are keyed by name
            // inside it, so a repeated name on the same table keeps only the last index.
            String key = schemaName + "." + relation.getName();
            byRelation.computeIfAbsent(key, k -> new HashMap<>()).put(index.getName(), index);
        }
        return byRelation;
    }

    private void enrichRelationIndexes(Map<String, Index> indexMap, Database database, Logger log)
            throws DatabaseException {
        // Each inner map has at least one entry, because computeIfAbsent is always followed by
        // put, so next() never throws here.
        Index sampleIndex = indexMap.values().iterator().next();
        Relation relation = sampleIndex.getRelation();
        String schemaName = resolveSchemaName(relation, database);
        String tableName = relation.getName();

        Map<String, String> predicates = queryWherePredicates(database, schemaName, tableName, log);
        for (Map.Entry<String, String> predEntry : predicates.entrySet()) {
            // Predicates for indexes absent from the map are ignored, and the name match here is
            // exact.
            Index index = indexMap.get(predEntry.getKey());
            if (index != null) {
                index.setAttribute("where", predEntry.getValue());
                log.fine("Attached WHERE clause to index " + index.getName() + ": " + predEntry.getValue());
            }
        }
    }

    /**
     * The relation's schema name is used when present; otherwise the database default schema is
     * used.
     */
    private String resolveSchemaName(Relation relation, Database database) {
        Schema schema = relation.getSchema();
        if (schema != null && schema.getName() != null) {
            return schema.getName();
        }
        return database.getDefaultSchemaName();
    }

    private Map<String, String> queryWherePredicates(Database database, String schemaName,
                                                      String tableName, Logger log)
            throws DatabaseException {
        Map<String, String> results = new HashMap<>();
        JdbcConnection connection = (JdbcConnection) database.getConnection();

        // Statement and result set close automatically. An SQLException is logged as a warning and
        // whatever was collected so far is returned, which may be an empty map.
        try (PreparedStatement stmt = connection.prepareStatement(WHERE_CLAUSE_QUERY)) {
            stmt.setString(1, schemaName);
            stmt.setString(2, tableName);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String indexName = rs.getString("index_name");
                    String predicate = rs.getString("filter_predicate");
                    if (indexName != null && predicate != null) {
                        results.put(indexName, predicate);
                    }
                }
            }
        } catch (SQLException e) {
            log.warning("Failed to query partial index WHERE clauses for "
                    + schemaName + "." + tableName + ": " + e.getMessage());
        }
        return results;
    }
}
