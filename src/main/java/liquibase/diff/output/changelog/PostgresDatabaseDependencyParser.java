package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.EnumType;

import java.util.ArrayList;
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
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.DatabaseFunction;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * PostgreSQL implementation of database-specific dependency parsing logic.
 * Uses regex patterns to extract dependencies from PostgreSQL view definitions,
 * stored logic bodies, column defaults, index expressions and function signatures.
 */
public class PostgresDatabaseDependencyParser implements DatabaseDependencyParser {

    // Views: captures references followed by an alias like "schema.table alias"
    private static final Pattern VIEW_FROM_JOIN_ALIAS_PATTERN = Pattern.compile(
            "(?i)(?:FROM|LEFT\\s+JOIN|RIGHT\\s+JOIN|INNER\\s+JOIN|JOIN)\\s*\\(?([a-zA-Z_][a-zA-Z0-9_.]*?)\\s+[a-zA-Z_]");

    // Pattern for simple cases without aliases
    private static final Pattern VIEW_FROM_JOIN_SIMPLE_PATTERN = Pattern.compile(
            "(?:from|join|update|insert\\s+into|delete\\s+from)\\s+([a-zA-Z_][a-zA-Z0-9_.]+)", Pattern.CASE_INSENSITIVE);

    // Additional pattern for subqueries: (schema.table alias
    private static final Pattern VIEW_PAREN_REF_PATTERN = Pattern.compile(
            "\\(\\s*([a-zA-Z_][a-zA-Z0-9_.]+)\\s+[a-zA-Z_]",
            Pattern.CASE_INSENSITIVE);

    // Procedures: unqualified calls like procedure(
    private static final Pattern PROC_UNQUALIFIED_CALL_PATTERN = Pattern.compile(
            "(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");

    // Procedures: schema-qualified calls like schema.procedure(
    private static final Pattern PROC_QUALIFIED_CALL_PATTERN = Pattern.compile(
            "(?i)\\b([a-zA-Z_][a-zA-Z0-9_]*\\.[a-zA-Z_][a-zA-Z0-9_]*)\\s*\\(");

    /**
     * This catches "CALL name" even when no "(" directly follows the name.
     */
    private static final Pattern PROC_CALL_STMT_PATTERN = Pattern.compile(
            "(?i)\\bCALL\\s+([a-zA-Z_][a-zA-Z0-9_.]*)");

    // Attribute key used to mark stored logic objects referenced from table column default values
    private static final String REFERENCED_BY_TABLE_DEFAULT_ATTR = "referencedByTableDefault";

    // Attribute key used to mark stored logic objects referenced from index expressions
    private static final String REFERENCED_BY_INDEX_EXPRESSION_ATTR = "referencedByIndexExpression";

    // What each object depends on, as added to the graph: 4.33's DependencyGraph does not answer it.
    private final Map<String, List<String>> dependenciesByObject = new HashMap<>();

    // Simple SQL keywords to filter out
    private static final Set<String> SQL_KEYWORDS = Set.of(
            "select", "from", "where", "join", "inner", "left", "right", "outer", "on", "as",
            "and", "or", "in", "not", "null", "case", "when", "then", "else", "end", "group", "by",
            "having", "order", "limit", "offset", "union", "all", "distinct", "count", "sum", "avg",
            "max", "min", "coalesce", "extract", "day", "month", "year", "now", "true", "false",
            "cast", "varchar", "text", "integer", "bigint", "numeric", "boolean", "timestamp", "date",
            "time", "array", "any", "some", "exists", "between", "like", "ilike", "into", "declare",
            "begin", "return", "returns", "perform", "raise", "exception", "new", "old", "tg_op",
            "tg_table_name", "current_timestamp", "current_user", "row_to_json", "jsonb", "to_char",
            "lpad", "nextval", "initcap", "trim", "encode", "digest");

    @Override
    public boolean supports(Database database) {
        // Without a valid Pro license this parser declines every database, including PostgreSQL.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof PostgresDatabase;
    }

    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            // Both snapshots come from the current Scope. Either may be null, and the collectors
            // then skip it.
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            Set<View> allViews = collectViews(referenceSnapshot, comparisonSnapshot);

            Map<String, View> viewMap = new HashMap<>();
            Set<String> allViewNames = new HashSet<>();

            for (View view : allViews) {
                // Views outside the requested schemas, or with no schema, are neither indexed nor
                // parsed.
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String fullName = view.getSchema().getName() + "." + view.getName();
                    viewMap.put(fullName, view);
                    // Bare names are lowercased for a quick existence check. Full names in viewMap
                    // keep their original case.
                    allViewNames.add(view.getName().toLowerCase());
                }
            }

            for (View view : allViews) {
                if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                    String viewFullName = view.getSchema().getName() + "." + view.getName();
                    String viewDefinition = view.getDefinition();

                    // Views with a null or blank definition add no edges and stay at level 0.
                    if (viewDefinition != null && !viewDefinition.trim().isEmpty()) {
                        parseViewDependenciesWithRegex(graph, view, viewFullName, viewDefinition, allViewNames, viewMap);
                    }
                }
            }

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing PostgreSQL view dependencies: " + e.getMessage(), e);
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            Set<StoredDatabaseLogic> allProcs = collectStoredProcedures(referenceSnapshot, comparisonSnapshot);

            Map<String, StoredDatabaseLogic> procMap = new HashMap<>();
            Set<String> allProcNames = new HashSet<>();

            for (StoredDatabaseLogic proc : allProcs) {
                if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                    String baseName = stripParameters(proc.getName());
                    String fullBaseName = proc.getSchema().getName() + "." + baseName;
                    // Keys drop the argument list. Overloads with the same schema and base name
                    // share one key, and the last one iterated wins the map entry.
                    procMap.put(fullBaseName, proc);
                    // Names are lowercased because bodies are lowercased before matching, and
                    // resolveProcReference compares tokens to this set directly.
                    allProcNames.add(baseName.toLowerCase());
                }
            }

            for (StoredDatabaseLogic proc : allProcs) {
                if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                    // The edge name uses the same stripped form as procMap keys. This keeps edges
                    // and level calculations consistent for overloaded functions.
                    String procFullName = proc.getSchema().getName() + "." + stripParameters(proc.getName());
                    String procBody = proc.getBody();

                    if (procBody != null && !procBody.trim().isEmpty()) {
                        parseStoredProcDependenciesWithRegex(graph, proc, procFullName, procBody, allProcNames, procMap);
                    }
                }
            }

            // Add dependencies for function parameter types
            addFunctionParameterTypeDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot, allProcs);

            // Mark functions referenced by table column defaults and add edges so they are regenerated
            addTableDefaultValueFunctionDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot, allProcNames, procMap);

            // Mark functions referenced by index expression columns and add edges so they are regenerated
            addIndexExpressionFunctionDependencies(graph, schemas, referenceSnapshot, comparisonSnapshot, allProcNames, allProcs);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error parsing PostgreSQL stored procedure dependencies: " + e.getMessage(), e);
        }
    }

    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // System catalog dependencies are not tracked for PostgreSQL
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        try {
            DatabaseSnapshot referenceSnapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            DatabaseSnapshot comparisonSnapshot = Scope.getCurrentScope().get("comparisonSnapshot", DatabaseSnapshot.class);

            // Stored procedure and view levels are computed independently from the same graph, so
            // their order does not matter.
            calculateStoredProcDependencyLevels(graph, schemas, referenceSnapshot, comparisonSnapshot);
            calculateViewDependencyLevels(graph, schemas, referenceSnapshot, comparisonSnapshot);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error calculating PostgreSQL dependency levels: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the type rank for PostgreSQL objects using per-type ranges for ordering.
     * Within a range, the object's dependency level (where tracked) determines its position.
     *
     * @param obj The database object to get the rank for
     * @return The calculated rank within the object's type range
     */
    @Override
    public int getTypeRank(DatabaseObject obj) {
        // A null object ranks 99, which is the top of the Trigger range and below unknown types at
        // 999.
        if (obj == null) return 99;

        String className = obj.getClass().getSimpleName();

        switch (className) {
            // Schemas: First 10 ranks (0-9) - Foundational containers
            case "Schema":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(0, 9, 0);

            // User-defined types: ranks (10-19), ordered by their type dependency level
            case "CompositeType":
            case "EnumType":
            case "UserDefinedType":
            case "Domain": {
                // The typeDependencyLevel attribute is read but never set in this class. Without
                // it, every user-defined type ranks at level 0.
                Integer typeDependencyLevel = obj.getAttribute("typeDependencyLevel", Integer.class);
                return PostgreSQLTypeRangeConstants.calculateRankInRange(10, 19,
                        (typeDependencyLevel != null) ? typeDependencyLevel : 0);
            }

            // Sequences: ranks (20-29)
            case "Sequence":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(20, 29, 0);
            // Tables: Foundational data ranks (30-39)
            case "Table":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(30, 39, 0);

            // Constraints: Data dependency ranks (40-49)
            // Constraints validate table data and are placed right after tables, before indexes
            // Keep this as a separate case from Index
            case "Constraint":
            case "PrimaryKeyConstraint":
            case "UniqueConstraint":
            case "ForeignKeyConstraint":
                // Constraints (40-49) come before Index (50-59), which comes before Column
                // (60-69). The case order in this switch does not affect the ranks, only the range
                // arguments do.
                return PostgreSQLTypeRangeConstants.calculateRankInRange(40, 49, 0);

            // Column Defaults: Table alteration ranks (60-69)
            // These come AFTER constraints and indexes
            case "Column":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(60, 69, 0);
            //Index: Table indexes (50-59)
            case "Index":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(50, 59, 0);

            // Triggers: Business logic ranks (90-99)
            case "Trigger":
                return PostgreSQLTypeRangeConstants.calculateRankInRange(90, 99, 0);

            // Functions, procedures and views are matched by instanceof rather than by simple
            // name, so subclasses land here. Anything else ranks 999 and sorts after every known
            // range.
            default:
                // Check if it's a stored procedure, function, or procedure
                if (obj instanceof StoredDatabaseLogic) {
                    StoredDatabaseLogic storedProc = (StoredDatabaseLogic) obj;

                    // Check if this stored proc is referenced by a table column default value or index expression
                    Boolean referencedByDefault = storedProc.getAttribute(REFERENCED_BY_TABLE_DEFAULT_ATTR, Boolean.class);
                    Boolean referencedByIndex = storedProc.getAttribute(REFERENCED_BY_INDEX_EXPRESSION_ATTR, Boolean.class);

                    // Either marker moves the function out of the 70-79 range. Both markers are
                    // set during addStoredProcedureDependencies, so that pass must run before
                    // ranks are requested, or these functions would sort after the tables and
                    // indexes that use them.
                    if (Boolean.TRUE.equals(referencedByDefault) || Boolean.TRUE.equals(referencedByIndex)) {
                        // Functions referenced by defaults or indexes must exist before tables and indexes.
                        // Use the Sequence range (20-29) with dependencyLevel=1 so they sort after
                        // user-defined types and sequences.
                        return PostgreSQLTypeRangeConstants.calculateRankInRange(20, 29, 1);
                    }

                    Integer procLevel = storedProc.getAttribute("storedProcedureDependencyLevel", Integer.class);
                    // A missing level attribute counts as 0. This happens when
                    // calculateDependencyLevels has not run or skipped the object's schema.
                    return PostgreSQLTypeRangeConstants.calculateRankInRange(70, 79,
                            (procLevel != null) ? procLevel : 0);
                }
                // Check if it's a view/materialized view
                if (obj instanceof View) {
                    View view = (View) obj;
                    Integer viewLevel = view.getAttribute("viewDependencyLevel", Integer.class);
                    int level = (viewLevel != null) ? viewLevel : 0;

                    // The check uses the simple class name, so any View subclass whose name
                    // contains "Materialized" takes this branch.
                    if (className.contains("Materialized")) {
                        // Materialized View: keep within View range for dependency level ordering,
                        // but offset relative to same-level regular Views
                        int baseRank = PostgreSQLTypeRangeConstants.calculateRankInRange(80, 89, level);
                        // Add class offset to put after same-level regular views
                        return Math.min(baseRank + 5, 89); // Cap at 89 to stay in View range
                    } else {
                        // Regular Views: ranks (80-89)
                        return PostgreSQLTypeRangeConstants.calculateRankInRange(80, 89, level);
                    }
                }

                // Unknown types are ranked last (999)
                return 999;
        }
    }

    @Override
    public String convertStoredLogicObjectName(String schemaName, String objectName) {
        String name = schemaName + "." + objectName;

        // iff the string contains parenthesis, convert input args to be parseable for dependency purposes
        if (objectName.contains("(") && objectName.contains(")")) {

            // Group 1 captures everything between the first run of "(" and the last ")", with
            // trailing whitespace allowed after it. Nested parentheses therefore stay inside the
            // captured parameter text.
            Pattern paramPattern = Pattern.compile(".*?[(]+(.*)?[)]+[\\s]*?$");
            Matcher paramMatcher = paramPattern.matcher(objectName);
            if (paramMatcher.matches()) {
                // remove parameter names so only the types remain
                String originalParameters = paramMatcher.group(1);

                //   "a varchar, b int"
                String[] parameters = paramMatcher.group(1).split(",");
                List<String> editedList = new ArrayList<>();

                for (String parameter : parameters) {
                    parameter = parameter.trim();
                    // When there are several space-separated tokens, the first is taken as the
                    // parameter name and dropped. The remaining tokens are rejoined as the type,
                    // so "b double precision" yields "double precision". A single token is kept.
                    String[] parts = parameter.split(" ");
                    //   parts = ["a", "varchar"]
                    //   part = "varchar"
                    String[] rest = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : parts;
                    String part = StringUtil.join(rest, " ");
                    editedList.add(part);
                }
                String editedParameters = String.join(",", editedList);
                // The final ", " to "," replacement makes signatures from different sources
                // compare equal regardless of spacing after commas.
                name = schemaName + "." + objectName.replace(originalParameters, editedParameters)
                        .replace(", ", ",");
            }
            return name;
        }
        return name;


    }

    /**
     * Parses dependencies from a view's definition using regex patterns.
     */
    private void parseViewDependenciesWithRegex(DependencyUtil.DependencyGraph graph, View view, String viewFullName, String viewDefinition, Set<String> allViewNames, Map<String, View> viewMap) {
        // Lowercasing lets all patterns and the keyword filter work in one case. Tokens captured
        // here are lowercase before they are looked up.
        String sql = viewDefinition.toLowerCase();
        // One set is shared by all three patterns, so a view found by several patterns still gets
        // a single edge.
        Set<String> foundDependencies = new HashSet<>(); // Avoid duplicates

        // Pattern capturing references with aliases
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_FROM_JOIN_ALIAS_PATTERN, allViewNames, viewMap, foundDependencies);

        // Simple pattern for references without aliases
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_FROM_JOIN_SIMPLE_PATTERN, allViewNames, viewMap, foundDependencies);

        // Check for references inside parentheses (subqueries)
        findViewDependenciesWithPattern(graph, view, viewFullName, sql, VIEW_PAREN_REF_PATTERN, allViewNames, viewMap, foundDependencies);

    }

    private void findViewDependenciesWithPattern(DependencyUtil.DependencyGraph graph, View view, String viewFullName,
                                                 String sql, Pattern pattern, Set<String> allViewNames,
                                                 Map<String, View> viewMap, Set<String> foundDependencies) {
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String token = matcher.group(1).trim();

            // Keywords and pure numbers are discarded before lookup. This stops tokens like
            // "select" or "1" from being resolved as view names.
            if (!token.isEmpty() && !isSqlKeyword(token) && !token.matches("\\d+")) {
                // Handle both schema.table and unqualified references in views
                String referencedView = resolveViewReference(token, view, allViewNames, viewMap);

                // A self-reference is skipped so that a view never depends on itself in the graph.
                if (referencedView != null &&
                !(referencedView.equals(viewFullName)) &&
                !foundDependencies.contains(referencedView)) {
                    // Add dependency edge: referenced view -> current view
                    addEdge(graph, referencedView, viewFullName);
                    foundDependencies.add(referencedView);
                    // This flag is only set when at least one edge is added.
                    view.setAttribute("hasViewDependencies", true);
                }
            }
        }
    }

    /**
     * Resolves a view reference to a full view name, handling both qualified and unqualified references.
     *
     * @param token The token from parsing (either "schema.view" or "view")
     * @param view The current view being processed
     * @param allViewNames Set of all known view names (lowercase)
     * @param viewMap Map of all known views (full name -> View object)
     * @return Full view name if found, null otherwise
     */
    private String resolveViewReference(String token, View view, Set<String> allViewNames, Map<String, View> viewMap) {
        if (token.contains(".")) {
            // Already schema-qualified - but verify it exists and try fallback if needed
            if (viewMap.containsKey(token)) {
                return token;
            } else {
                // Extract view name and try to find in current schema
                String[] parts = token.split("\\.");
                // A qualified name not found as given falls back to the same bare name in the
                // referring view's own schema. Only two-part names are tried.
                if (parts.length == 2 && allViewNames.contains(parts[1].toLowerCase())) {
                    String candidateFullName = view.getSchema().getName() + "." + parts[1];
                    if (viewMap.containsKey(candidateFullName)) {
                        return candidateFullName;
                    }
                }
            }
        } else {
            // Unqualified reference - assume same schema as the referring view
            if (allViewNames.contains(token.toLowerCase())) {
                String candidateFullName = view.getSchema().getName() + "." + token;
                if (viewMap.containsKey(candidateFullName)) {
                    return candidateFullName;
                }
            }
        }
        return null;
    }

    /**
     * Parses dependencies from a stored procedure's body using regex patterns.
     */
    private void parseStoredProcDependenciesWithRegex(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic proc, String procFullName, String procBody, Set<String> allProcNames, Map<String, StoredDatabaseLogic> procMap) {

        // Lowercasing here matches the lowercase allProcNames set. Note that procMap keys keep the
        // schema's original case.
        String sql = procBody.toLowerCase();
        Set<String> foundDependencies = new HashSet<>(); // Avoid duplicates

        // non-schema qualified call first
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_UNQUALIFIED_CALL_PATTERN, allProcNames, procMap, foundDependencies);

        // Schema qualified call second
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_QUALIFIED_CALL_PATTERN, allProcNames, procMap, foundDependencies);

        // CALL statement pattern
        findProcDependenciesWithPattern(graph, proc, procFullName, sql, PROC_CALL_STMT_PATTERN, allProcNames, procMap, foundDependencies);
    }

    private void findProcDependenciesWithPattern(DependencyUtil.DependencyGraph graph, StoredDatabaseLogic proc, String procFullName, String sql, Pattern pattern, Set<String> allProcNames, Map<String, StoredDatabaseLogic> procMap, Set<String> foundDependencies) {
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String token = matcher.group(1).trim();

            // Keywords such as "coalesce" or "nextval" are filtered here, so built-ins with these
            // names never become edges even if a user function shares the name.
            if (!token.isEmpty() && !isSqlKeyword(token) && !token.matches("\\d+")) {
                // Handle both schema.procedure and unqualified references in procedures
                String referencedProc = resolveProcReference(token, proc, allProcNames, procMap);

                // Recursive calls are excluded so that a function never depends on itself.
                if (referencedProc != null &&
                !(referencedProc.equals(procFullName)) &&
                !foundDependencies.contains(referencedProc)) {
                    // Add dependency edge: referenced procedure -> current procedure
                    addEdge(graph, referencedProc, procFullName);
                    foundDependencies.add(referencedProc);
                    proc.setAttribute("hasStoredProcedureDependencies", true);
                }
            }
        }
    }

    /**
     * Resolves a procedure reference to a full procedure name, handling both qualified and unqualified references.
     *
     * @param token The token from parsing (either "schema.procedure" or "procedure")
     * @param proc The current procedure being processed
     * @param allProcNames Set of all known procedure base names (lowercase)
     * @param procMap Map of all known procedures (full base name -> StoredDatabaseLogic object)
     * @return Full procedure name if found, null otherwise
     */
    private String resolveProcReference(String token, StoredDatabaseLogic proc, Set<String> allProcNames, Map<String, StoredDatabaseLogic> procMap) {
        // Qualified names get no fallback, unlike views. A qualified call to an unknown schema
        // adds no edge.
        if (token.contains(".")) {
            // Already schema-qualified - check if it exists in our procedure map
            if (procMap.containsKey(token)) {
                return token;
            }
        } else {
            // Unqualified reference - assume same schema as the referring procedure
            if (allProcNames.contains(token)) {
                String candidateFullName = proc.getSchema().getName() + "." + token;
                if (procMap.containsKey(candidateFullName)) {
                    return candidateFullName;
                }
            }
        }
        return null;
    }

    /**
     * Scans all tables in the schemas for columns whose default value is a function call
     * that refers to a stored procedure/function in the same schema. For each such reference,
     * marks the corresponding stored database logic object with the attribute
     * {@link #REFERENCED_BY_TABLE_DEFAULT_ATTR} and adds a dependency edge from the stored
     * logic object to the table.
     */
    private void addTableDefaultValueFunctionDependencies(DependencyUtil.DependencyGraph graph,
                                                         List<String> schemas,
                                                         DatabaseSnapshot referenceSnapshot,
                                                         DatabaseSnapshot comparisonSnapshot,
                                                         Set<String> allProcNames,
                                                         Map<String, StoredDatabaseLogic> procMap) {
        Set<Table> allTables = collectTables(referenceSnapshot, comparisonSnapshot);

        for (Table table : allTables) {
            // Tables outside the requested schemas are skipped, and so are their defaults.
            if (table.getSchema() == null || !schemas.contains(table.getSchema().getName())) {
                continue;
            }
            String tableFullName = table.getSchema().getName() + "." + table.getName();
            List<Column> columns = table.getColumns();
            if (columns == null) {
                continue;
            }

            for (Column column : columns) {
                Object defaultValue = column.getDefaultValue();
                // Only defaults held as DatabaseFunction are scanned. Literal defaults cannot
                // reference user functions.
                if (!(defaultValue instanceof DatabaseFunction)) {
                    continue;
                }
                DatabaseFunction dbFunc = (DatabaseFunction) defaultValue;
                String funcExpr = dbFunc.getValue();
                if (funcExpr == null || funcExpr.isEmpty()) {
                    continue;
                }

                // Parse function calls from the default expression using the unqualified call pattern
                Matcher matcher = PROC_UNQUALIFIED_CALL_PATTERN.matcher(funcExpr.toLowerCase());
                while (matcher.find()) {
                    String token = matcher.group(1).trim();
                    if (token.isEmpty() || isSqlKeyword(token)) {
                        continue;
                    }
                    if (!allProcNames.contains(token)) {
                        continue;
                    }

                    // The function is looked up in the table's own schema. A schema-qualified call
                    // in a default resolves by its bare name in that schema.
                    String candidateFullName = table.getSchema().getName() + "." + token;
                    StoredDatabaseLogic proc = procMap.get(candidateFullName);
                    if (proc == null) {
                        continue;
                    }

                    // Mark this stored logic object as referenced by a table column default
                    proc.setAttribute(REFERENCED_BY_TABLE_DEFAULT_ATTR, true);

                    // Add dependency edge: function -> table
                    addEdge(graph, candidateFullName, tableFullName);
                }
            }
        }
    }

    /**
     * Scans all indexes in the schemas for expression columns that reference stored procedures/functions
     * in the same schema. For each such reference, marks the corresponding stored database logic object
     * with the attribute {@link #REFERENCED_BY_INDEX_EXPRESSION_ATTR} and adds a dependency edge
     * from the function to the index.
     */
    private void addIndexExpressionFunctionDependencies(DependencyUtil.DependencyGraph graph,
                                                        List<String> schemas,
                                                        DatabaseSnapshot referenceSnapshot,
                                                        DatabaseSnapshot comparisonSnapshot,
                                                        Set<String> allProcNames,
                                                        Set<StoredDatabaseLogic> allProcs) {
        Set<Index> allIndexes = collectIndexes(referenceSnapshot, comparisonSnapshot);

        for (Index index : allIndexes) {
            if (index.getRelation() == null || index.getRelation().getSchema() == null
                    || !schemas.contains(index.getRelation().getSchema().getName())) {
                continue;
            }

            // The schema comes from the indexed relation, because the index itself is qualified by
            // its table's schema here.
            String schemaName = index.getRelation().getSchema().getName();
            String indexFullName = schemaName + "." + index.getName();
            List<Column> columns = index.getColumns();
            if (columns == null) {
                continue;
            }

            for (Column column : columns) {
                // Only inspect computed columns that contain expressions
                if (!Boolean.TRUE.equals(column.getComputed())) {
                    continue;
                }
                String expression = column.getName();
                if (expression == null || expression.isEmpty()) {
                    continue;
                }

                // Parse function calls from the expression using the same pattern as table defaults
                Matcher matcher = PROC_UNQUALIFIED_CALL_PATTERN.matcher(expression.toLowerCase());
                while (matcher.find()) {
                    String token = matcher.group(1).trim();
                    if (token.isEmpty() || isSqlKeyword(token)) {
                        continue;
                    }
                    if (!allProcNames.contains(token)) {
                        continue;
                    }

                    // Find and mark ALL overloads of this function in this schema
                    String candidateFullName = schemaName + "." + token;
                    boolean foundAny = false;
                    // A full scan of allProcs is used so that every overload sharing the base name
                    // is marked, which ensures each one ranks ahead of indexes.
                    for (StoredDatabaseLogic candidate : allProcs) {
                        if (candidate.getSchema() == null) {
                            continue;
                        }
                        // Schema and name comparisons ignore case here, unlike the procMap lookups
                        // elsewhere.
                        if (schemaName.equalsIgnoreCase(candidate.getSchema().getName())
                                && stripParameters(candidate.getName()).equalsIgnoreCase(token)) {
                            candidate.setAttribute(REFERENCED_BY_INDEX_EXPRESSION_ATTR, true);
                            foundAny = true;
                        }
                    }
                    // No edge is added when no overload matched in this schema.
                    if (foundAny) {
                        // Add dependency edge: function -> index
                        addEdge(graph, candidateFullName, indexFullName);
                    }
                }
            }
        }
    }

    /**
     * Adds dependencies between functions and their parameter types (composite and enum types).
     * When a function uses a composite or enum type as a parameter,
     * the function depends on that type and must be created after it.
     *
     * @param graph The dependency graph
     * @param schemas List of schemas to process
     * @param referenceSnapshot Reference database snapshot
     * @param comparisonSnapshot Comparison database snapshot
     * @param allProcs Collection of stored procedures/functions
     */
    private void addFunctionParameterTypeDependencies(DependencyUtil.DependencyGraph graph,
                                                      List<String> schemas,
                                                      DatabaseSnapshot referenceSnapshot,
                                                      DatabaseSnapshot comparisonSnapshot,
                                                      Set<StoredDatabaseLogic> allProcs) {
        Map<String, String> typeNameToFullName = buildUserTypeLookup(schemas, referenceSnapshot, comparisonSnapshot);
        // If the schemas hold no composite or enum types, no function can depend on one, so the
        // loop is skipped.
        if (typeNameToFullName.isEmpty()) {
            return;
        }

        // For each function, extract parameter types and add dependencies
        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() == null || !schemas.contains(proc.getSchema().getName())) {
                continue;
            }

            addTypeDependenciesForFunction(graph, proc, typeNameToFullName);
        }
    }

    /**
     * Builds a lookup map for composite and enum type names.
     * Maps lowercase type name to full schema-qualified type name.
     *
     * @param schemas List of schemas to process
     * @param referenceSnapshot Reference database snapshot
     * @param comparisonSnapshot Comparison database snapshot
     * @return Map of lowercase type name to full type name
     */
    private Map<String, String> buildUserTypeLookup(List<String> schemas,
                                                         DatabaseSnapshot referenceSnapshot,
                                                         DatabaseSnapshot comparisonSnapshot) {
        Map<String, String> typeNameToFullName = new HashMap<>();

        // Composite types
        Set<CompositeType> compositeTypes =
                collectCompositeTypes(referenceSnapshot, comparisonSnapshot);
        for (CompositeType type : compositeTypes) {
            if (type.getSchema() != null && schemas.contains(type.getSchema().getName())) {
                String fullName = type.getSchema().getName() + "." + type.getName();
                // The map is keyed by bare lowercase name. When two schemas define the same type
                // name, the later entry wins, and an enum overwrites a composite type with the
                // same name.
                typeNameToFullName.put(type.getName().toLowerCase(), fullName);
            }
        }

        // Enum types
        Set<EnumType> enumTypes =
                collectEnumTypes(referenceSnapshot, comparisonSnapshot);
        for (EnumType type : enumTypes) {
            if (type.getSchema() != null && schemas.contains(type.getSchema().getName())) {
                String fullName = type.getSchema().getName() + "." + type.getName();
                typeNameToFullName.put(type.getName().toLowerCase(), fullName);
            }
        }

        return typeNameToFullName;
    }

    /**
     * Adds type dependencies for a single function by inspecting its signature.
     *
     * @param graph The dependency graph
     * @param proc The stored procedure/function to process
     * @param typeNameToFullName Lookup map of type names to full names
     */
    private void addTypeDependenciesForFunction(DependencyUtil.DependencyGraph graph,
                                                StoredDatabaseLogic proc,
                                                Map<String, String> typeNameToFullName) {
        String procName = proc.getName();

        // Extract parameter list from procedure name (which contains full signature)
        int parenStart = procName.indexOf('(');
        int parenEnd = procName.lastIndexOf(')');
        // Names with no parentheses, or with unbalanced ones, add no type edges.
        if (parenStart < 0 || parenEnd <= parenStart) {
            return;
        }

        String paramList = procName.substring(parenStart + 1, parenEnd);
        if (paramList.trim().isEmpty()) {
            return;
        }

        // The stripped name matches the form used for call edges and level calculation.
        String procFullName = proc.getSchema().getName() + "." + stripParameters(procName);
        Set<String> addedTypes = new HashSet<>();

        // Parse each parameter to extract its type name
        String[] params = paramList.split(",");
        for (String param : params) {
            param = param.trim();

            // Extract the type name from the parameter declaration
            String baseTypeName = extractBaseTypeName(param);
            if (baseTypeName == null) {
                continue;
            }

            String typeFullName = typeNameToFullName.get(baseTypeName.toLowerCase());
            // A type used by several parameters adds one edge only.
            if (typeFullName != null && !addedTypes.contains(typeFullName)) {
                // Add dependency: type -> procedure/function (procedure depends on the type)
                addEdge(graph, typeFullName, procFullName);
                addedTypes.add(typeFullName);
            }
        }

    }

    /**
     * Extracts the base type name from a function parameter declaration.
     * Handles parameter modes (IN/OUT/INOUT/VARIADIC), names, and array notation.
     *
     * @param paramDeclaration The parameter declaration (e.g., "IN input_type" or "addr")
     * @return The base type name without array brackets, or null if not found
     */
    private String extractBaseTypeName(String paramDeclaration) {
        if (paramDeclaration.isEmpty()) {
            return null;
        }

        String typeName = extractParameterTypeName(paramDeclaration);
        if (typeName == null) {
            return null;
        }

        // Remove trailing array notation if present
        String baseTypeName = typeName.replaceAll("\\[\\]$", "").trim();

        // Handle schema-qualified types (e.g., myschema.typename)
        if (baseTypeName.contains(".")) {
            // The schema qualifier is dropped because the lookup map is keyed by bare type name.
            // For example, "s.addr" yields "addr".
            baseTypeName = baseTypeName.substring(baseTypeName.lastIndexOf('.') + 1);
        }

        return baseTypeName.isEmpty() ? null : baseTypeName;
    }

    /**
     * Extracts the type name from a parameter declaration string.
     * Handles IN/OUT/INOUT/VARIADIC modes and unnamed parameters.
     *
     * @param paramDeclaration The parameter declaration (e.g., "IN input_type" or "addr")
     * @return The type name, or null if parsing fails
     */
    private String extractParameterTypeName(String paramDeclaration) {
        String[] parts = paramDeclaration.split("\\s+");
        if (parts.length == 0) {
            return null;
        }

        int startIndex = 0;
        // Skip parameter mode keyword if present (only when there are multiple tokens)
        if (parts.length > 1) {
            // Mode words are matched in any case, but only when another token follows them, so a
            // lone type named "in" is kept as a type.
            String first = parts[0].toUpperCase();
            if ("IN".equals(first) || "OUT".equals(first) || "INOUT".equals(first) || "VARIADIC".equals(first)) {
                startIndex = 1;
            }
        }

        int remaining = parts.length - startIndex;
        if (remaining <= 0) {
            return null;
        }
        // A single remaining token is treated as an unnamed parameter's type.
        if (remaining == 1) {
            // Single token after removing the mode: it is taken as the type name
            // Examples: "addr", "customers", "employee_type"
            return parts[startIndex];
        }
        // Multiple tokens: first is parameter name, rest is type (e.g., "addr integer", "p1 typex")
        return String.join(" ", Arrays.copyOfRange(parts, startIndex + 1, parts.length));
    }

    /**
     * Collects all indexes from reference and comparison snapshots.
     */
    private Set<Index> collectIndexes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<Index> allIndexes = new HashSet<>();
        if (referenceSnapshot != null) {
            allIndexes.addAll(referenceSnapshot.get(Index.class));
        }
        if (comparisonSnapshot != null) {
            allIndexes.addAll(comparisonSnapshot.get(Index.class));
        }
        return allIndexes;
    }

    /**
     * Collects all tables from reference and comparison snapshots.
     */
    private Set<Table> collectTables(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<Table> allTables = new HashSet<>();
        if (referenceSnapshot != null) {
            allTables.addAll(referenceSnapshot.get(Table.class));
        }
        if (comparisonSnapshot != null) {
            allTables.addAll(comparisonSnapshot.get(Table.class));
        }
        return allTables;
    }

    /**
     * Collects all composite types from reference and comparison snapshots.
     */
    private Set<CompositeType> collectCompositeTypes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<CompositeType> allTypes = new HashSet<>();
        if (referenceSnapshot != null) {
            allTypes.addAll(referenceSnapshot.get(CompositeType.class));
        }
        if (comparisonSnapshot != null) {
            allTypes.addAll(comparisonSnapshot.get(CompositeType.class));
        }
        return allTypes;
    }

    /**
     * Collects all enum types from reference and comparison snapshots.
     */
    private Set<EnumType> collectEnumTypes(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<EnumType> allTypes = new HashSet<>();
        if (referenceSnapshot != null) {
            allTypes.addAll(referenceSnapshot.get(EnumType.class));
        }
        if (comparisonSnapshot != null) {
            allTypes.addAll(comparisonSnapshot.get(EnumType.class));
        }
        return allTypes;
    }

    /**
     * Calculates dependency levels for stored procedures using depth-first search.
     */
    private void calculateStoredProcDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas, DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<StoredDatabaseLogic> allProcs = collectStoredProcedures(referenceSnapshot, comparisonSnapshot);

        // Build set of all known stored procedure names using consistent naming format
        Set<String> knownProcNames = new HashSet<>();
        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                knownProcNames.add(proc.getSchema().getName() + "." + stripParameters(proc.getName()));
            }
        }

        // Calculate dependency levels using consistent naming format
        for (StoredDatabaseLogic proc : allProcs) {
            if (proc.getSchema() != null && schemas.contains(proc.getSchema().getName())) {
                String procFullName = proc.getSchema().getName() + "." + stripParameters(proc.getName());
                // Each object starts with a fresh visited set, so levels are computed
                // independently per object.
                int level = calculateMaxDependencyDepth(graph, procFullName, new HashSet<>(), knownProcNames);
                proc.setAttribute("storedProcedureDependencyLevel", level);
            }
        }
    }

    /**
     * Calculates dependency levels for views using depth-first search.
     */
    private void calculateViewDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas, DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<View> allViews = collectViews(referenceSnapshot, comparisonSnapshot);

        // Build set of all known view names using consistent naming format
        Set<String> knownViewNames = new HashSet<>();
        for (View view : allViews) {
            if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                knownViewNames.add(view.getSchema().getName() + "." + view.getName());
            }
        }

        // Calculate dependency levels using consistent naming format
        for (View view : allViews) {
            if (view.getSchema() != null && schemas.contains(view.getSchema().getName())) {
                String viewFullName = view.getSchema().getName() + "." + view.getName();
                int level = calculateMaxDependencyDepth(graph, viewFullName, new HashSet<>(), knownViewNames);
                view.setAttribute("viewDependencyLevel", level);
            }
        }
    }

    private void addEdge(DependencyUtil.DependencyGraph graph, String dependency, String dependent) {
        graph.add(dependency, dependent);
        dependenciesByObject.computeIfAbsent(dependent, key -> new ArrayList<>()).add(dependency);
    }

    /**
     * Depth-first search to calculate the maximum dependency depth for an object.
     * A dependency level of 0 means the object has no dependencies to other objects of the same type.
     * Higher levels indicate more complex dependency chains.
     *
     * @param graph The dependency graph containing all object relationships
     * @param objectName The full name of the object to calculate depth for
     * @param visited Set of objects currently being visited in this path (for cycle detection)
     * @param knownSameTypeNames Set of objects that should be included in depth calculation
     * @return The maximum dependency depth for this object
     */
    private int calculateMaxDependencyDepth(DependencyUtil.DependencyGraph graph, String objectName, Set<String> visited, Set<String> knownSameTypeNames) {
        // Avoid infinite recursion for cycles
        if (visited.contains(objectName) || !dependenciesByObject.containsKey(objectName)) {
            return 0;
        }

        visited.add(objectName);
        List<String> dependencies = dependenciesByObject.get(objectName);
        int maxDepth = 0;

        for (String dependency : dependencies) {
            // Only consider dependencies within the same object type
            if (knownSameTypeNames.contains(dependency)) {
                // Create a copy of visited set for this branch to avoid cross-contamination
                Set<String> branchVisited = new HashSet<>(visited);
                // Each hop adds 1. For example, with A to B and B to C all known, A gets 2, B gets
                // 1 and C gets 0.
                int depth = 1 + calculateMaxDependencyDepth(graph, dependency, branchVisited, knownSameTypeNames);
                maxDepth = Math.max(maxDepth, depth);
            }
        }

        return maxDepth;
    }

    /**
     * Collects all views from reference and comparison snapshots.
     */
    private Set<View> collectViews(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        Set<View> allViews = new HashSet<>();

        if (referenceSnapshot != null) {
            allViews.addAll(referenceSnapshot.get(View.class));
        }

        if (comparisonSnapshot != null) {
            allViews.addAll(comparisonSnapshot.get(View.class));
        }

        return allViews;
    }

    /**
     * Collects all stored procedures from reference and comparison snapshots.
     */
    private Set<StoredDatabaseLogic> collectStoredProcedures(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        // Objects from both snapshots are merged. Set semantics drop an object only when equals
        // treats the two as the same.
        Set<StoredDatabaseLogic> allProcs = new HashSet<>();

        // Get stored procedures from reference snapshot
        allProcs.addAll(getStoredProceduresFromSnapshot(referenceSnapshot));

        // Get stored procedures from comparison snapshot
        allProcs.addAll(getStoredProceduresFromSnapshot(comparisonSnapshot));

        return allProcs;
    }

    /**
     * Extracts stored procedures from a database snapshot.
     */
    private Set<StoredDatabaseLogic> getStoredProceduresFromSnapshot(DatabaseSnapshot snapshot) {
        Set<StoredDatabaseLogic> storedProcedures = new HashSet<>();

        if (snapshot == null) {
            return storedProcedures;
        }

        try {
            // Procedures are read from the snapshot's serialized "objects" field, grouped by
            // class. A failure only logs a warning and returns whatever was collected so far.
            Object objects = snapshot.getSerializableFieldValue("objects");
            if (objects instanceof DatabaseObjectCollection) {
                DatabaseObjectCollection objectCollection = (DatabaseObjectCollection) objects;
                Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap = objectCollection.toMap();

                for (Map.Entry<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> entry : objectMap.entrySet()) {
                    String className = entry.getKey().getSimpleName();

                    // Collect stored procedures: Function, Procedure, StoredProcedure
                    if ("Function".equals(className) || "Procedure".equals(className) || "StoredProcedure".equals(className)) {
                        for (DatabaseObject obj : entry.getValue()) {
                            if (obj instanceof StoredDatabaseLogic) {
                                storedProcedures.add((StoredDatabaseLogic) obj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Error extracting stored procedures from snapshot: " + e.getMessage(), e);
        }

        return storedProcedures;
    }

    /**
     * Helper method to check if a string is a SQL keyword
     */
    private static boolean isSqlKeyword(String token) {
        // Tokens are lowercased before the lookup because the keyword set holds only lowercase
        // words.
        return SQL_KEYWORDS.contains(token.toLowerCase());
    }

    private String stripParameters(String name) {
        // Strip parameters from the name for proper lookup for Procedures & Functions
        //  IF procedure_name(args) - strip the (args) portion
        int parenIndex = name.indexOf('(');
        // The check uses "> 0", so a name that starts with "(" is returned unchanged. For example,
        // "f(int)" becomes "f".
        return parenIndex > 0 ? name.substring(0, parenIndex) : name;
    }
}
