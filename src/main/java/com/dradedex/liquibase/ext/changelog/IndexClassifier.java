package com.dradedex.liquibase.ext.changelog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.output.changelog.DatabaseDependencyParser;
import liquibase.diff.output.changelog.DatabaseDependencyParserFactory;

/**
 * Classifies a {@link CreateIndexChange} as "structural-safe" (DDL-only) or
 * "behavioral".
 *
 * <p>When the {@link #DEFERRED_INDEX_NAMES_SCOPE_KEY} and {@link #UDF_NAMES_SCOPE_KEY}
 * {@link Scope} values are not populated, the paired-with-deferred-constraint and UDF
 * checks report false, leaving the decision to the USING and computed-column checks.</p>
 */
public final class IndexClassifier {

    /**
     * The scope value must be a Set of names. They are compared exactly as
     * extractFunctionReferences returns them, with no case change.
     */
    public static final String UDF_NAMES_SCOPE_KEY = "byTable.udfNames";
    /**
     * The scope value must be a Set of upper-case index names, because the lookup upper-cases the
     * index name before comparing.
     */
    public static final String DEFERRED_INDEX_NAMES_SCOPE_KEY = "byTable.deferredIndexNames";

    /**
     * Insertion order matters. The first entry whose class matches the database decides, so a
     * database type matching two entries uses the earlier one's set.
     */
    private static final Map<Class<? extends Database>, Set<String>> USING_ALLOWLIST = new LinkedHashMap<>();

    static {
        // Built-in DDL access methods. Anything else is treated as behavioral.
        USING_ALLOWLIST.put(OracleDatabase.class, Set.of("NORMAL", "BITMAP"));
        USING_ALLOWLIST.put(PostgresDatabase.class, Set.of("BTREE", "HASH"));
        USING_ALLOWLIST.put(MySQLDatabase.class, Set.of("BTREE", "HASH", "FULLTEXT", "SPATIAL"));
    }

    private IndexClassifier() {
    }

    /**
     * Three-step decision tree applied to a CreateIndexChange.
     *
     * <ol>
     *   <li><b>Paired with a deferred constraint?</b> If the index name is in
     *       {@link #DEFERRED_INDEX_NAMES_SCOPE_KEY}, the index is behavioral.</li>
     *   <li><b>USING outside the safe allowlist?</b> Vendor-specific or unknown
     *       methods aren't safe to auto-include.</li>
     *   <li><b>References a user-defined function?</b> If the scope carries a non-empty
     *       UDF inventory under {@link #UDF_NAMES_SCOPE_KEY}, computed columns are checked
     *       against it.</li>
     * </ol>
     *
     * @param change the CreateIndexChange being classified
     * @return true if the index is structural-safe (DDL-only); false if behavioral
     */
    public static boolean isStructuralSafe(CreateIndexChange change) {
        // A null change counts as behavioral.
        if (change == null) {
            return false;
        }
        if (isPairedWithDeferredConstraint(change)) {
            return false;
        }
        // A null database fails the USING check only when USING is set.
        Database database = Scope.getCurrentScope().getDatabase();
        if (!isUsingAllowlisted(change.getUsing(), database)) {
            return false;
        }
        return !referencesUserDefinedFunction(change, database);
    }

    private static boolean isPairedWithDeferredConstraint(CreateIndexChange change) {
        String name = change.getIndexName();
        if (name == null || name.isBlank()) {
            return false;
        }
        Set<String> deferred = Scope.getCurrentScope().get(DEFERRED_INDEX_NAMES_SCOPE_KEY, Set.class);
        if (deferred == null || deferred.isEmpty()) {
            return false;
        }
        // The name is upper-cased with Locale.ROOT, so "ix_orders" matches a stored "IX_ORDERS".
        return deferred.contains(name.toUpperCase(Locale.ROOT));
    }

    private static boolean referencesUserDefinedFunction(CreateIndexChange change, Database database) {
        if (change.getColumns() == null || change.getColumns().isEmpty()) {
            // No columns means no expressions to inspect.
            return false;
        }
        Set<String> udfNames = Scope.getCurrentScope().get(UDF_NAMES_SCOPE_KEY, Set.class);
        if (udfNames == null || udfNames.isEmpty()) {
            // Without a UDF inventory, no index is flagged here, even one with computed columns.
            return false;
        }

        // Delegate parsing to the database-specific DatabaseDependencyParser when one is
        // available. If no parser is registered for this database, fall back to flagging
        // any computed column.
        DatabaseDependencyParser parser = DatabaseDependencyParserFactory.getParser(database);
        if (parser == null) {
            // Without a parser, any computed column counts as a UDF reference, whether or not it
            // calls one.
            return anyColumnLooksLikeFunctionCall(change);
        }

        for (ColumnConfig col : change.getColumns()) {
            if (!Boolean.TRUE.equals(col.getComputed())) {
                continue; // Plain column reference, not an expression.
            }
            // A computed column holds its expression in its name. References must equal an
            // inventory entry exactly.
            for (String referenced : parser.extractFunctionReferences(col.getName())) {
                if (udfNames.contains(referenced)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyColumnLooksLikeFunctionCall(CreateIndexChange change) {
        for (ColumnConfig col : change.getColumns()) {
            if (Boolean.TRUE.equals(col.getComputed())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUsingAllowlisted(String using, Database database) {
        if (using == null || using.isBlank()) {
            // A blank USING is allowed even when the database is null.
            return true; // Default access method - always safe.
        }
        if (database == null) {
            return false;
        }
        String normalized = using.toUpperCase(Locale.ROOT);
        for (Map.Entry<Class<? extends Database>, Set<String>> entry : USING_ALLOWLIST.entrySet()) {
            if (entry.getKey().isInstance(database)) {
                // Only the first matching vendor's set is checked. For example, Postgres "gin"
                // becomes "GIN", which is not listed, so the index is behavioral.
                return entry.getValue().contains(normalized);
            }
        }
        return false; // Unknown vendor - not allowlisted.
    }
}
