/*
 * Derives ordering dependencies among MySQL schema objects and records each one as a
 * `DependencyUtil.DependencyGraph` edge added as (referenced object, dependent object).
 * Foreign-key edges come from an `INFORMATION_SCHEMA.KEY_COLUMN_USAGE` query run through the
 * "jdbc" executor of the reference snapshot's database. View and stored-routine edges come from
 * regular-expression scans of definitions and bodies found in the reference and comparison
 * snapshots held in the current `Scope`. Each scan resolves a captured name against lookup tables
 * built only from the requested schemas, so only names found there become edges. `getTypeRank`
 * adds a coarse per-type number, and the add methods log and swallow their own errors.
 */
package liquibase.diff.output.changelog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * Database dependency parser for MySQL databases (MariaDB is not supported).
 * Handles MySQL-specific dependency detection including foreign keys,
 * view dependencies and stored procedure dependencies.
 */
public class MysqlDatabaseDependencyParser implements DatabaseDependencyParser {

    // SQL keywords to skip when parsing logic bodies
    private static final Set<String> SQL_KEYWORDS = createSqlKeywordSet();

    // Pre-compiled regex patterns for view dependency parsing
    private static final Pattern VIEW_QUALIFIED_PATTERN = Pattern.compile(
            "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|JOIN)\\s*\\(?`?([a-zA-Z_][a-zA-Z0-9_]*)`?\\.`?([a-zA-Z_][a-zA-Z0-9_]*)`?"
    );

    /**
     * Captures a single name after FROM or JOIN, optionally in backticks. The character class
     * needs at least two characters, so a one-letter table name is not captured. The trailing
     * alias group only consumes text and captures nothing.
     */
    private static final Pattern VIEW_SIMPLE_PATTERN = Pattern.compile(
            "(?i)(?:FROM|JOIN)\\s+`?([a-zA-Z_][a-zA-Z0-9_]+)`?(?:\\s+(?:as\\s+)?[a-zA-Z_])?"
    );

    /**
     * DOTALL lets the reluctant ".*?" cross line breaks. For a parenthesised SELECT, it captures
     * the first name after the nearest following FROM.
     */
    private static final Pattern VIEW_SUBQUERY_PATTERN = Pattern.compile(
            "\\(\\s*select\\s+.*?from\\s+`?([a-zA-Z_][a-zA-Z0-9_]+)`?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    // Pre-compiled regex patterns for function dependency parsing
    private static final Pattern FUNC_CALL_PATTERN = Pattern.compile("(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    /**
     * Captures both parts of a "schema.routine(" call. Group 1 is the schema and group 2 the
     * routine name.
     */
    private static final Pattern FUNC_QUALIFIED_PATTERN = Pattern.compile("(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\.([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");
    /**
     * The capture class includes '.', so "CALL s.p" yields "s.p" as one token. That token is then
     * looked up whole, against unqualified names only.
     */
    private static final Pattern CALL_PATTERN = Pattern.compile("(?i)\\bCALL\\s+([a-zA-Z_][a-zA-Z0-9_.]*)");

    @Override
    public boolean supports(Database database) {
        // The license check runs first, so without a valid Pro license this parser is never
        // selected, whatever the database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }

        // The second test keeps MariaDB out even when its database object also passes the MySQL
        // `instanceof` test.
        return database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase);
    }

    @Override
    public int getTypeRank(liquibase.structure.DatabaseObject obj) {
        // A null object gets the highest value returned here, 99, above every real type.
        if (obj == null) {
            return 99;
        }
        if (obj instanceof Table) {
            return 30;
        }
        // MySQL: indexes, unique keys, primary keys
        if (obj instanceof PrimaryKey || obj instanceof UniqueConstraint || obj instanceof Index) {
            return 35;
        }
        // MySQL: foreign key constraints
        if (obj instanceof ForeignKey) {
            return 40;
        }
        // Triggers are matched by simple class name, and before the `StoredDatabaseLogic` test, so
        // a trigger gets 90 even if it is also stored logic.
        String className = obj.getClass().getSimpleName();
        if ("Trigger".equals(className)) {
            return 90;
        }
        if (obj instanceof StoredDatabaseLogic) {
            return 70;
        }
        if (obj instanceof View) {
            return 80;
        }

        // Reached only by objects that are none of the types above. Classes named Function or
        // Procedure share rank 70 with stored logic, and anything else gets 50.
        if (className.equalsIgnoreCase("Function") || className.equalsIgnoreCase("Procedure")) {
            return 70;
        } else {
            return 50;
        }

    }

    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying MySQL INFORMATION_SCHEMA for FK dependencies");

        // An empty list ends the method before a query with an empty "IN ()" clause could be
        // built.
        if (schemas == null || schemas.isEmpty()) {
            return;
        }

        try {
            // The executor is taken from the reference snapshot's database, so without that
            // snapshot no catalog query can run.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for MySQL FK dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MySQLDatabase)) {
                return;
            }

            // Because the query runs over the live connection, a failure here or in the query
            // falls to the catch below. The graph then keeps only what the other methods add.
            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> foreignKeys = queryForForeignKeyDependencies(executor, schemas);

            int addedCount = 0;
            for (Map<String, ?> row : foreignKeys) {
                String dependentTable = buildObjectName(row, "TABLE_SCHEMA", "TABLE_NAME");
                String referencedTable = buildObjectName(row, "REFERENCED_TABLE_SCHEMA", "REFERENCED_TABLE_NAME");

                // Self-referencing keys are skipped, so a table never becomes its own dependency.
                // Example: a row shop/orders referencing shop/customers calls
                // `graph.add("shop.customers", "shop.orders")`.
                if (dependentTable != null && referencedTable != null && !dependentTable.equals(referencedTable)) {
                    graph.add(referencedTable, dependentTable);
                    addedCount++;
                }
            }

            // The count is of rows accepted, not of distinct edges, though `DISTINCT` in the query
            // already collapses multi-column keys to one row per table pair.
            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL foreign key dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Error querying MySQL foreign key dependencies: " + e.getMessage() +
                ". Falling back to type ranking only.");
        }
    }

    /**
     * Builds one "?" placeholder per schema and binds the schema names in list order. With two
     * schemas the clause reads "IN (?, ?)". A row appears only for key columns that reference
     * another table.
     */
    private List<Map<String, ?>> queryForForeignKeyDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        String sql = "SELECT DISTINCT " +
                     "kcu.TABLE_SCHEMA, " +
                     "kcu.TABLE_NAME, " +
                     "kcu.REFERENCED_TABLE_SCHEMA, " +
                     "kcu.REFERENCED_TABLE_NAME " +
                     "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu " +
                     "WHERE kcu.REFERENCED_TABLE_NAME IS NOT NULL " +
                     "AND kcu.TABLE_SCHEMA IN (" + StringUtil.join(schemas, ", ", obj -> "?") + ") " +
                     "ORDER BY kcu.TABLE_NAME, kcu.REFERENCED_TABLE_NAME";

        return executor.queryForList(new RawParameterizedSqlStatement(sql, schemas.toArray()));
    }

    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            // Views are gathered from both snapshots, so a dependency is found even when a view
            // exists only on one side of the comparison.
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Collect all views from both snapshots
            Set<View> allViews = new HashSet<>();
            if (referenceSnapshot != null) {
                allViews.addAll(referenceSnapshot.get(View.class));
            }
            if (comparisonSnapshot != null) {
                allViews.addAll(comparisonSnapshot.get(View.class));
            }

            // Build lookup maps for efficient resolution
            Map<String, View> viewMap = new HashMap<>();
            // `viewNameSet` holds lower-cased bare names as a quick filter. `viewMap` keys keep
            // the snapshot's case, so a match must also agree exactly on case before an edge is
            // added.
            Set<String> viewNameSet = new HashSet<>();
            for (View view : allViews) {
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String fullName = view.getSchema().getName() + "." + view.getName();
                    viewMap.put(fullName, view);
                    viewNameSet.add(view.getName().toLowerCase());
                }
            }

            int addedCount = 0;
            for (View view : allViews) {
                // Views outside the requested schemas are neither indexed nor parsed. This keeps
                // both the sources and the targets of edges inside those schemas.
                if (view.getSchema() == null || !schemas.contains(view.getSchema().getName())) {
                    continue;
                }
                String viewFullName = view.getSchema().getName() + "." + view.getName();
                String viewDefinition = view.getDefinition();

                // Null or blank definitions are skipped, since no references can be found in them.
                if (viewDefinition != null && !viewDefinition.trim().isEmpty()) {
                    addedCount += parseViewDependencies(graph, view, viewFullName, viewDefinition,
                            viewNameSet, viewMap);
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL view dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error parsing MySQL view dependencies: " + e.getMessage() +
                            ". Falling back to type ranking only.");
        }
    }

    private int parseViewDependencies(DependencyUtil.DependencyGraph graph, View view, String viewFullName,
                                      String viewDefinition, Set<String> viewNameSet, Map<String, View> viewMap) {
        // Example: for view "shop.v_orders" defined as "select * from v_base b", the simple
        // pattern captures "v_base". It is in the name set and "shop.v_base" is in `viewMap`, so
        // `graph.add("shop.v_base", "shop.v_orders")` runs.
        try {
            // The definition is matched as written with case-insensitive patterns, so captured
            // names keep their original case for lookups in viewMap, whose keys keep the
            // snapshot's original case.
            Set<String> foundDeps = new HashSet<>();

            // Find schema.view_name references using pre-compiled patterns
            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_QUALIFIED_PATTERN, viewNameSet, viewMap, foundDeps, true);

            // Find unqualified view references
            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_SIMPLE_PATTERN, viewNameSet, viewMap, foundDeps, false);

            // Find view references in subqueries
            matchViewPattern(graph, view, viewFullName, viewDefinition, VIEW_SUBQUERY_PATTERN, viewNameSet, viewMap, foundDeps, false);

            // `foundDeps` is shared by all three passes, so a view found by more than one pattern
            // adds one edge and counts once.
            return foundDeps.size();

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error parsing view definition for " + viewFullName + ": " + e.getMessage());
            return 0;
        }
    }

    private void matchViewPattern(DependencyUtil.DependencyGraph graph, View view, String viewFullName,
                                  String sql, Pattern pattern, Set<String> viewNameSet, Map<String, View> viewMap,
                                  Set<String> foundDeps, boolean hasSchemaCapture) {
        // The schema-capturing branch resolves against the schema written in the SQL. The other
        // branch assumes the referring view's own schema.
        Matcher matcher = pattern.matcher(sql);

        while (matcher.find()) {
            String referencedView = null;

            // The `groupCount` guard keeps a pattern with a single group on the one-group path
            // even if it is passed `true`.
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String tableName = matcher.group(2).trim();

                // The keyword check drops SQL words that the patterns can capture. The lower-cased
                // set test is a cheap pre-check before the case-sensitive map lookup.
                if (!isSqlKeyword(tableName) && viewNameSet.contains(tableName.toLowerCase())) {
                    String candidate = schemaName + "." + tableName;
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            } else {
                String tableName = matcher.group(1).trim();

                if (!isSqlKeyword(tableName) && viewNameSet.contains(tableName.toLowerCase())) {
                    String candidate = view.getSchema().getName() + "." + tableName;
                    if (viewMap.containsKey(candidate)) {
                        referencedView = candidate;
                    }
                }
            }

            // The self-reference check keeps a view from depending on itself. `foundDeps.add`
            // returns false for a name already seen, which suppresses duplicate edges within one
            // definition.
            if (referencedView != null && !referencedView.equals(viewFullName) && foundDeps.add(referencedView)) {
                graph.add(referencedView, viewFullName);
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Added MySQL view dependency: " + referencedView + " -> " + viewFullName);
            }
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            // Routines are gathered from both snapshots through `getStoredLogicFromSnapshot`,
            // which selects them by class name.
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Collect all stored logic from both snapshots
            Set<StoredDatabaseLogic> allStoredLogic = new HashSet<>();
            if (referenceSnapshot != null) {
                allStoredLogic.addAll(getStoredLogicFromSnapshot(referenceSnapshot));
            }
            if (comparisonSnapshot != null) {
                allStoredLogic.addAll(getStoredLogicFromSnapshot(comparisonSnapshot));
            }

            // Build lookup maps for efficient resolution
            Map<String, StoredDatabaseLogic> logicMap = new HashMap<>();
            Set<String> funcNameSet = new HashSet<>();
            for (StoredDatabaseLogic logic : allStoredLogic) {
                if (logic.getSchema() == null || !schemas.contains(logic.getSchema().getName())) {
                    continue;
                }
                // Strip parameter types from the name for matching
                String baseName = stripParameters(logic.getName());
                String fullName = logic.getSchema().getName() + "." + baseName;
                logicMap.put(fullName, logic);
                funcNameSet.add(baseName.toLowerCase());
            }

            int addedCount = 0;
            for (StoredDatabaseLogic logic : allStoredLogic) {
                // The schema filter is the same as the one used for indexing, so every parsed
                // routine has a lookup entry for its own full name.
                if (logic.getSchema() == null || !schemas.contains(logic.getSchema().getName())) {
                    continue;
                }
                String baseName = stripParameters(logic.getName());
                String logicFullName = logic.getSchema().getName() + "." + baseName;
                String body = logic.getBody();

                // Routines without a body are skipped and add no edges.
                if (body != null && !body.trim().isEmpty()) {
                    addedCount += parseStoredLogicDependencies(graph, logic, logicFullName, body,
                            funcNameSet, logicMap);
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Added " + addedCount + " MySQL stored logic dependencies");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error parsing MySQL stored procedure dependencies: " + e.getMessage() +
                            ". Falling back to type ranking only.");
        }
    }

    private int parseStoredLogicDependencies(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
                                              String logicFullName, String body, Set<String> funcNameSet,
                                              Map<String, StoredDatabaseLogic> logicMap) {
        // Order of the passes does not change the result, because all three share `foundDeps` and
        // each referenced routine is recorded once.
        try {
            // The body is matched as written with case-insensitive patterns, so captured names
            // keep their original case for lookups in logicMap, whose keys keep the snapshot's
            // case.
            Set<String> foundDeps = new HashSet<>();

            // Find unqualified function/procedure calls
            matchFuncPattern(graph, logic, logicFullName, body, FUNC_CALL_PATTERN, funcNameSet, logicMap, foundDeps, false);

            // Find schema.function calls
            matchFuncPattern(graph, logic, logicFullName, body, FUNC_QUALIFIED_PATTERN, funcNameSet, logicMap, foundDeps, true);

            // Find CALL procedure_name statements
            matchFuncPattern(graph, logic, logicFullName, body, CALL_PATTERN, funcNameSet, logicMap, foundDeps, false);

            // The returned count is the number of distinct routines this body references.
            return foundDeps.size();

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error parsing stored logic body for " + logicFullName + ": " + e.getMessage());
            return 0;
        }
    }

    private void matchFuncPattern(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic logic,
                                  String logicFullName, String sql, Pattern pattern, Set<String> funcNameSet,
                                  Map<String, StoredDatabaseLogic> logicMap, Set<String> foundDeps,
                                  boolean hasSchemaCapture) {
        Matcher matcher = pattern.matcher(sql);

        while (matcher.find()) {
            String referencedFunc = null;

            // With a schema capture, the candidate name uses the schema from the body. Otherwise
            // the calling routine's schema is assumed.
            if (hasSchemaCapture && matcher.groupCount() >= 2) {
                String schemaName = matcher.group(1).trim();
                String funcName = matcher.group(2).trim();

                if (!isSqlKeyword(funcName) && funcNameSet.contains(funcName.toLowerCase())) {
                    String candidate = schemaName + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            } else {
                String funcName = matcher.group(1).trim();

                if (!isSqlKeyword(funcName) && funcNameSet.contains(funcName.toLowerCase())) {
                    String candidate = logic.getSchema().getName() + "." + funcName;
                    if (logicMap.containsKey(candidate)) {
                        referencedFunc = candidate;
                    }
                }
            }

            // A recursive call is excluded, so a routine never depends on itself. Repeated calls
            // to the same routine add only one edge.
            if (referencedFunc != null && !referencedFunc.equals(logicFullName) && foundDeps.add(referencedFunc)) {
                graph.add(referencedFunc, logicFullName);
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Added MySQL function dependency: " + referencedFunc + " -> " + logicFullName);
            }
        }
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // No computation happens here. Ordering beyond the graph edges comes only from
        // `getTypeRank`.
        Scope.getCurrentScope().getLog(getClass()).fine("MySQL dependency levels calculated via type ranking system");
    }

    private String buildObjectName(Map<String, ?> row, String schemaColumn, String nameColumn) {
        // Each column is read under the given key, then under its upper-case form. This covers
        // drivers that return label names upper-cased.
        String schema = (String) row.get(schemaColumn);
        if (schema == null) {
            schema = (String) row.get(schemaColumn.toUpperCase());
        }
        String name = (String) row.get(nameColumn);
        if (name == null) {
            name = (String) row.get(nameColumn.toUpperCase());
        }

        // The result is "schema.name" when both parts are present, the bare name when the schema
        // is missing, and null when the name is missing. The caller skips rows with a null result.
        if (schema != null && name != null) {
            return schema.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }
        return null;
    }

    protected Set<StoredDatabaseLogic> getStoredLogicFromSnapshot(DatabaseSnapshot snapshot) {
        Set<StoredDatabaseLogic> result = new HashSet<>();
        if (snapshot == null) {
            return result;
        }

        try {
            // Stored logic is read from the snapshot's "objects" field, and each type's set is
            // checked by simple class name.
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (objects instanceof DatabaseObjectCollection objectCollection) {
                Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap = objectCollection.toMap();

                for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : objectMap.entrySet()) {
                    String className = entry.getKey().getSimpleName();
                    // Only classes named Function, Procedure or StoredProcedure are taken. The
                    // `instanceof` check below keeps any other object out of the result.
                    if ("Function".equals(className) || "Procedure".equals(className)
                            || "StoredProcedure".equals(className)) {
                        for (DatabaseObject obj : entry.getValue()) {
                            if (obj instanceof StoredDatabaseLogic) {
                                result.add((StoredDatabaseLogic) obj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure, the objects collected so far are returned, and the caller proceeds
            // with that partial or empty set.
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error extracting stored logic from snapshot: " + e.getMessage());
        }

        return result;
    }

    protected String stripParameters(String name) {
        // Cuts the name at the first '('. A name with no '(' or starting with '(' (index 0) is
        // returned unchanged. Example: "f(a,b)" becomes "f".
        int parenIndex = name.indexOf('(');
        return parenIndex > 0 ? name.substring(0, parenIndex) : name;
    }

    private static boolean isSqlKeyword(String token) {
        // Lower-casing makes the test case-insensitive, matching the lower-case entries of
        // `SQL_KEYWORDS`.
        return SQL_KEYWORDS.contains(token.toLowerCase());
    }

    private static Set<String> createSqlKeywordSet() {
        // The set holds SQL keywords and MySQL built-in function names alike. This lets the call
        // pattern skip names such as "concat(" or "now(" before any lookup.
        return new HashSet<>(Arrays.asList(
                "select", "from", "where", "join", "inner", "left", "right", "outer", "on", "as",
                "and", "or", "in", "not", "null", "case", "when", "then", "else", "end",
                "group", "by", "having", "order", "limit", "offset", "union", "all", "distinct",
                "count", "sum", "avg", "max", "min", "coalesce", "extract", "day", "month", "year",
                "now", "true", "false", "cast", "varchar", "text", "integer", "bigint", "numeric",
                "boolean", "timestamp", "date", "time", "exists", "between", "like", "concat",
                "format", "set", "into", "values", "update", "delete", "insert", "create",
                "drop", "alter", "table", "index", "view", "function", "procedure", "trigger",
                "if", "begin", "end", "return", "returns", "declare", "while", "loop", "repeat",
                "until", "for", "each", "row", "after", "before", "signal", "resignal", "handler",
                "continue", "exit", "current_timestamp", "current_date", "current_time",
                "curdate", "curtime", "sysdate", "date_format", "str_to_date", "timestampdiff",
                "timestampadd", "datediff", "adddate", "subdate", "date_add", "date_sub",
                "last_insert_id", "connection_id", "database", "user", "version", "length",
                "char_length", "character_length", "ascii", "ord", "substring", "substr", "mid",
                "replace", "repeat", "reverse", "lcase", "lower", "ucase", "upper", "ltrim",
                "rtrim", "trim", "space", "locate", "position", "instr", "find_in_set", "field",
                "elt", "make_set", "export_set", "lpad", "rpad", "strcmp", "soundex", "quote",
                "hex", "unhex", "bin", "oct", "conv", "inet_aton", "inet_ntoa", "abs", "sign",
                "mod", "floor", "ceiling", "ceil", "round", "div", "pow", "power", "sqrt",
                "exp", "ln", "log", "log2", "log10", "sin", "cos", "tan", "asin", "acos",
                "atan", "atan2", "cot", "rand", "degrees", "radians", "truncate", "least",
                "greatest", "interval", "ifnull", "nullif", "isnull"
        ));
    }
}
