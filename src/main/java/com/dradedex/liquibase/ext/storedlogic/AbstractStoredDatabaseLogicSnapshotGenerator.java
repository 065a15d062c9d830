/*
 * Snapshots stored database logic (functions, procedures, packages and the like) by querying each
 * vendor's catalog views with SQL built per database type. addTo runs the schema-wide query from
 * getAddToSql and streams its rows through queryForListStreaming. On Oracle and MSSQL it assembles
 * full bodies and marks those objects with the liquibaseComplete attribute; on other databases it
 * adds name-only objects. snapshotObject then receives each object: a marked one only has its
 * marker cleared, while any other is rebuilt by performSnapshotAndBuildStoredObject from
 * getSnapshotObjectSql, with an MSSQL fallback to getCLRBody when no body text exists. Subclasses
 * supply getObjectType, which is used as the catalog type filter and in log text, and
 * createReturnObject, which builds each result.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.metadata.EdbRedwoodLikeMetadata;
import com.dradedex.liquibase.ext.util.ProLogUtil;
import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import com.dradedex.liquibase.ext.database.core.PostgresSnapshotSupport;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.DataType;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractStoredDatabaseLogicSnapshotGenerator extends JdbcSnapshotGenerator {
    /**
     * Strips one trailing "\n" or "\r\n" from a source line before the code appends its own "\n",
     * so lines that already end in a newline are not doubled; "BEGIN\r\n" becomes "BEGIN" and then
     * "BEGIN\n".
     */
    protected static final Pattern TRAILING_NEWLINE = Pattern.compile("\\r?\\n$");

    /**
     * Column labels read from result sets by name; the SQL from getSnapshotObjectSql and
     * getAddToSql aliases its columns to these labels.
     */
    protected static final String OBJECT_NAME_FIELD = "OBJECT_NAME";
    protected static final String STATUS_FIELD = "STATUS";
    protected static final String OBJECT_BODY_FIELD = "OBJECT_BODY";
    protected static final String OBJECT_ARG_FIELD = "OBJECT_ARG";
    protected static final String OBJECT_ARG_NO_DEFAULTS_FIELD = "OBJECT_ARG_NO_DEFAULTS";
    protected static final String ORDER_FIELD = "ORDER";
    protected static final String TYPE_FIELD = "TYPE";

    protected static final String PARAMETER_NAME = "PARAMETER_NAME";
    protected static final String DATA_TYPE = "DATA_TYPE";
    protected static final String DTD_IDENTIFIER = "DTD_IDENTIFIER";
    protected static final String PARAMETER_MODE = "PARAMETER_MODE";
    protected static final String NUMERIC_PRECISION = "NUMERIC_PRECISION";
    protected static final String NUMERIC_SCALE = "NUMERIC_SCALE";
    protected static final String CHAR_LENGTH = "CHAR_LENGTH";

    /**
     * Values of the sys.all_objects type column matched in getCLRBody to choose the CREATE
     * keyword; the code treats "P" as an encrypted procedure whose body cannot be read, and drops
     * that object.
     */
    private static final String CLR_TYPE_AGGREGATE_FUNCTION = "AF";
    private static final String CLR_TYPE_SCALAR_FUNCTION = "FS";
    private static final String CLR_TYPE_TABLE_VALUED_FUNCTION = "FT";
    private static final String CLR_TYPE_INLINE_TABLE_FUNCTION = "IF";
    private static final String CLR_TYPE_PROCEDURE = "PC";
    private static final String MSSQL_TYPE_ENCRYPTED_PROCEDURE = "P";

    /**
     * Attribute key that setupObjectStreaming sets on MSSQL objects from the
     * uses_quoted_identifier column of sys.sql_modules.
     */
    public static final String USES_QUOTED_IDENTIFIER = "usesQuotedIdentifier";

    private Class<? extends DatabaseObject> localDefaultFor;

    public AbstractStoredDatabaseLogicSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
        this.localDefaultFor = defaultFor;
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Postgres counts as supported only when
        // PostgresSnapshotSupport.supportsStoredLogicSnapshot accepts the instance; any database
        // not matched here gets PRIORITY_NONE.
        if (!(database instanceof OracleDatabase)
                && !(database instanceof MSSQLDatabase)
                && !(database instanceof MySQLDatabase)
                && !(database instanceof DB2Database)
                && !(database instanceof Db2zDatabase)
                && !(database instanceof SnowflakeDatabase)
                && !(database instanceof PostgresDatabase apg && PostgresSnapshotSupport.supportsStoredLogicSnapshot(apg))) {
            // Disable stored logic snapshot for unsupported databases
            return PRIORITY_NONE;
        }
        // A supported database still gets -1 without a valid Pro license; only with one does the
        // superclass decide the priority from the object type.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        return super.getPriority(objectType, database);
    }

    /**
     * Creates a snapshot of a given stored logic object.
     *
     * @param databaseObject           The original database object from which a snapshot will be taken.
     * @param databaseSnapshot         The whole snapshot.
     * @return The snapshot of the given object (or null if no snapshot was possible).
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException, InvalidExampleException {
        Database database = databaseSnapshot.getDatabase();

        // The example must carry a non-null name. Objects named dradedex_compress, in any case, are
        // dropped from the snapshot.
        if (! shouldInclude((StoredDatabaseLogic) databaseObject, database)) {
            return null;
        }

        // addTo sets this marker on Oracle and MSSQL objects whose body it already gathered. The
        // marker is cleared so it does not stay on the snapshot, and the object is returned
        // without another query.
        if (databaseObject.getAttribute("liquibaseComplete", false)) {
            databaseObject.setAttribute("liquibaseComplete", null);
        } else {
            StoredDatabaseLogic storedDatabaseLogicExample = (StoredDatabaseLogic) databaseObject;

            // Otherwise the object is only an example carrying a name and schema, and a new object
            // is built from the database.
            databaseObject = performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
            if (databaseObject == null) {
                return null;
            }
        }
        return databaseObject;
    }

    /**
     * Performs the actual snapshot query and builds the stored database logic object
     */
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        String body;

        // Throws UnexpectedLiquibaseException for a database without a matching branch in
        // getSnapshotObjectSql.
        String snapshotObjectSql = getSnapshotObjectSql(storedDatabaseLogicExample, database);

        Scope.getCurrentScope().getLog(getClass()).fine("Executing SQL for " + getObjectType(database) + " snapshot: " + snapshotObjectSql);

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        StringBuilder currentDefinition = new StringBuilder();

        // One-element arrays let the row lambda update values that the method reads after the
        // query has finished.
        String[] name = {null};
        Boolean[] valid = {null};

        int[] rowCount = {0};
        long startTime = System.currentTimeMillis();

        String objectName = storedDatabaseLogicExample.getName();
        // "unknown" appears only in log text; the SQL builders read the schema themselves.
        String schemaName = (storedDatabaseLogicExample.getSchema() != null) ?
                storedDatabaseLogicExample.getSchema().getName() : "unknown";

        // Log the start of processing
        Scope.getCurrentScope().getLog(getClass()).fine("Starting snapshot for " +
                getObjectType(database) + " " + schemaName + "." + objectName);

        // Process each row immediately as it comes from the database
        RowQuery.query(executor, new RawParameterizedSqlStatement(snapshotObjectSql), rs -> {
            // Rows arrive in the order the SQL returns them; the Oracle query orders by
            // ALL_SOURCE.LINE, so appending in arrival order rebuilds the source top to bottom.
            try {
                // Row counter for progress reporting
                rowCount[0]++;

                // Extract metadata only once
                if (name[0] == null) {
                    // Name and status are taken from the first row only, because every row of the
                    // single object repeats them.
                    name[0] = rs.getString(OBJECT_NAME_FIELD);
                }
                if (valid[0] == null) {
                    // Any status other than "VALID", null included, gives false; the MSSQL query
                    // returns the constant 'VALID', so MSSQL objects come out valid.
                    valid[0] = "VALID".equals(rs.getString("STATUS"));
                }

                // Get current line and process it immediately
                String objectBody = rs.getString(OBJECT_BODY_FIELD);

                // The outer join yields a row with a null body when the object has no source
                // lines; skipping it leaves the definition empty, which triggers the fallback
                // below.
                if (objectBody == null) {
                    return; // Skip null rows
                }

                // Remove trailing newline and append directly to result
                currentDefinition.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst(""))
                        .append("\n");

                // Report progress at intervals (for long-running operations)
                if (rowCount[0] % 1000 == 0) {
                    // Logged at every 1000th row; an elapsed time of 2350 ms prints as 2.35 sec.
                    long elapsedSoFar = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class)
                            .info(String.format("Processed %d source lines for %s %s.%s (%.2f sec)",
                                    rowCount[0], getObjectType(database), schemaName, objectName, elapsedSoFar / 1000.0));
                }
            } catch (SQLException e) {
                // The checked SQLException is wrapped in a RuntimeException that keeps it as the
                // cause; this path does not turn it back into a DatabaseException.
                throw new RuntimeException("Error processing stored logic row", e);
            }
        });

        // Report completion
        long elapsed = System.currentTimeMillis() - startTime;
        // Completion is logged only when at least one row arrived, even if every row had a null
        // body.
        if (rowCount[0] > 0) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    String.format("Completed snapshot for %s %s.%s: %d source lines in %.2f sec",
                            getObjectType(database), schemaName, objectName, rowCount[0], elapsed / 1000.0));
        }

        // Get the final body
        body = currentDefinition.toString();

        // On MSSQL, no body lines at all makes this fall back to rebuilding a CLR definition from
        // catalog metadata. A null body means the object is dropped from the snapshot.
        if (body.isEmpty()) {
            body = (database instanceof MSSQLDatabase) ? getCLRBody(storedDatabaseLogicExample, database) : null;
            if (body == null) {
                return null;
            }
        }

        // "\r\n" is replaced before lone "\r"; in the other order "\r\n" would become "\n\n" and
        // add blank lines.
        String bodyStr = StringUtil.trimToEmpty(
                StringUtil.trimToEmpty(
                        body.replace("\r\n", "\n")
                                .replace("\r", "\n")));
        if (database instanceof MSSQLDatabase) {
            bodyStr = StringUtil.trimToEmpty(bodyStr);
            if (!StringUtil.stripComments(bodyStr, null).trim().toUpperCase().startsWith("CREATE")) {
                bodyStr = "CREATE " + bodyStr;
            }
        }
        if ((database instanceof OracleDatabase)) {
            // The prefix is added to every Oracle body, so a body read as "PROCEDURE p IS ..."
            // becomes "CREATE OR REPLACE PROCEDURE p IS ...".
            bodyStr = "CREATE OR REPLACE " + bodyStr;
        }

        // The name comes from the row rather than the example, so it carries the database's stored
        // case. If the body came from getCLRBody after no rows at all, name[0] and valid[0] are
        // still null.
        return createReturnObject().setSchema(storedDatabaseLogicExample.getSchema())
                        .setName(name[0])
                        .setValid(valid[0])
                        .setBody(bodyStr);
    }

    /**
     * The comparison ignores case, so "DRADEDEX_COMPRESS" is excluded too; equalsIgnoreCase is
     * called on the name itself.
     */
    protected boolean shouldInclude(StoredDatabaseLogic returnObject, Database database) {
    	// skip the compress helper function
        return !((returnObject.getName()).equalsIgnoreCase("dradedex_compress"));
    }

    /**
     * Rebuilds a CLR object's CREATE statement from catalog metadata. A single query returns one
     * row per parameter, with a blank-named row for a function's return value, and every row
     * repeats the object's type, assembly, class and method. The outer joins still give one row
     * for an object with no parameters. For nchar and nvarchar the byte length is halved unless it
     * is -1, so nvarchar(50) with max_length 100 reports 50.
     */
    protected String getCLRBody(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        String fullyQualifiedName = example.getName();
        // A name such as dbo.MyProc is passed as the bind parameter to object_id(?).
        if (example.getSchema() != null) {
            fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
        }

        // The query returns parameters, return values, and input columns
        String sql = "SELECT "
                + "sp.name AS [sp_name], "
                + "schema_name(sp.schema_id) as schema_name, "
                + "sp.type as object_type, "
                + "case when amsp.object_id is null then N'''' else asmblsp.name end AS [AssemblyName], "
                + "case when amsp.object_id is null then N'''' else amsp.assembly_class end AS [ClassName], "
                + "case when amsp.object_id is null then N'''' else ISNULL(amsp.assembly_method, N'''') end AS [MethodName], "
                + "param.name AS [name], "
                + "param.parameter_id AS [param_id], "
                + "sp.object_id AS [object_id], "
                + "usrt.name AS [data_type], "
                + "sparam.name AS [data_type_schema], "
                + "ISNULL(baset.name, N'''') AS [system_type], "
                + "CAST(CASE WHEN baset.name IN (N'nchar', N'nvarchar') AND param.max_length <> -1 THEN param.max_length/2 ELSE param.max_length END AS int) AS [length], "
                + "CAST(param.precision AS int) AS [numeric_precision], "
                + "CAST(param.scale AS int) AS [numeric_scale], "
                + "param.is_output as [is_output] "
                + "FROM sys.all_objects AS sp "
                + "LEFT OUTER JOIN sys.all_parameters AS param ON param.object_id=sp.object_id "
                + "LEFT OUTER JOIN sys.assembly_modules AS amsp ON amsp.object_id = sp.object_id "
                + "LEFT OUTER JOIN sys.assemblies AS asmblsp ON asmblsp.assembly_id = amsp.assembly_id "
                + "LEFT OUTER JOIN sys.procedures AS spp ON spp.object_id = sp.object_id "
                + "LEFT OUTER JOIN sys.types AS usrt ON usrt.user_type_id = param.user_type_id "
                + "LEFT OUTER JOIN sys.schemas AS sparam ON sparam.schema_id = usrt.schema_id "
                + "LEFT OUTER JOIN sys.types AS baset ON (baset.user_type_id = param.system_type_id and baset.user_type_id = baset.system_type_id) "
                + "WHERE sp.object_id=object_id(?)";

        // Elapsed nanoseconds around the query are passed to ProLogUtil.printTimingMessage
        // together with the SQL.
        long startTime = System.nanoTime();

        // Process in streaming manner - build up result directly
        StringBuilder bodyBuilder = new StringBuilder();
        // Collects "name type" entries, each with an optional " OUTPUT", joined by ", ".
        StringBuilder inParamsBuilder = new StringBuilder();

        // Variables to track state during streaming
        AtomicBoolean hasInParams = new AtomicBoolean(false);
        AtomicReference<String> outParamType = new AtomicReference<>();
        AtomicReference<Map<String, Object>> clrMetadata = new AtomicReference<>();
        // Tells "no object found" apart from "object without parameters", because the outer joins
        // still give the second case one row.
        AtomicBoolean hasRows = new AtomicBoolean(false);

        // Table-valued function support
        StringBuilder tableColumnsBuilder = new StringBuilder();
        AtomicBoolean hasTableColumns = new AtomicBoolean(false);

        RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                new RawParameterizedSqlStatement(sql, fullyQualifiedName), rs -> {
                    try {
                        hasRows.set(true);

                        // Object metadata (repeated on every row)
                        String spName = rs.getString("sp_name");
                        String schemaName = rs.getString("schema_name");
                        String objectTypeCode = rs.getString("object_type");
                        String assemblyName = rs.getString("AssemblyName");
                        String className = rs.getString("ClassName");
                        String clrMethodName = rs.getString("MethodName");

                        // Process parameter data
                        String paramName = rs.getString("name");
                        String dataType = rs.getString("data_type");
                        // JDBC getInt returns 0 for SQL NULL, so the row of an object without
                        // parameters reports length 0 and scale 0.
                        int length = rs.getInt("length");
                        rs.getInt("numeric_precision"); // precision not used directly
                        int scale = rs.getInt("numeric_scale");
                        boolean isOutput = rs.getBoolean("is_output");

                        // Store metadata from the first row
                        if (clrMetadata.get() == null) {
                            // Metadata is taken from the first row; later rows carry the same
                            // values.
                            Map<String, Object> metadataValues = new HashMap<>();
                            metadataValues.put("sp_name", spName);
                            metadataValues.put("schema_name", schemaName);
                            metadataValues.put("object_type", objectTypeCode);
                            metadataValues.put("AssemblyName", assemblyName);
                            metadataValues.put("ClassName", className);
                            metadataValues.put("MethodName", clrMethodName);
                            clrMetadata.set(metadataValues);
                        }

                        // Check if this is a return value
                        if (StringUtils.trimToNull(paramName) == null) {
                            // A null or blank parameter name marks the return-value row, and its
                            // converted type becomes the RETURNS clause. The single row of an
                            // object without parameters also lands here, with a null data_type.
                            DataType dt = new DataType(dataType);
                            dt.setColumnSize(length);
                            dt.setDecimalDigits(scale);
                            // DataTypeFactory maps the SQL Server type name with its size and
                            // scale to a Liquibase type, then renders it back as SQL for this
                            // database; a null result means the type was not recognized, and the
                            // row adds nothing.
                            LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
                            if (ldt != null) {
                                String finalType = ldt.toDatabaseDataType(database).toSql();
                                // A max-length column reports length -1, which renders as
                                // NVARCHAR(-1); it is written back as NVARCHAR(MAX).
                                if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                                    finalType = "NVARCHAR(MAX)";
                                }
                                outParamType.set(finalType);
                            }
                        } else {
                            // Process regular parameter
                            DataType dt = new DataType(dataType);
                            dt.setColumnSize(length);
                            dt.setDecimalDigits(scale);
                            LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dt, database);
                            if (ldt != null) {
                                String finalType = ldt.toDatabaseDataType(database).toSql();
                                if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                                    finalType = "NVARCHAR(MAX)";
                                }

                                // A separator goes before every entry but the first, giving for
                                // example "@a INT, @b NVARCHAR(10) OUTPUT".
                                if (hasInParams.get()) {
                                    inParamsBuilder.append(", ");
                                }

                                inParamsBuilder.append(paramName).append(" ").append(finalType);

                                // Handle OUTPUT parameters
                                if (isOutput) {
                                    inParamsBuilder.append(" OUTPUT");
                                }

                                // The flag is set only after an entry is appended, so a parameter
                                // with an unrecognized type adds neither an entry nor a separator.
                                hasInParams.set(true);
                            }
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Error processing CLR parameter row", e);
                    }
                });

        long endTime = System.nanoTime();
        ProLogUtil.printTimingMessage(startTime, endTime, sql + " [STREAMING]",
                AbstractStoredDatabaseLogicSnapshotGenerator.class);

        // No rows means object_id(?) matched nothing visible to the connection; returning null
        // makes the caller drop the object.
        if (!hasRows.get()) {
            Scope.getCurrentScope().getLog(getClass()).severe(
                    "Omitting " + getObjectType(database).toLowerCase() + " " + "'" + example.getName() + "'" +
                            ": OBJECT_BODY is null. Null OBJECT_BODY values are often due to permission issues");
            return null;
        }

        // Get metadata for building the CREATE statement
        Map<String, Object> metadata = clrMetadata.get();
        // The type column is padded to two characters, so "P " must be trimmed to match "P" in the
        // switch below.
        String objectType = ((String) metadata.get("object_type")).trim();

        // Query for table-valued function columns if needed
        if (CLR_TYPE_TABLE_VALUED_FUNCTION.equals(objectType)) {
            // Use sys.types to resolve data types properly
            String ftColumnSql = "SELECT c.name, t.name AS type_name, "
                    + "CAST(CASE WHEN t.name IN (N'nchar', N'nvarchar') AND c.max_length <> -1 THEN c.max_length/2 ELSE c.max_length END AS int) AS [length], "
                    + "CAST(c.scale AS int) AS [numeric_scale] "
                    + "FROM sys.columns c "
                    + "JOIN sys.types t ON c.user_type_id = t.user_type_id "
                    + "WHERE c.object_id = OBJECT_ID(?) ORDER BY c.column_id";

            // Result-table columns are listed in column_id order, and only for table-valued CLR
            // functions; processTableColumn formats each of them.
            RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                    new RawParameterizedSqlStatement(ftColumnSql, fullyQualifiedName), rs -> {
                        try {
                            processTableColumn(rs, tableColumnsBuilder, hasTableColumns, database);
                        } catch (SQLException e) {
                            throw new RuntimeException("Error processing FT column row", e);
                        }
                    });
        }

        // Build the CREATE statement based on object type
        bodyBuilder.append("CREATE ");
        boolean isFunction;

        // AF gives AGGREGATE and PC gives PROCEDURE. FS, FT and IF give FUNCTION and set
        // isFunction, which forces a parameter list. P and any unknown code end with a warning and
        // a null result.
        switch (objectType) {
            case CLR_TYPE_AGGREGATE_FUNCTION:
                bodyBuilder.append("AGGREGATE ");
                isFunction = false;
                break;
            case CLR_TYPE_SCALAR_FUNCTION:
            case CLR_TYPE_TABLE_VALUED_FUNCTION:
            case CLR_TYPE_INLINE_TABLE_FUNCTION:
                bodyBuilder.append("FUNCTION ");
                isFunction = true;
                break;
            case CLR_TYPE_PROCEDURE:
                bodyBuilder.append("PROCEDURE ");
                isFunction = false;
                break;
            case MSSQL_TYPE_ENCRYPTED_PROCEDURE:
                Scope.getCurrentScope().getLog(getClass()).warning(
                        "Cannot read encrypted procedure body for '" + example.getName() + "'");
                return null;
            default:
                Scope.getCurrentScope().getLog(getClass()).warning(
                        "Unknown CLR procedure type: " + objectType);
                return null;
        }

        // The name is always quoted and qualified with its schema; the catalog is null, so the
        // result is two-part, such as [dbo].[MyFunc] on MSSQL.
        bodyBuilder.append(alwaysQuoteDatabaseObject(null, (String) metadata.get("schema_name"),
                (String) metadata.get("sp_name"), StoredDatabaseLogic.class, database));

        // Any object with parameters gets a parenthesised list; a function without parameters
        // still gets "()", while a procedure or aggregate without them gets nothing.
        if (hasInParams.get()) {
            bodyBuilder.append("(").append(inParamsBuilder.toString()).append(")");
        } else if (isFunction) {
            bodyBuilder.append("()");
        }

        // Handle return type for different object types
        if (CLR_TYPE_TABLE_VALUED_FUNCTION.equals(objectType) && hasTableColumns.get()) {
            // Table-valued function - add RETURNS TABLE with columns
            bodyBuilder.append("\nRETURNS TABLE(").append(tableColumnsBuilder).append(")");
        } else if (outParamType.get() != null) {
            // Add RETURNS clause for scalar and other functions
            bodyBuilder.append("\nRETURNS ").append(outParamType.get());
        }


        // Add external name clause
        String methodName = (String) metadata.get("MethodName");
        // A table-valued function with result columns has just received RETURNS TABLE(...); any
        // other object with a return-value row has received RETURNS with that type. Aggregates
        // name only the assembly and class, as in EXTERNAL NAME [Asm].[Cls]; other types use AS
        // EXTERNAL NAME and add the method when one is present.
        if (CLR_TYPE_AGGREGATE_FUNCTION.equals(objectType)) {
            bodyBuilder.append(" EXTERNAL NAME [").append(metadata.get("AssemblyName")).append("].");
            bodyBuilder.append("[").append(metadata.get("ClassName")).append("]");
        } else {
            bodyBuilder.append(" AS EXTERNAL NAME [").append(metadata.get("AssemblyName")).append("].");
            bodyBuilder.append("[").append(metadata.get("ClassName")).append("]");
            // The method is appended only when it is non-empty, so [Asm].[Cls] is never followed
            // by an empty ".[]".
            if (methodName != null && !methodName.isEmpty()) {
                bodyBuilder.append(".[").append(methodName).append("]");
            }
        }

        // For example "CREATE FUNCTION [dbo].[f](@s NVARCHAR(MAX))\nRETURNS INT AS EXTERNAL NAME
        // [Asm].[Cls].[M]".
        return bodyBuilder.toString();
    }

    /**
     * Process a table-valued function column
     */
    private void processTableColumn(ResultSet rs, StringBuilder tableColumnsBuilder,
                                    AtomicBoolean hasTableColumns, Database database) throws SQLException {
        // Types are converted the same way as parameters. A column whose type is not recognized is
        // skipped without a separator, and the rest give entries such as "[id] INT, [name]
        // NVARCHAR(50)".
        String columnName = rs.getString("name");
        String typeName = rs.getString("type_name");
        int length = rs.getInt("length");
        int scale = rs.getInt("numeric_scale");

        DataType dataType = new DataType(typeName);
        dataType.setColumnSize(length);
        dataType.setDecimalDigits(scale);

        LiquibaseDataType ldt = DataTypeFactory.getInstance().from(dataType, database);
        if (ldt != null) {
            String finalType = ldt.toDatabaseDataType(database).toSql();
            if (finalType.equalsIgnoreCase("NVARCHAR(-1)")) {
                finalType = "NVARCHAR(MAX)";
            }

            if (hasTableColumns.get()) {
                tableColumnsBuilder.append(", ");
            }

            tableColumnsBuilder.append("[").append(columnName).append("] ").append(finalType);
            hasTableColumns.set(true);
        }
    }

    @SuppressWarnings("deprecation")
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        // see getAddToSql()
        int majorVersion = 0;
        // If the version cannot be read, majorVersion stays 0, so a DB2 database takes the
        // syscat.routines branch.
        try {
            majorVersion = database.getDatabaseMajorVersion();
        } catch (DatabaseException e) {
            // do nothing
        }

        // Oracle and DB2 10+ share the ALL_OBJECTS/ALL_SOURCE join but differ in column names: DB2
        // joins on schema and object_schema, Oracle on owner. The owner filter uses the schema's
        // catalog name, corrected to the database's case.
        if (database instanceof OracleDatabase || (majorVersion >= 10 && database instanceof DB2Database)) {
            String sql = "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from ALL_OBJECTS left outer join ALL_SOURCE on object_name=name and object_type=type and all_source." + (database instanceof DB2Database ? "schema" : "owner") + "=all_objects." + (database instanceof OracleDatabase ? "owner " : "object_schema ") +
                    "where object_type='" + getObjectType(database) + "' " +
                    "and object_name='" + database.correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' " +
                    "and all_objects." + (database instanceof DB2Database ? "object_schema" : "owner") + "='" + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";

            // Only Oracle orders by ALL_SOURCE.LINE; DB2 rows come in whatever order the database
            // returns them.
            if (database instanceof OracleDatabase) {
                sql += " order by ALL_SOURCE.LINE";
            }

            return sql;
        } else if (database instanceof DB2Database) {
            // The lower-cased type maps to the syscat routinetype letter: "function" gives F and
            // "procedure" gives P, and any other type throws.
            String type = getObjectType(database).toLowerCase();
            String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            return "select routinename from syscat.routines where routinetype = '" + sqlType + "' and routineschema='" + database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class) + "'";
        } else if (database instanceof MSSQLDatabase) {

            // The schema-qualified name is used for the object_id lookup in the sys.sql_modules
            // join, while ROUTINE_SCHEMA and ROUTINE_NAME select the routine row.
            String fullyQualifiedName = example.getName();
            if (example.getSchema() != null) {
                fullyQualifiedName = example.getSchema().getName() + "." + fullyQualifiedName;
            }

            return "select"
                    + " ROUTINE_CATALOG AS OBJECT_CATALOG"
                    + ", ROUTINE_SCHEMA AS OBJECT_SCHEMA"
                    + ", ROUTINE_NAME AS OBJECT_NAME"
                    + ", sql_modules.definition AS OBJECT_BODY"
                    + ", 'VALID' as STATUS"
                    + ", uses_quoted_identifier"
                    + " FROM " + database.escapeTableName(example.getSchema().getCatalogName(), "information_schema", "routines")
                    + " LEFT OUTER JOIN sys.sql_modules on object_id=object_id('" + fullyQualifiedName + "')"
                    + " where routine_type = '" + getObjectType(database) + "'"
                    + " AND ROUTINE_SCHEMA='" + example.getSchema().getName() + "'"
                    + " AND ROUTINE_NAME='" + example.getName() + "' ";
        } else if (database instanceof EnterpriseDBDatabase) {
            // EnterpriseDB uses the ALL_OBJECTS/ALL_SOURCE views only when
            // EdbRedwoodLikeMetadata.isRedwoodLike accepts the database; the schema name is
            // upper-cased before correctObjectName, and the query has no line ordering.
            if (EdbRedwoodLikeMetadata.isRedwoodLike(database)) {
                return "select OBJECT_NAME, STATUS, ALL_SOURCE.TEXT AS OBJECT_BODY " +
                        "from ALL_OBJECTS " +
                        "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner " +
                        "where object_type='" + getObjectType(database) + "' " +
                        "and object_name='" + database.correctObjectName(example.getName(), StoredDatabaseLogic.class) + "' " +
                        "and all_objects.schema_name ='" + database.correctObjectName(example.getSchema().getName().toUpperCase(), Catalog.class) + "'";
            }
        }
        // A database with no branch above, MySQL among them, ends here unless a subclass overrides
        // this method.
        throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName());
    }

    @SuppressWarnings("deprecation")
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        // Returns every object's source lines ordered by LINE across the schema, so lines of
        // different objects interleave; setupObjectStreaming groups them by name, keeping each
        // object's lines in order.
        if (database instanceof OracleDatabase) {
            return "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY " +
                    "from ALL_OBJECTS " +
                    "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner " +
                    "where object_type='" + getObjectType(database) + "' " +
                    "and all_objects.owner='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "' " +
                    "order by ALL_SOURCE.LINE";
        }
        if (database instanceof DB2Database) {
            try {
                // DB2 10+ lists names only from all_objects; if the version read fails, the
                // exception is ignored and the syscat.routines query is used instead.
                if (database.getDatabaseMajorVersion() >= 10) {
                    return "select object_name from all_objects where object_type='" + getObjectType(database) + "' and object_schema='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
                }
            } catch (DatabaseException e) {
                //ignore
            }

            String type = getObjectType(database).toLowerCase();
            String sqlType;
            if (type.equals("function")) {
                sqlType = "F";
            } else if (type.equals("procedure")) {
                sqlType = "P";
            } else {
                throw new UnexpectedLiquibaseException("Unknown type: " + type);
            }

            return "select routinename AS OBJECT_NAME from syscat.routines where routinetype = '" + sqlType + "' and routineschema='" + database.correctObjectName(schema.getCatalogName(), Catalog.class) + "'";
        } else if (database instanceof MySQLDatabase) {
            // Lists names only, filtered on the schema's catalog name.
            return "select ROUTINE_NAME AS OBJECT_NAME FROM information_schema.routines where routine_type = '" + getObjectType(database) + "' "
                    + "AND ROUTINE_SCHEMA='" + schema.getCatalogName() + "' ";
        } else if (database instanceof MSSQLDatabase) {

            // Joins sys.sql_modules by object name and schema, so all definitions come back in one
            // pass. A routine without a module row gets a null body, so addTo does not mark it
            // complete, and snapshotObject later reaches the CLR fallback for it.
            return "select ROUTINE_CATALOG AS OBJECT_CATALOG, ROUTINE_SCHEMA AS OBJECT_SCHEMA, ROUTINE_NAME AS OBJECT_NAME, sql_modules.definition AS OBJECT_BODY, 'VALID' as STATUS, uses_quoted_identifier "
                    + "FROM " + database.escapeTableName(schema.getCatalogName(), "INFORMATION_SCHEMA", "ROUTINES") + " "
                    + "LEFT OUTER JOIN sys.sql_modules on object_name(object_id)=SPECIFIC_NAME AND object_schema_name(object_id)=SPECIFIC_SCHEMA "
                    + "where routine_type = '" + getObjectType(database) + "' "
                    + "AND ROUTINE_SCHEMA='" + schema.getName() + "'"
            ;
        } else if (database instanceof EnterpriseDBDatabase) {
            if (EdbRedwoodLikeMetadata.isRedwoodLike(database)) {
                // Returns names and statuses without bodies; addTo reads only the name for this
                // database.
                return "select OBJECT_NAME, STATUS " +
                        "from ALL_OBJECTS " +
                        "left outer join ALL_SOURCE on object_name=name and object_type=type and all_source.owner=all_objects.owner " +
                        "where object_type='" + getObjectType(database) + "' " +
                        "and all_objects.schema_name='" + schema.getName().toUpperCase() + "' " +
                        "order by ALL_SOURCE.LINE";
            }
        }

        throw new UnexpectedLiquibaseException("Unsupported database type: " + database.getShortName()
                + " for " + this.getClass().getName());

    }

    /**
     * The returned string is compared with catalog type columns such as object_type and
     * routine_type, and for DB2 it is lower-cased and must be "function" or "procedure".
     */
    protected abstract String getObjectType(Database database);

    /**
     * Called once for each object built; the chained setters in this class rely on each setter
     * returning the object.
     */
    protected abstract StoredDatabaseLogic<?> createReturnObject();

    /**
     * Adds the stored logic objects of a given schema to the snapshot.
     *
     * @param databaseObject   Probably a fully initialized schema object.
     * @param databaseSnapshot The existing snapshot.
     * @throws DatabaseException If querying the database fails.
     */
    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Only schemas receive stored logic; any other container is ignored.
        if (!(databaseObject instanceof Schema)) {
            return;
        }

        Database database = databaseSnapshot.getDatabase();

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);


        Schema schema = (Schema) databaseObject;

        // Oracle and MSSQL return the bodies here, so the objects are built completely
        if (database instanceof OracleDatabase || database instanceof MSSQLDatabase) {
            // Stream the results, accumulating the stored logic by name
            Map<String, StoredDatabaseLogic> objectByName = new HashMap<>();

            // Shared by every row of every object. On MSSQL the STATUS column is the constant
            // 'VALID', so caching the first row's value holds for all objects.
            Boolean[] validRef = {null};

            // Process rows in a streaming manner
            queryForListStreaming(databaseSnapshot, schema, executor, rs -> {
                String name = rs.getString(OBJECT_NAME_FIELD);
                // On Oracle the value is updated on every row, so each object gets the status read
                // on its own first row, which is when setupObjectStreaming creates it.
                validRef[0] = determineValidity(rs, database, validRef[0]);
                String objectBody = rs.getString(OBJECT_BODY_FIELD);

                setupObjectStreaming(rs, objectByName, name, schema, validRef[0], objectBody, database);
            });

            // Add accumulated objects to schema
            for (StoredDatabaseLogic obj : objectByName.values()) {
                // Objects with a body are complete and need no further snapshot
                if (StringUtil.trimToNull(obj.getBody()) != null) {
                    // The Oracle body gets its line endings normalized and the CREATE OR REPLACE
                    // prefix, matching performSnapshotAndBuildStoredObject.
                    if (database instanceof OracleDatabase) {
                        obj.setBody("CREATE OR REPLACE " + StringUtil.trimToEmpty(
                                StringUtil.trimToEmpty(
                                        obj.getBody()
                                                .replace("\r\n", "\n")
                                                .replace("\r", "\n"))));
                    } else if (database instanceof MSSQLDatabase) {
                        // A definition that begins with ";\nCREATE" after comment stripping is
                        // accepted as already starting with CREATE; anything else is prefixed.
                        String upperCase = StringUtil.stripComments(obj.getBody()).trim().toUpperCase();

                        if (!upperCase.startsWith("CREATE") && !upperCase.startsWith(";\nCREATE")) {
                            obj.setBody("CREATE " + StringUtil.trimToEmpty(obj.getBody()));
                        }
                    }
                    // Objects with a blank body stay unmarked, so snapshotObject queries them
                    // again; on MSSQL that leads to the CLR fallback.
                    obj.setAttribute("liquibaseComplete", true);
                }
                schema.addDatabaseObject(obj);
            }
        } else {
            // Outside Oracle and MSSQL only names are listed; bodies come later from
            // snapshotObject.
            queryForListStreaming(databaseSnapshot, schema, executor, rs -> {
                StoredDatabaseLogic newObject = createReturnObject()
                        .setName(rs.getString(OBJECT_NAME_FIELD))
                        .setSchema(schema);

                // Objects the database reports as system objects are not added to the schema.
                if (!database.isSystemObject(newObject)) {
                    schema.addDatabaseObject(newObject);
                }
            });

        }
    }

    protected void queryForListStreaming(DatabaseSnapshot databaseSnapshot, Schema schema, Executor executor,
                                         RowProcessor processor) throws DatabaseException {
        try {
            String objectType = getObjectType(databaseSnapshot.getDatabase());
            Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).fine("Executing STREAMING snapshot for " + objectType + " objects");
            // For an unsupported database this throws UnexpectedLiquibaseException, a runtime
            // exception that passes through the RuntimeException handler below unchanged.
            String addToSql = getAddToSql(schema, databaseSnapshot.getDatabase());

            long startTime = System.nanoTime();

            // Hand each row to the processor as it arrives
            RowQuery.query(executor, new RawParameterizedSqlStatement(addToSql), rs -> {
                try {
                    // The processor may throw SQLException; it is wrapped so it can leave the row
                    // lambda and is unwrapped below.
                    processor.processRow(rs);
                } catch (SQLException e) {
                    throw new RuntimeException("Error processing row in streaming query", e);
                }
            });

            long endTime = System.nanoTime();
            ProLogUtil.printTimingMessage(startTime, endTime, addToSql + " [STREAMING]",
                    AbstractStoredDatabaseLogicSnapshotGenerator.class);
        } catch (DatabaseException e) {
            //Suppress errors querying PACKAGE and/or PACKAGE BODY on DB2 without Oracle compatibility
            if (databaseSnapshot.getDatabase() instanceof DB2Database && (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator)) {
                // Nothing is passed to the processor in this case, so addTo adds no objects for
                // the schema.
                Scope.getCurrentScope().getLog(getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            // Turns a wrapped SQLException from a row back into a DatabaseException with the
            // SQLException as cause; other runtime exceptions are rethrown as they are.
            if (e.getCause() instanceof SQLException) {
                throw new DatabaseException("Error in streaming query processing", e.getCause());
            }
            throw e;
        }
    }

    /**
     * Functional interface for processing rows in streaming mode
     */
    @FunctionalInterface
    private interface RowProcessor {
        /**
         * Declares SQLException so the lambdas in addTo can call ResultSet getters directly.
         */
        void processRow(ResultSet rs) throws SQLException;
    }

    /**
     * Setup or update an object from streaming result
     */
    private void setupObjectStreaming(ResultSet rs, Map<String, StoredDatabaseLogic> objectByName,
                                      String name, Schema schema, Boolean valid, String objectBody,
                                      Database database) throws SQLException {
        // Objects are keyed by name within a single addTo call, so rows with the same name are
        // merged into one object.
        StoredDatabaseLogic object = objectByName.get(name);
        if (object == null) {
            // First occurrence of this object
            object = createReturnObject()
                    .setSchema(schema)
                    .setName(name)
                    .setValid(valid)
                    .setBody(objectBody);

            // Special case for MSSQL - handle uses_quoted_identifier
            if (database instanceof MSSQLDatabase) {
                // The JDBC column label is read as an object and converted to Boolean with
                // ObjectUtil.convert.
                object.setAttribute(USES_QUOTED_IDENTIFIER,
                        ObjectUtil.convert(rs.getObject("USES_QUOTED_IDENTIFIER"), Boolean.class));
            }

            objectByName.put(name, object);
        } else {
            // Additional lines for existing object
            StringBuilder bodyBuilder = new StringBuilder(object.getBody());
            // The first row's text is stored unchanged; each later row has one trailing newline
            // stripped and "\n" appended. "PROCEDURE p IS\n", "BEGIN NULL;\n", "END;\n" gives
            // "PROCEDURE p IS\nBEGIN NULL;\nEND;\n".
            bodyBuilder.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst("")).append("\n");
            object.setBody(bodyBuilder.toString());
        }
    }

    /**
     * Receives the value from the previous row and returns the value for this one; outside Oracle
     * a non-null value is returned unchanged without reading the column.
     */
    private static Boolean determineValidity(ResultSet rs, Database database, Boolean valid) throws SQLException {
        if (database instanceof OracleDatabase) {
            valid = "VALID".equals(rs.getString(STATUS_FIELD)); // overwrite on every row so the last value wins
        } else {
            if (valid == null) {
                valid = "VALID".equals(rs.getString(STATUS_FIELD)); //cache it since it's the same for all rows
            }
        }
        return valid;
    }

    /**
     * Non-streaming form of queryForListStreaming that returns every row of the listing query as a
     * map. For DB2 package generators it returns an empty list instead of throwing.
     */
    protected List<Map<String, ?>> queryForList(DatabaseSnapshot databaseSnapshot, Schema schema, Executor executor) throws DatabaseException {
        try {
            String objectType = getObjectType(databaseSnapshot.getDatabase());
            String addToSql = getAddToSql(schema, databaseSnapshot.getDatabase());
            Scope.getCurrentScope().getLog(AbstractStoredDatabaseLogicSnapshotGenerator.class).fine("Executing snapshot for " + objectType + " objects");
            long startTime = System.nanoTime();
            List<Map<String, ?>> result = executor.queryForList(new RawParameterizedSqlStatement(addToSql));
            long endTime = System.nanoTime();
            ProLogUtil.printTimingMessage(startTime, endTime, addToSql, AbstractStoredDatabaseLogicSnapshotGenerator.class);
            return result;
        } catch (DatabaseException e) {
            //Suppress errors querying PACKAGE and/or PACKAGE BODY on DB2 without Oracle compatibility
            if (databaseSnapshot.getDatabase() instanceof DB2Database && (this instanceof PackageSnapshotGenerator || this instanceof PackageBodySnapshotGenerator)) {
                Scope.getCurrentScope().getLog(getClass()).info("Error querying PACKAGE and/or PACKAGE BODY. Assuming Oracle compatibility not enabled: " + e.getMessage());
                return new ArrayList<>();
            }
            throw e;
        }
    }

    /**
     * Quotes each part whether or not the database would require it, and builds
     * catalog.schema.object. A catalog is added only when a schema is also given, so ("cat", null,
     * "f") yields just the quoted "f". Databases that are not AbstractJdbcDatabase fall back to
     * escapeObjectName.
     */
    protected String alwaysQuoteDatabaseObject(String catalogName, String schemaName, String objectName, Class<? extends DatabaseObject> type, Database database) {
        if (objectName == null) {
            return null;
        }

        if (!(database instanceof AbstractJdbcDatabase)) {
            return database.escapeObjectName(catalogName, schemaName, objectName, type);
        }

        String returnName = ((AbstractJdbcDatabase) database).quoteObject(objectName, type);

        if (schemaName == null) {
            return returnName;
        }
        returnName = ((AbstractJdbcDatabase) database).quoteObject(schemaName, Schema.class) + "." + returnName;

        if (catalogName == null) {
            return returnName;
        }
        returnName = ((AbstractJdbcDatabase) database).quoteObject(catalogName, Catalog.class) + "." + returnName;

        return returnName;
    }
}
