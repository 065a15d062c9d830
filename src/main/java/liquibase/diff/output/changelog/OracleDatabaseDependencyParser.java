/*
 * Works out creation order for Oracle diff output from the data dictionary. Three catalog passes
 * read dependency rows, turn each owner/name pair into an "OWNER.NAME" key and add an edge from
 * referenced object to dependent object in the caller's graph. The system-catalog pass also scans
 * column defaults for sequence NEXTVAL references and collects the function names used by virtual
 * columns. Those names stay in an instance field that getTypeRank reads later, so that pass must
 * run before ranking for them to count. Each query tries a DBA_ view first and, on ORA-00942,
 * turns off an instance flag and retries once with the ALL_ view.
 */
package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.config.DependencyParserConfiguration;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import liquibase.util.StringUtil;

/**
 * Instances hold mutable state: the collected function names, which are only ever added to, and
 * three DBA-or-ALL flags, which are only ever switched off. Both carry over to every later call on
 * the same object.
 */
public class OracleDatabaseDependencyParser implements DatabaseDependencyParser {

    // Set of function names that are referenced by virtual columns in tables
    private final Set<String> functionsReferencedByTables = new HashSet<>();

    @Override
    public boolean supports(Database database) {
        // Without a valid Pro license this returns false for every database, Oracle included.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false;
        }
        return database instanceof OracleDatabase;
    }

    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // The three add*Dependencies passes follow the same steps and differ only in the query
        // they run and in the extra steps of the system-catalog pass.
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for view dependencies");

        try {
            // The database comes from the "referenceSnapshot" scope entry, not from a parameter.
            // If there is no snapshot, the pass logs a warning and returns with the graph
            // unchanged.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle view dependency detection");
                return;
            }
            Database database = snapshot.getDatabase();

            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for view dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            // The "jdbc" executor runs the raw dictionary SQL against the reference database.
            Executor executor = executorService.getExecutor("jdbc", database);

            // Only rows whose dependent is a VIEW and whose referenced object is a view, function
            // or procedure come back here.
            List<Map<String, ?>> dependencies = queryForOracleViewDependencies(executor, schemas);

            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                // A row whose name column is null on either side is skipped. A null owner still
                // gives an edge keyed by the bare name.
                if (dependentName != null && referencedName != null) {
                    // Referenced comes first. For example, APP.V_ORDERS referencing APP.CALC_FN
                    // adds APP.CALC_FN -> APP.V_ORDERS, so the function is ordered before the
                    // view.
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle view dependency: %s -> %s",
                            referencedName, dependentName));
                }
            }
        } catch (Exception e) {
            // Any exception, including one from graph.add, ends the pass here, so edges added
            // before the failure stay in the graph.
            handleDependencyFailure("view-dependency", e);
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for stored procedure dependencies");

        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle stored procedure dependency detection");
                return;
            }
            Database database = snapshot.getDatabase();

            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for stored procedure dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            // Selects function and procedure dependents only. Other stored-logic types such as
            // packages are not in the TYPE filter.
            List<Map<String, ?>> dependencies = queryForOracleFunctionDependencies(executor, schemas);

            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentName != null && referencedName != null) {
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle function dependency: %s -> %s",
                            referencedName, dependentName));
                }
            }
        } catch (Exception e) {
            handleDependencyFailure("stored-procedure-dependency", e);
        }
    }

    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass()).fine("Querying Oracle system catalogs for dependencies");

        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass()).warning("No reference snapshot available for Oracle dependency detection");
                return;
            }
            Database database = snapshot.getDatabase();

            if (!(database instanceof OracleDatabase)) {
                Scope.getCurrentScope().getLog(getClass()).warning("Database is not Oracle for dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            // This query has no TYPE filter, so it brings back every kind of dependency the
            // dictionary view lists for the given owners.
            List<Map<String, ?>> dependencies = queryForOracleDependencies(executor, schemas);

            for (Map<String, ?> row : dependencies) {
                String dependentName = buildObjectName(row, "OWNER", "NAME");
                String referencedName = buildObjectName(row, "REFERENCED_OWNER", "REFERENCED_NAME");

                if (dependentName != null && referencedName != null) {
                    graph.add(referencedName, dependentName);
                    Scope.getCurrentScope().getLog(getClass()).fine(String.format("Added Oracle dependency: %s -> %s",
                            referencedName, dependentName));
                }
            }

            // Column defaults that reference sequences, and functions used by virtual columns
            addTableDefaultSequenceDependencies(graph, schemas, executor);
            // addTableDefaultSequenceDependencies handles its own errors, so this step still runs
            // when it fails. A failure here that handleDependencyFailure turns into an exception
            // is caught again below, which logs a second warning and wraps it once more.
            populateFunctionsReferencedByTables(executor, schemas);
        } catch (Exception e) {
            handleDependencyFailure("system-catalog-dependency", e);
        }
    }

    /**
     * Shared by the catalog passes. The warning goes to both the user and the log, and it
     * only throws when the fail-on-incomplete setting is exactly TRUE; null or false lets the
     * changelog be generated with possibly wrong ordering.
     */
    private void handleDependencyFailure(String stage, Exception e) {
        // The message text comes from e.getMessage(). An exception without a message shows as
        // "null" in the warning.
        String message = "Oracle " + stage + " analysis is incomplete: " + e.getMessage() +
                ". The generated changelog may have incorrect object ordering. " +
                "Set --diff-fail-on-incomplete-dependencies=true to make this fatal.";
        // The UI message lets users see the problem even when fine-level logging is off.
        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
        Scope.getCurrentScope().getLog(getClass()).warning(message);
        // Boolean.TRUE.equals treats an unset value the same as false, so only an explicit true
        // makes the failure fatal.
        if (Boolean.TRUE.equals(DependencyParserConfiguration.FAIL_ON_INCOMPLETE_DEPENDENCIES.getCurrentValue())) {
            throw new UnexpectedLiquibaseException(message, e);
        }
    }

    /**
     * Queries DBA_TAB_COLUMNS (or ALL_TAB_COLUMNS) for table column DEFAULT expressions and adds dependency edges for
     * column defaults that reference sequences via "SCHEMA"."SEQUENCENAME".NEXTVAL or "SEQUENCENAME".NEXTVAL patterns.
     *
     * @param graph   DependencyGraph to add dependencies to
     * @param schemas List of schemas to filter by
     */
    private void addTableDefaultSequenceDependencies(DependencyUtil.DependencyGraph graph,
            List<String> schemas,
            Executor executor) {
        // Unlike the other steps, failures here are only logged and never go through
        // handleDependencyFailure, so the fail-on-incomplete setting has no effect on them.
        Scope.getCurrentScope().getLog(getClass()).fine("Querying ALL_TAB_COLUMNS for table DEFAULT sequence dependencies");

        // Pattern to match "ownerName"."sequenceName".NEXTVAL
        Pattern fullyQualifiedPattern = Pattern.compile("\"([^\"]+)\"\\.\"([^\"]+)\"\\.\"?NEXTVAL\"?", Pattern.CASE_INSENSITIVE);
        // The qualified pattern is tried first because this simpler one would also match the tail
        // of a qualified reference. Both patterns need the sequence name in double quotes, so an
        // unquoted ORDER_SEQ.NEXTVAL gives no edge. Quotes around NEXTVAL are optional and
        // matching ignores case.
        Pattern simplePattern = Pattern.compile("\"([^\"]+)\"\\.\"?NEXTVAL\"?", Pattern.CASE_INSENSITIVE);

        try {
            List<Map<String, ?>> defaultColumns = queryForTableDefaultSequences(executor, schemas);

            for (Map<String, ?> row : defaultColumns) {
                String tableOwner = (String) row.get("OWNER");
                String tableName = (String) row.get("TABLE_NAME");
                Object dataDefaultObj = row.get("DATA_DEFAULT");

                // Rows missing the owner, the table name or the default are skipped. The default
                // goes through toString because the driver may return it as something other than a
                // String.
                if (tableOwner != null && tableName != null && dataDefaultObj != null) {
                    String dataDefault = dataDefaultObj.toString().trim();

                    String sequenceOwner = null;
                    String sequenceName = null;

                    // Try to extract sequence reference from DATA_DEFAULT
                    Matcher fullyQualifiedMatcher = fullyQualifiedPattern.matcher(dataDefault);
                    // find() uses only the first match, so a default that names two sequences adds
                    // one edge. Example: "APP"."ORDER_SEQ"."NEXTVAL" gives owner APP and name
                    // ORDER_SEQ.
                    if (fullyQualifiedMatcher.find()) {
                        // Pattern found with explicit sequence owner: "OWNER"."SEQNAME".NEXTVAL
                        sequenceOwner = fullyQualifiedMatcher.group(1);
                        sequenceName = fullyQualifiedMatcher.group(2);
                    } else {
                        Matcher simpleMatcher = simplePattern.matcher(dataDefault);
                        // Example: "ORDER_SEQ".nextval on a table owned by APP resolves to
                        // APP.ORDER_SEQ.
                        if (simpleMatcher.find()) {
                            // Pattern found with implicit table owner: "SEQNAME".NEXTVAL
                            sequenceName = simpleMatcher.group(1);
                            sequenceOwner = tableOwner;
                        }
                    }

                    if (sequenceName != null) {
                        // The keys use the same trimmed OWNER.NAME form as buildObjectName, so
                        // these edges attach to the same nodes as the catalog edges.
                        String tableFullName = tableOwner.trim() + "." + tableName.trim();
                        String seqOwner = (sequenceOwner != null) ? sequenceOwner.trim() : tableOwner.trim();
                        String sequenceFullName = seqOwner + "." + sequenceName.trim();

                        // Add dependency: sequence must be created before table
                        graph.add(sequenceFullName, tableFullName);
                        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                                "Added table DEFAULT sequence dependency: %s -> %s", sequenceFullName, tableFullName));
                    }
                }
            }
        } catch (Exception e) {
            // The error is swallowed after logging, so the caller goes on to collect
            // virtual-column functions.
            Scope.getCurrentScope().getLog(getClass()).warning("Error querying table DEFAULT sequence dependencies: " + e.getMessage());
        }
    }

    /**
     * Queries DBA_TAB_COLS (or ALL_TAB_COLS) for virtual column DATA_DEFAULT expressions and records all function
     * references, so that getTypeRank can rank those functions ahead of tables.
     */
    private void populateFunctionsReferencedByTables(Executor executor, List<String> schemas) {
        try {
            List<Map<String, ?>> rows = queryForVirtualColumns(executor, schemas);

            for (Map<String, ?> row : rows) {
                Object dataDefaultObj = row.get("DATA_DEFAULT");
                // The query already filters out null defaults; this check only covers a driver
                // returning a null value anyway.
                if (dataDefaultObj == null) {
                    continue;
                }

                String dataDefault = dataDefaultObj.toString().trim();
                // The call returns nothing. Its effect is to add each name it finds to
                // functionsReferencedByTables.
                extractFunctionNamesFromExpression(dataDefault);
            }
        } catch (Exception e) {
            handleDependencyFailure("virtual-column-function", e);
        }
    }

    /**
     * Extracts all function names referenced in an expression and adds them to functionsReferencedByTables.
     */
    void extractFunctionNamesFromExpression(String expression) {
        // Names are stored exactly as extractFunctionReferences returns them. The lookup in
        // isFunctionReferencedByTable upper-cases only the candidate, so only upper-case entries
        // can ever match.
        for (String name : extractFunctionReferences(expression)) {
            functionsReferencedByTables.add(name);
            Scope.getCurrentScope().getLog(getClass()).fine("Function referenced by virtual column: " + name);
        }
    }

    /**
     * Extracts function references from an Oracle expression, filtering out names starting with SYS_
     * and Oracle recycle bin names starting with BIN$.
     */
    @Override
    public Set<String> extractFunctionReferences(String expression) {
        // This takes the interface's default extraction and then drops Oracle system and
        // recycle-bin names from its result.
        Set<String> raw = DatabaseDependencyParser.super.extractFunctionReferences(expression);
        // An empty result is returned as the same instance, without building a copy.
        if (raw.isEmpty()) {
            return raw;
        }
        Set<String> filtered = new LinkedHashSet<>();
        for (String name : raw) {
            // The prefix checks are case-sensitive and the original order is kept. Example:
            // {"SYS_GUID", "CALC_TAX", "BIN$X1"} becomes {"CALC_TAX"}, while a lower-case
            // "sys_guid" would be kept.
            if (!name.startsWith("SYS_") && !name.startsWith("BIN$")) {
                filtered.add(name);
            }
        }
        return filtered;
    }

    /**
     * Once a query on DBA_TAB_COLS fails with ORA-00942, this stays false and every later call on
     * this instance goes straight to ALL_TAB_COLS.
     */
    private boolean tryDbaTabCols = true;

    /**
     * Queries for virtual columns (DATA_DEFAULT from DBA_TAB_COLS/ALL_TAB_COLS) in the specified schemas.
     */
    private List<Map<String, ?>> queryForVirtualColumns(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            String viewName = tryDbaTabCols ? "DBA_TAB_COLS" : "ALL_TAB_COLS";
            // Schema names are joined with OR and their single quotes are doubled. Example:
            // ["APP", "O'NEIL"] becomes OWNER='APP' OR OWNER='O''NEIL'.
            String ownerFilter = StringUtil.join(schemas, " OR ",
                    (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + String.valueOf(obj).replace("'", "''") + "'");
            String sql = "SELECT OWNER, TABLE_NAME, COLUMN_NAME, DATA_DEFAULT FROM " + viewName
                    + " WHERE VIRTUAL_COLUMN = 'YES' AND DATA_DEFAULT IS NOT NULL AND (" + ownerFilter + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            // ORA-00942 means the table or view does not exist. The flag is cleared before the
            // recursive call, so there is at most one retry. Other errors, or a failure against
            // the ALL_ view, are rethrown unchanged.
            if (message.contains("ORA-00942") && tryDbaTabCols) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLS for virtual columns. Switching to ALL_TAB_COLS");
                tryDbaTabCols = false;
                return queryForVirtualColumns(executor, schemas);
            }
            throw dbe;
        }
    }

    private boolean isFunctionReferencedByTable(StoredDatabaseLogic storedLogic) {
        // Until populateFunctionsReferencedByTables has run, this is always false and every
        // stored-logic object ranks at 45.
        if (functionsReferencedByTables.isEmpty()) {
            return false;
        }
        String name = storedLogic.getName();
        if (name == null) {
            return false;
        }
        // Only the bare name is compared, with no owner, so a same-named function in any schema is
        // treated as referenced.
        return functionsReferencedByTables.contains(name.toUpperCase());
    }

    private boolean tryDbaTabColumns = true;

    /**
     * Uses the same DBA-then-ALL fallback as queryForVirtualColumns, with its own flag. The owner
     * filter on lower-case column names quotes values the same way.
     */
    private List<Map<String, ?>> queryForTableDefaultSequences(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            String viewName = tryDbaTabColumns ? "DBA_TAB_COLUMNS" : "ALL_TAB_COLUMNS";
            String sql = "SELECT owner, table_name, column_name, data_default FROM " + viewName + " WHERE data_default IS NOT NULL AND (" +
                    StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "owner='" + String.valueOf(obj).replace("'", "''") + "'") + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaTabColumns) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_TAB_COLUMNS. Switching to ALL_TAB_COLUMNS");
                tryDbaTabColumns = false;
                return queryForTableDefaultSequences(executor, schemas);
            }
            throw dbe;
        }
    }

    private boolean tryDbaDependencies = true;

    private List<Map<String, ?>> queryForOracleDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            String viewName = tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES";
            // SYS references, recycle-bin objects (names starting BIN$) and self-references are
            // excluded, so the graph never gets a self-edge from this row set.
            String sql = "select OWNER, NAME, REFERENCED_OWNER, REFERENCED_NAME from " + viewName +
                    " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME) AND (" +
                    StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + String.valueOf(obj).replace("'", "''") + "'") + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES table. Switching to ALL_DEPENDENCIES");
                tryDbaDependencies = false;
                return queryForOracleDependencies(executor, schemas);
            }
            // Unlike the column queries, the failure is wrapped in a new DatabaseException instead
            // of being rethrown as is.
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Queries for Oracle view dependencies
     */
    private List<Map<String, ?>> queryForOracleViewDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            // All three dependency queries share tryDbaDependencies, so a fallback in any one of
            // them sends the later ones straight to ALL_DEPENDENCIES.
            String viewName = tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES";
            String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from " + viewName +
                    " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME)" +
                    " AND TYPE = 'VIEW'" +
                    " AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE')" +
                    " AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + String.valueOf(obj).replace("'", "''") + "'") + ")";
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for view dependencies. Switching to ALL_DEPENDENCIES");
                tryDbaDependencies = false;
                // The retry goes through this same view-filtered query, not the general one, so
                // the row set stays limited to view dependents.
                return queryForOracleViewDependencies(executor, schemas);
            }
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Queries for Oracle function/procedure dependencies
     */
    private List<Map<String, ?>> queryForOracleFunctionDependencies(Executor executor, List<String> schemas) throws DatabaseException {
        try {
            String viewName = tryDbaDependencies ? "DBA_DEPENDENCIES" : "ALL_DEPENDENCIES";
            String sql = "select OWNER, NAME, TYPE, REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from " + viewName +
                    " where REFERENCED_OWNER != 'SYS' AND NOT(NAME LIKE 'BIN$%') AND NOT(OWNER = REFERENCED_OWNER AND NAME = REFERENCED_NAME)" +
                    " AND TYPE IN ('FUNCTION', 'PROCEDURE')" +
                    " AND REFERENCED_TYPE IN ('VIEW', 'FUNCTION', 'PROCEDURE')" +
                    " AND (" + StringUtil.join(schemas, " OR ", (StringUtil.StringUtilFormatter<String>) obj -> "OWNER='" + String.valueOf(obj).replace("'", "''") + "'") + ")";
            // The columns match the view query, so the calling loop reads OWNER, NAME and the
            // REFERENCED_ pair the same way.
            return executor.queryForList(new RawParameterizedSqlStatement(sql));
        } catch (DatabaseException dbe) {
            String message = dbe.getMessage();
            if (message.contains("ORA-00942") && tryDbaDependencies) {
                Scope.getCurrentScope().getLog(getClass()).warning("Unable to query DBA_DEPENDENCIES for function dependencies. Switching to ALL_DEPENDENCIES");
                tryDbaDependencies = false;
                return queryForOracleFunctionDependencies(executor, schemas);
            }
            throw new DatabaseException(dbe);
        }
    }

    /**
     * Build a fully qualified object name from a database row, or just the name if the owner is missing
     */
    private String buildObjectName(Map<String, ?> row, String ownerColumn, String nameColumn) {
        // A missing owner gives a bare name such as "ORDERS" instead of "APP.ORDERS". Null is
        // returned only when the name column is missing.
        String owner = (String) row.get(ownerColumn);
        String name = (String) row.get(nameColumn);

        if (owner != null && name != null) {
            return owner.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }
        return null;
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        // Oracle implementation uses type ranking system instead of numeric levels
        Scope.getCurrentScope().getLog(getClass()).fine("Oracle dependency levels calculated via type ranking system");
    }

    @Override
    public int getTypeRank(DatabaseObject obj) {
        // Lower numbers are created earlier, and a null object goes last at 99.
        if (obj == null) {
            return 99;
        }

        // Sequences come first so that table defaults using NEXTVAL can find them. Trigger is
        // tested before the general StoredDatabaseLogic branch, so triggers get 90 either way.
        if (obj instanceof Sequence) {
            return 20;
        } else if (obj instanceof Table) {
            return 30;
        } else if (obj instanceof PrimaryKey) {
            return 33;
        } else if (obj instanceof UniqueConstraint) {
            return 34;
        } else if (obj instanceof Index) {
            return 35;
        } else if (obj instanceof ForeignKey) {
            return 40;
        } else if (obj instanceof Trigger) {
            return 90;
        } else if (obj instanceof StoredDatabaseLogic) {
            StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) obj;
            if (isFunctionReferencedByTable(storedLogic)) {
                // A rank of 25 places functions used by virtual columns after sequences (20) but
                // before tables (30), which need them when they are created.
                return 25;
            }
            return 45;
        } else if (obj instanceof View) {
            return 80;
        } else if (obj instanceof Synonym) {
            return 85;
        } else {
            // Default rank for other Oracle-specific objects
            return 50;
        }
    }
}
