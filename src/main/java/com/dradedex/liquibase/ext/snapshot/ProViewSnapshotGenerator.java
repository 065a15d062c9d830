package com.dradedex.liquibase.ext.snapshot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ViewSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.View;

/**
 * Pro view snapshotter. Extends the community {@link ViewSnapshotGenerator} for PostgreSQL and adds per-column
 * dependency information for each snapshotted view.
 *
 * <p>The dependencies are read from {@code information_schema.view_column_usage} and published as a
 * {@link DatabaseSnapshot} scratch-data entry keyed off {@link #COLUMN_DEPENDENCIES_SCRATCH_KEY}. The map holds,
 * per qualified view name, the qualified base columns the view uses. Where no entry exists,
 * ProDiffToChangeLog falls back to its textual heuristic.
 */
public class ProViewSnapshotGenerator extends ViewSnapshotGenerator {

    /**
     * Shared scratch-data key; readers must use this exact string to find the dependency map.
     */
    public static final String COLUMN_DEPENDENCIES_SCRATCH_KEY =
            "com.dradedex.liquibase.ext.snapshot.ProViewSnapshotGenerator.columnDependencies";

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Registers as a replacement so the community view generator is not also run.
        return new Class[] { ViewSnapshotGenerator.class };
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) return PRIORITY_NONE;
        // Only PostgreSQL-based databases are enriched.
        if (!(database instanceof PostgresDatabase)) return PRIORITY_NONE;
        int basePriority = super.getPriority(objectType, database);
        // One above the base priority so this generator wins over the one it replaces; unsupported
        // types stay at PRIORITY_NONE.
        return (basePriority == PRIORITY_NONE) ? PRIORITY_NONE : basePriority + 1;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        DatabaseObject result = super.snapshotObject(example, snapshot);
        if (result instanceof View) {
            // Enrichment runs only after the base snapshot succeeds and only for views.
            enrichColumnDependencies((View) result, snapshot);
        }
        return result;
    }

    /**
     * Queries {@code information_schema.view_column_usage} for the named view's per-column dependency links and
     * accumulates them onto a single per-snapshot map keyed by view identity. Best-effort: any SQL failure leaves
     * the map untouched (the textual heuristic is used instead).
     */
    private void enrichColumnDependencies(View view, DatabaseSnapshot snapshot) {
        final String viewName = view.getName();
        // A view without a name cannot be keyed or queried, so nothing is recorded.
        if (viewName == null) return;
        final Schema schema = view.getSchema();
        final String schemaName = (schema == null) ? null : schema.getName();
        final Map<String, Set<String>> byView = columnDependencyMap(snapshot);
        final String key = qualify(schemaName, viewName);
        // Query each qualified view only once per snapshot.
        if (byView.containsKey(key)) return;
        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase());
            // Filter by schema only when it is known.
            final String sql = "SELECT table_schema, table_name, column_name FROM information_schema.view_column_usage WHERE view_name = ?"
                    + ((schemaName == null) ? "" : " AND view_schema = ?");
            RawParameterizedSqlStatement statement = (schemaName == null)
                    ? new RawParameterizedSqlStatement(sql, viewName)
                    : new RawParameterizedSqlStatement(sql, viewName, schemaName);
            List<Map<String, ?>> rows = executor.queryForList(statement);
            Set<String> dependencies = new LinkedHashSet<>();
            for (Map<String, ?> row : rows) {
                // Column keys are read in upper case, matching how the executor returns result
                // rows here.
                Object table = row.get("TABLE_NAME");
                Object column = row.get("COLUMN_NAME");
                if (table == null || column == null) continue;
                Object tableSchema = row.get("TABLE_SCHEMA");
                // Normalize to upper case and schema-qualify where a schema is present
                // (null / empty schema falls back to the bare key).
                dependencies.add(qualify((tableSchema == null) ? null : tableSchema.toString(), table + "." + column));
            }
            // A view with no dependency rows gets no entry, so readers fall back to the textual
            // heuristic and a later call queries it again.
            if (!dependencies.isEmpty()) {
                byView.put(key, dependencies);
            }
        } catch (Exception e) {
            // Best-effort: log at fine level and continue.
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Could not enrich view '" + viewName + "' with column dependencies; "
                            + "ProDiffToChangeLog will fall back to its textual heuristic", e);
        }
    }

    private static String qualify(String schemaName, String name) {
        // Null or empty schema gives the bare name; either way the result is upper-cased with
        // Locale.ROOT, e.g. ("public", "t.c") -> "PUBLIC.T.C".
        String qualified = (schemaName == null || schemaName.isEmpty()) ? name : (schemaName + "." + name);
        return qualified.toUpperCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> columnDependencyMap(DatabaseSnapshot snapshot) {
        Object raw = snapshot.getScratchData(COLUMN_DEPENDENCIES_SCRATCH_KEY);
        // Reuses the map already stored for this snapshot so every view accumulates into one
        // shared map.
        if (raw instanceof Map) {
            return (Map<String, Set<String>>) raw;
        }
        Map<String, Set<String>> map = new HashMap<>();
        snapshot.setScratchData(COLUMN_DEPENDENCIES_SCRATCH_KEY, map);
        return map;
    }
}
