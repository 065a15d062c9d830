package liquibase.diff.output.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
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
 * Microsoft SQL Server-specific database dependency parser that queries SQL Server system catalogs.
 *
 * <p>This parser adds SQL Server-specific:</p>
 * <ul>
 * <li>Type ranking for SQL Server object types</li>
 * <li>System catalog queries for precise SQL Server dependency detection</li>
 * </ul>
 *
 * <h2>Dependencies Detected via System Catalogs:</h2>
 * <ul>
 * <li><strong>Table foreign key dependencies</strong>: FK definitions via sys.foreign_keys</li>
 * <li><strong>Default constraint dependencies</strong>: Parent table dependencies</li>
 * <li><strong>Check constraint dependencies</strong>: Parent table dependencies</li>
 * <li><strong>View dependencies</strong>: Underlying table/view dependencies via sys.sql_expression_dependencies</li>
 * <li><strong>Procedure/function dependencies</strong>: Referenced table/view dependencies</li>
 * <li><strong>Trigger dependencies</strong>: Parent table dependencies</li>
 * </ul>
 */
public class MssqlDatabaseDependencyParser implements DatabaseDependencyParser {

    /**
     * Holds upper-cased, trimmed function names without schema, so a function with the same name
     * in two schemas is treated the same. Entries are only ever added, so the set keeps growing
     * across calls on the same instance.
     */
    private final Set<String> functionsReferencedByTables = new HashSet<>();

    @Override
    public boolean supports(Database database) {
        // Without a valid Pro license this parser is never chosen, even for SQL Server.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return false; 
        }
        return (database instanceof MSSQLDatabase);
    }
    
    @Override
    public int getTypeRank(DatabaseObject obj) {
        // A null object sorts after every known type.
        if (obj == null)
            return 99;

        // Sequences (no dependencies, can be created first)
        if (obj instanceof Sequence) {
            return 20;
        }
        
        // Tables (foundation objects)
        if (obj instanceof Table) {
            return 30;
        }
        
        // Primary Keys
        if (obj instanceof PrimaryKey) {
            return 33;
        }
        
        // Unique Constraints
        if (obj instanceof UniqueConstraint) {
            return 34;
        }
        
        // Indexes
        if (obj instanceof Index) {
            Index index = (Index) obj;
            
            // View indexes should be created after views
            if (index.getRelation() instanceof View) {
                // Clustered unique indexes get rank 82 (after view at 80)
                if (Boolean.TRUE.equals(index.getClustered()) && Boolean.TRUE.equals(index.isUnique())) {
                    return 82;
                }
                // Other view indexes get rank 83
                return 83;
            }
            
            // Table indexes
            return 35;
        }
        
        // Foreign Keys
        if (obj instanceof ForeignKey) {
            return 40;
        }

        // Triggers come after their parent tables and after the
        // functions/procedures they call.
        if (obj instanceof Trigger) {
            // Rank 90 places triggers after tables, functions, procedures and views.
            return 90;
        }
        
        // Stored programmable objects (functions/procedures)
        if (obj instanceof StoredDatabaseLogic) {
            StoredDatabaseLogic storedLogic = (StoredDatabaseLogic) obj;
            
            // Functions referenced by tables (in computed columns, DEFAULT, CHECK) must be created before tables
            if (isFunctionReferencedByTable(storedLogic)) {
                // Functions used by a table's computed columns, DEFAULT or CHECK constraints must
                // exist before the table itself is created.
                return 25; // Rank 25, right after sequences (20) and before tables (30)
            }
            
            // All other functions and procedures
            return 45;
        }
        
        // Views
        if (obj instanceof View) {
            return 80;
        }

        // Synonyms
        if (obj instanceof Synonym) {
            return 85;
        }

        // Types not listed above fall between foreign keys (40) and views (80).
        return 50;
    }

    @Override
    public void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass())
                .fine("Querying SQL Server system catalogs for dependencies");
        
        // With no schemas the IN lists would be empty, so no catalog query is run at all.
        if (schemas == null || schemas.isEmpty()) {
            return;
        }

        try {
            // The database and its connection come from the reference snapshot in the current
            // Scope, not from a parameter. Without a snapshot nothing is added to the graph.
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("No reference snapshot available for SQL Server dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("Database is not SQL Server for dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies = queryForSystemCatalogDependencies(executor, schemas);
            
            addDependencyEdges(graph, dependencies, "dependency");
            
            // This must run before any getTypeRank call that should see the result. getTypeRank
            // reads functionsReferencedByTables, and until this fills it, every function falls
            // back to rank 45 instead of 25.
            populateFunctionsReferencedByTables(executor, schemas);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Error querying SQL Server system catalog dependencies: " + e.getMessage());
        }
    }

    @Override
    public void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass())
                .fine("Querying SQL Server system catalogs for view dependencies");
        
        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("No reference snapshot available for SQL Server view dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("Database is not SQL Server for view dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies = queryForViewDependencies(executor, schemas);
            addDependencyEdges(graph, dependencies, "view dependency");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Error querying SQL Server view dependencies: " + e.getMessage());
        }
    }

    @Override
    public void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass())
                .fine("Querying SQL Server system catalogs for stored procedure dependencies");
        
        try {
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get("referenceSnapshot", DatabaseSnapshot.class);
            if (snapshot == null) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("No reference snapshot available for SQL Server procedure dependency detection");
                return;
            }

            Database database = snapshot.getDatabase();
            if (!(database instanceof MSSQLDatabase)) {
                Scope.getCurrentScope().getLog(getClass())
                        .warning("Database is not SQL Server for procedure dependency detection");
                return;
            }

            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> dependencies = queryForProcedureDependencies(executor, schemas);
            addDependencyEdges(graph, dependencies, "procedure dependency");

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Error querying SQL Server stored procedure dependencies: " + e.getMessage());
        }
    }

    @Override
    public void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas) {
        Scope.getCurrentScope().getLog(getClass())
                .fine("SQL Server dependency levels calculated via type ranking system");
    }

    /**
     * Extracts dependency edges from query results and adds them to the graph.
     */
    private void addDependencyEdges(DependencyUtil.DependencyGraph graph, List<Map<String, ?>> rows, String edgeLabel) {
        for (Map<String, ?> row : rows) {
            String dependentName = buildObjectName(row, "referencing_schema_name", "referencing_name");
            String referencedName = buildObjectName(row, "referenced_schema_name", "referenced_name");
            
            // Rows with a missing name are dropped. Self-references are also dropped, since an
            // edge from an object to itself would form a cycle.
            if (dependentName != null && referencedName != null && !dependentName.equals(referencedName)) {
                // The referenced object is added first, so it is ordered before the object that
                // depends on it.
                graph.add(referencedName, dependentName);
                Scope.getCurrentScope().getLog(getClass())
                        .fine(String.format("Added SQL Server %s: %s -> %s", edgeLabel, referencedName, dependentName));
            }
        }
    }

    /**
     * Checks if a function is referenced by a table (in computed columns, DEFAULT, or CHECK constraints).
     */
    private boolean isFunctionReferencedByTable(StoredDatabaseLogic storedLogic) {
        if (functionsReferencedByTables.isEmpty()) {
            return false;
        }
        String name = storedLogic.getName();
        if (name == null) {
            return false;
        }
        return functionsReferencedByTables.contains(name.toUpperCase());
    }

    /**
     * Queries SQL Server system catalogs to find functions referenced by table columns
     * (in computed columns, DEFAULT constraints, or CHECK constraints).
     */
    private void populateFunctionsReferencedByTables(Executor executor, List<String> schemas) {
        try {
            // Query for functions used in computed columns, DEFAULT, and CHECK constraints
            String schemaPlaceholders = buildSchemaPlaceholders(schemas);
            
            String sql = 
                "SELECT DISTINCT " +
                "    OBJECT_NAME(d.referenced_id) AS function_name " +
                "FROM sys.sql_expression_dependencies d " +
                "JOIN sys.objects referencing_obj ON d.referencing_id = referencing_obj.object_id " +
                "JOIN sys.objects referenced_obj ON d.referenced_id = referenced_obj.object_id " +
                "WHERE referencing_obj.type = 'U' " +  // Referencing objects are tables
                "    AND referenced_obj.type IN ('FN', 'IF', 'TF') " +  // Referenced objects are functions
                "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ") " +
                "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
                "UNION " +
                // Also catch functions in DEFAULT and CHECK constraints
                "SELECT DISTINCT " +
                "    OBJECT_NAME(d.referenced_id) AS function_name " +
                "FROM sys.sql_expression_dependencies d " +
                "JOIN sys.objects referencing_obj ON d.referencing_id = referencing_obj.object_id " +
                "JOIN sys.objects referenced_obj ON d.referenced_id = referenced_obj.object_id " +
                "WHERE referencing_obj.type IN ('D', 'C') " +  // Default or Check constraints
                "    AND referencing_obj.parent_object_id > 0 " +  // Must have parent table
                "    AND referenced_obj.type IN ('FN', 'IF', 'TF') " +  // Referenced objects are functions
                "    AND OBJECT_SCHEMA_NAME(referencing_obj.parent_object_id) IN (" + schemaPlaceholders + ") " +
                "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ")";

            // Both halves of the UNION use two IN lists each, so four copies of the schema list
            // fill the placeholders in order. For example, with schemas [dbo, app] this gives 8
            // parameters: dbo, app, dbo, app, dbo, app, dbo, app.
            List<String> params = repeatSchemas(schemas, 4); // Schemas repeated 4 times (2 x 2 for both queries)
            
            List<Map<String, ?>> rows = executor.queryForList(
                new RawParameterizedSqlStatement(sql, params.toArray())
            );

            for (Map<String, ?> row : rows) {
                String functionName = (String) row.get("function_name");
                if (functionName == null) {
                    // The upper-case label is tried as well, for drivers that return column labels
                    // upper-cased.
                    functionName = (String) row.get("FUNCTION_NAME");
                }
                if (functionName != null) {
                    functionsReferencedByTables.add(functionName.trim().toUpperCase());
                    Scope.getCurrentScope().getLog(getClass())
                            .fine("Function referenced by table (computed column/DEFAULT/CHECK): " + functionName);
                }
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .warning("Error querying functions referenced by tables: " + e.getMessage());
        }
    }

    /**
     * Queries sys.sql_expression_dependencies to discover object dependencies in SQL Server.
     * Also includes child object (trigger, constraint) dependencies and foreign key relationships.
     */
    private List<Map<String, ?>> queryForSystemCatalogDependencies(Executor executor, List<String> schemas) 
            throws DatabaseException {
        
        String schemaPlaceholders = buildSchemaPlaceholders(schemas);
        
        String sql = 
            "SELECT " +
            "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
            "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
            "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
            "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
            "FROM sys.sql_expression_dependencies d " +
            "WHERE OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
            "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ") " +
            "    AND d.referencing_id IS NOT NULL " +
            "    AND d.referenced_id IS NOT NULL " +
            "UNION " +
            // Child objects (triggers, constraints) depend on their parent tables (excluding shipped objects)
            "SELECT " +
            "    OBJECT_SCHEMA_NAME(object_id) AS referencing_schema_name, " +
            "    OBJECT_NAME(object_id) AS referencing_name, " +
            "    OBJECT_NAME(parent_object_id) AS referenced_name, " +
            "    OBJECT_SCHEMA_NAME(parent_object_id) AS referenced_schema_name " +
            "FROM sys.objects " +
            "WHERE parent_object_id > 0 " +
            "    AND is_ms_shipped = 0 " +
            "    AND OBJECT_SCHEMA_NAME(object_id) IN (" + schemaPlaceholders + ") " +
            "UNION " +
            // Foreign keys: capture FK dependencies (referenced table -> referencing table)
            "SELECT " +
            "    OBJECT_SCHEMA_NAME(fk.object_id) AS referencing_schema_name, " +
            "    fk.name AS referencing_name, " +
            "    OBJECT_NAME(fk.referenced_object_id) AS referenced_name, " +
            "    OBJECT_SCHEMA_NAME(fk.referenced_object_id) AS referenced_schema_name " +
            "FROM sys.foreign_keys fk " +
            "WHERE fk.is_ms_shipped = 0 " +
            "    AND OBJECT_SCHEMA_NAME(fk.object_id) IN (" + schemaPlaceholders + ")";

        // The parameter order must follow the placeholder order in the SQL text: two lists in the
        // expression-dependency query, then one in the child-object query, then one in the
        // foreign-key query. If a query gains or loses an IN list, the count passed here has to
        // change with it.
        List<String> params = repeatSchemas(schemas, 4); // Schemas repeated 4 times (2 for the first query, 1 each for the second and third)
        
        return executor.queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));
    }

    /**
     * Queries sys.sql_expression_dependencies for view dependencies.
     */
    private List<Map<String, ?>> queryForViewDependencies(Executor executor, List<String> schemas) 
            throws DatabaseException {
        
        String schemaPlaceholders = buildSchemaPlaceholders(schemas);
        
        String sql = 
            "SELECT " +
            "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
            "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
            "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
            "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
            "FROM sys.sql_expression_dependencies d " +
            "JOIN sys.objects o ON d.referencing_id = o.object_id " +
            "WHERE o.type = 'V' " +
            "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
            "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ")";

        List<String> params = repeatSchemas(schemas, 2);
        
        return executor.queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));
    }

    /**
     * Queries sys.sql_expression_dependencies for stored procedure and function dependencies.
     */
    private List<Map<String, ?>> queryForProcedureDependencies(Executor executor, List<String> schemas) 
            throws DatabaseException {
        
        String schemaPlaceholders = buildSchemaPlaceholders(schemas);
        
        String sql = 
            "SELECT " +
            "    OBJECT_SCHEMA_NAME(d.referencing_id) AS referencing_schema_name, " +
            "    OBJECT_NAME(d.referencing_id) AS referencing_name, " +
            "    OBJECT_NAME(d.referenced_id) AS referenced_name, " +
            "    OBJECT_SCHEMA_NAME(d.referenced_id) AS referenced_schema_name " +
            "FROM sys.sql_expression_dependencies d " +
            "JOIN sys.objects o ON d.referencing_id = o.object_id " +
            "WHERE o.type IN ('P', 'FN', 'IF', 'TF') " +
            "    AND OBJECT_SCHEMA_NAME(d.referenced_id) IN (" + schemaPlaceholders + ") " +
            "    AND OBJECT_SCHEMA_NAME(d.referencing_id) IN (" + schemaPlaceholders + ")";

        List<String> params = repeatSchemas(schemas, 2);
        
        return executor.queryForList(new RawParameterizedSqlStatement(sql, params.toArray()));
    }

    /**
     * Builds a placeholder string for parameterized IN clauses (for example, "?, ?, ?").
     */
    private String buildSchemaPlaceholders(List<String> schemas) {
        // The values are never put into the SQL text; this only produces one "?" per schema. For
        // example, three schemas give "?, ?, ?".
        return StringUtil.join(schemas, ", ", obj -> "?");
    }

    /**
     * Repeats the schema list value for parameterized SQL that uses it multiple times.
     */
    private List<String> repeatSchemas(List<String> schemas, int times) {
        // The list is presized to the final length, for example 3 schemas times 4 repeats gives 12
        // slots.
        List<String> params = new ArrayList<>(schemas.size() * times);
        for (int i = 0; i < times; i++) {
            params.addAll(schemas);
        }
        return params;
    }

    /**
     * Builds a qualified object name from query result columns.
     * Returns "schema.name", or just the name when no schema is present.
     */
    private String buildObjectName(Map<String, ?> row, String schemaColumn, String nameColumn) {
        // A driver may return column labels upper-cased, so the lower-case key is tried first and
        // the upper-case key second.
        String schema = (String) row.get(schemaColumn);
        if (schema == null) {
            schema = (String) row.get(schemaColumn.toUpperCase());
        }
        
        String name = (String) row.get(nameColumn);
        if (name == null) {
            name = (String) row.get(nameColumn.toUpperCase());
        }
        
        // When the schema is known, the name is qualified as "schema.name", for example
        // "dbo.Orders". Without a schema it stays bare, so it will not match a qualified node for
        // the same object.
        if (schema != null && name != null) {
            return schema.trim() + "." + name.trim();
        } else if (name != null) {
            return name.trim();
        }
        return null;
    }
}
