/*
 * Builds Synonym objects for a Liquibase database snapshot on Oracle, SQL Server, DB2, Db2z and
 * EnterpriseDB by reading each platform's catalog views. When a Schema is snapshotted, addTo
 * gathers all synonyms of that schema. Oracle, SQL Server and DB2 use one streamed bulk query per
 * schema, and Db2z and EnterpriseDB use a cached query. Bulk-loaded synonyms are marked with a
 * snapshotComplete attribute or, on Oracle with a ProJdbcDatabaseSnapshot, pre-cached instead.
 * snapshotObject sees that marker, clears it and returns the object unchanged; otherwise it runs a
 * per-synonym query. isSystemObject drops Oracle synonyms that point at built-in schemas, and
 * getEnterpriseDBSql supplies the shared EnterpriseDB query head.
 */
package com.dradedex.liquibase.ext.appdba.synonym;

import com.dradedex.liquibase.ext.metadata.EdbRedwoodLikeMetadata;
import com.dradedex.liquibase.ext.util.ProLogUtil;
import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.snapshot.ProJdbcDatabaseSnapshot;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class SynonymSnapshotGenerator extends LicenseCheckingSnapshotGenerator {
    /**
     * Constant for storing the actual catalog name in synonym attributes.
     */
    public static final String ACTUAL_OBJECT_CATALOG_NAME = "_actualObjectCatalogName";

    /**
     * SQL expression to normalize synonym names: handles quoted identifiers and lowercase.
     * This is used by multiple queries to ensure consistent synonym name matching.
     */
    public static final String NORMALIZED_SYNONYM_NAME_EXPR =
        "CASE WHEN SYNONYM_NAME LIKE '\"%\"' THEN REPLACE(SUBSTRING(SYNONYM_NAME FROM 2 FOR LENGTH(SYNONYM_NAME)-2), '\"\"', '\"') " +
        "ELSE LOWER(SYNONYM_NAME) END";

    public SynonymSnapshotGenerator() {
        // Passes Synonym as the handled type and Schema as the only container type, which matches
        // addTo ignoring every found object that is not a Schema.
        super(Synonym.class, new Class[]{ Schema.class });
    }

	/**
	 * Two bracketed name parts: [first].[second]
	 */
	private final Pattern MSSQL_NAME_AND_SCHEMA_PATTERN = Pattern.compile("\\[(.*)\\]\\.\\[(.*)\\]");

	/**
	 * A single bracketed name: [name]
	 */
	private final Pattern MSSQL_NAME_ONLY_PATTERN = Pattern.compile("\\[([^\\[\\]]*)\\]");

    /**
     * Upper-case target schema names whose synonyms isSystemObject drops on Oracle; the target
     * name is upper-cased before lookup, so a lower-case 'sys' also matches.
     */
    private Set<String> oracleSystemSchemas = new HashSet<>(Arrays.asList("APPQOSSYS", "BI", "CTXSYS",
            "DBMS_PRIVILEGE_CAPTURE", "DBSNMP", "DIP", "DMSYS", "DVSYS", "EXFSYS",
            "FLOWS_FILES", "LBACSYS", "MDDATA", "MDSYS", "MGMT_VIEW",
            "ODM", "ODM_MTR", "OLAPSYS", "ORACLE_OCM", "ORDDATA", "ORDSYS", "OUTLN",
            "SYS", "SYSMAN", "SYSTEM", "WMSYS", "XDB"));

    // SQL for bulk loading DB2 aliases
    static final String DB2_SYNONYM_SQL = "SELECT " +
        "TRIM(a.TABSCHEMA) AS SYNONYM_SCHEMA_NAME, " +
        "a.TABNAME AS SYNONYM_NAME, " +
        "a.BASE_TABNAME AS OBJECT_NAME, " +
        "TRIM(a.BASE_TABSCHEMA) AS OBJECT_SCHEMA_NAME, " +
        "DECODE(a.TYPE, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') AS OBJECT_TYPE " +
        "FROM SYSCAT.TABLES a " +
        "WHERE a.TYPE IN ('A', 'q', 'u') " +
        "AND (a.TABSCHEMA = ? OR a.TABSCHEMA = 'SYSPUBLIC') " +
        "AND (a.OWNER != 'SYSIBM' OR a.OWNER IS NULL)";

    /**
     * Returns PRIORITY_NONE without a valid Pro license or for any database not listed here;
     * Oracle, the DB2 family, SQL Server, and EnterpriseDB when isRedwoodLike reports true get the
     * inherited priority.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        } else {
            if (database instanceof OracleDatabase || database instanceof AbstractDb2Database || database instanceof MSSQLDatabase || (database instanceof EnterpriseDBDatabase
                    && EdbRedwoodLikeMetadata.isRedwoodLike(database))) {
                return super.getPriority(objectType, database);
            } else {
                return PRIORITY_NONE;
            }
        }
    }


    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {

        // Synonyms are gathered per Schema, so any other found object has nothing to add.
        if (!(foundObject instanceof Schema)) {
            return;
        }

        Database database = snapshot.getDatabase();

        // Bulk-load Oracle synonyms
        if (database instanceof OracleDatabase) {
            loadAllOracleSynonyms(database, (Schema) foundObject, snapshot);
            // Each bulk loader adds the synonyms itself, and returning keeps the generic cached
            // query below from adding them a second time.
            return;
        }

        // Bulk-load MSSQL synonyms
        if (database instanceof MSSQLDatabase) {
            loadAllMssqlSynonyms(database, (Schema) foundObject, snapshot);
            return;
        }

        // Bulk-load DB2 aliases
        if (database instanceof DB2Database) {
            loadAllDb2Synonyms(database, (Schema) foundObject, snapshot);
            return;
        }

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // The schema name in the database's form, used both in the SQL text and in the row filter
        // at the end of the loop.
        String schemaName = ((Schema) foundObject).toCatalogAndSchema().customize(database).getSchemaName();

        // Query for the remaining databases (Db2z, EnterpriseDB)
        String baseQuery = "";
        // Passed to CachedQueryUtil and read again by the row filter; while it is false, that
        // filter lets every row through to the system-object check.
        boolean useAllCatalogs = false;
        if (database instanceof Db2zDatabase) {
            // Single quotes in the schema name are doubled because the name is spliced into a
            // literal; TYPE='A' keeps only alias rows of SYSIBM.SYSTABLES.
            baseQuery = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME FROM SYSIBM.SYSTABLES WHERE CREATOR ='"+ StringUtils.replace(schemaName, "'", "''") +"'AND TYPE='A'";
        } else if(database instanceof EnterpriseDBDatabase) {
            // Extends the WHERE SCHEMA_NAME clause from getEnterpriseDBSql so that public synonyms
            // come back too; for schema HR the condition reads SCHEMA_NAME='HR' OR
            // SCHEMA_NAME='PUBLIC'.
            baseQuery = getEnterpriseDBSql(schemaName) + "OR SCHEMA_NAME='PUBLIC'";
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }


        // Each row is a map keyed by the column aliases of the query, which are the keys the loop
        // below reads.
        List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(
                useAllCatalogs, baseQuery, "SynonymSnapshotGenerator.allRows", snapshot
        );

        for (Map<String, ?> row : rs) {
            String actualSchemaName = (String)row.get("SYNONYM_SCHEMA_NAME");
            boolean isPrivate;
            // Either public owner name yields a public synonym with no schema, and isPrivate is
            // false.
            if (actualSchemaName.equals("PUBLIC") || actualSchemaName.equals("SYSPUBLIC")) {
                actualSchemaName = null;
                isPrivate = false;
            } else {
                isPrivate = true;
            }
            // Only the EnterpriseDB query selects SYNONYM_CATALOG_NAME (from OWNER); the Db2z
            // query has no such column.
            String actualCatalogName = (String)row.get("SYNONYM_CATALOG_NAME");
            Synonym synonym = new Synonym(actualCatalogName, actualSchemaName, (String) row.get("SYNONYM_NAME"));
            String objectCatalogName = (String) row.get("OBJECT_CATALOG_NAME");
            String objectSchemaName = (String) row.get("OBJECT_SCHEMA_NAME");
            // Db2z rows carry only OBJECT_SCHEMA_NAME, so the schema name doubles as the catalog;
            // for example, TBCREATOR APP gives the object schema pair (APP, APP).
            if (objectCatalogName == null && objectSchemaName != null) {
                objectCatalogName = objectSchemaName;
            }

            synonym.setObjectSchema(objectCatalogName, objectSchemaName);
            synonym.setObjectName((String) row.get("OBJECT_NAME"));
            synonym.setPrivate(isPrivate);
            synonym.setObjectType((String) row.get("OBJECT_TYPE"));

            // Keeps a row when no cross-catalog fetch is in use, when the synonym's catalog equals
            // this schema, or when a public synonym's target catalog equals it; the comparisons
            // trim null to empty and ignore case.
            if (!useAllCatalogs || (StringUtils.trimToEmpty(synonym.getSchema().getCatalogName()).equalsIgnoreCase(schemaName)) || (!isPrivate && StringUtils.trimToEmpty(objectCatalogName).equalsIgnoreCase(schemaName))) {
                // isSystemObject returns false for any non-Oracle database, so every row kept here
                // is added to the schema.
                boolean isSystemObject = isSystemObject(synonym, database);
                if (!isSystemObject) {
                    ((Schema) foundObject).addDatabaseObject(synonym);
                }
            }
        }

    }

    /**
     * On Oracle only, decides whether a synonym is a built-in one to drop; every other database
     * gets false. As a side effect it sets missingSchema=true when the target schema is absent or
     * has neither name nor catalog, and snapshotObject copies that flag onto its result.
     */
    protected boolean isSystemObject(Synonym synonym, Database database) {
        if (database instanceof OracleDatabase) {
            if ((synonym.getObjectSchema() == null) || (synonym.getObjectSchema().getName() == null && synonym.getObjectSchema().getCatalogName() == null)) {
                synonym.setAttribute("missingSchema", true);
            } else {
                String objectSchema = null;
                // The schema name wins, and the catalog name is the fallback when the target holds
                // only a catalog.
                if (synonym.getObjectSchema().getName() != null) {
                    objectSchema = synonym.getObjectSchema().getName().toUpperCase();
                } else {
                    objectSchema = synonym.getObjectSchema().getCatalogName().toUpperCase();
                }

                // Matches exact system names and the APEX_ and FLOWS_ prefixes; for example, a
                // target 'apex_app' becomes APEX_APP and is dropped.
                if (oracleSystemSchemas.contains(objectSchema) || objectSchema.startsWith("APEX_") || objectSchema.startsWith("FLOWS_")) {
                    return true;
                }
            }

            // Reached when the target schema is missing or is not a system one; the name check and
            // the database's own system-object test can still mark the synonym as system.
            return synonym.getName().startsWith("/") || //oracle recycle bin
                    database.isSystemObject(synonym);

        }
        return false;
    }

    /**
     * Bulk loads all synonyms for an Oracle schema in a single query.
     */
    private void loadAllOracleSynonyms(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        // startTime (wall clock) drives the progress and summary logs, while queryStartTime
        // (nanoTime) feeds ProLogUtil's timing message.
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String schemaName = schema.toCatalogAndSchema().customize(database).getSchemaName();
        // Present scratch data means the snapshot spans several catalogs; its string is spliced
        // verbatim into the IN lists below, so it must already be a comma-separated list of quoted
        // literals.
        String allCatalogs = (String) snapshot.getScratchData("DatabaseSnapshot.allCatalogsString");
        boolean useAllCatalogs = allCatalogs != null;
        // Only a ProJdbcDatabaseSnapshot can take pre-cached synonyms; for any other snapshot the
        // snapshotComplete flag is used instead.
        boolean canPreResolve = snapshot instanceof ProJdbcDatabaseSnapshot;
        ProJdbcDatabaseSnapshot proSnapshot = canPreResolve ? (ProJdbcDatabaseSnapshot) snapshot : null;

        // Cache for schema objects to avoid repeated lookups
        Map<String, Schema> resolvedSchemas = new HashMap<>();
        // Pre-populate with the current schema
        resolvedSchemas.put(schemaName, schema);

        // Bulk query for all synonyms in the schema
        String sql = "SELECT ALL_SYNONYMS.OWNER AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, TABLE_OWNER AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME FROM ALL_SYNONYMS ";

        RawParameterizedSqlStatement statement;
        if (!useAllCatalogs) {
            // Single schema query
            sql += "WHERE (ALL_SYNONYMS.OWNER = ? OR (ALL_SYNONYMS.OWNER = 'PUBLIC' AND ALL_SYNONYMS.TABLE_OWNER = ?))";
            // Both placeholders take the schema name: synonyms owned by this schema, plus public
            // ones whose target table belongs to it.
            statement = new RawParameterizedSqlStatement(sql, schemaName, schemaName);
        } else {
            // Multi-schema query
            String escapedSchemaName = StringUtils.replace(schemaName, "'", "''");
            // Doubling keeps a name like O'NEIL as the literal 'O''NEIL'; with nothing left to
            // bind, the statement is built from the text alone.
            sql += "WHERE (ALL_SYNONYMS.OWNER IN ('" + escapedSchemaName + "', " + allCatalogs + ") OR (ALL_SYNONYMS.OWNER = 'PUBLIC' AND ALL_SYNONYMS.TABLE_OWNER IN ('" + escapedSchemaName + "', " + allCatalogs + ")))";
            statement = new RawParameterizedSqlStatement(sql);
        }

        Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);

        // A one-element array serves as a mutable counter, because the row callback can only
        // capture effectively final locals.
        int[] totalSynonyms = { 0 };
        long queryStartTime = System.nanoTime();
        RowQuery.query(executor, statement, rs -> {
            try {
                totalSynonyms[0]++;

                // Log progress every 10000 synonyms
                if (totalSynonyms[0] % 10000 == 0) {
                    // Progress is logged at every 10000th row; for example, a 25000-row schema
                    // logs at rows 10000 and 20000.
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(
                        String.format("Processed %d synonyms for Oracle schema %s (%.2f sec)",
                            totalSynonyms[0], schemaName, elapsed / 1000.0));
                }

                String actualSchemaName = rs.getString("SYNONYM_SCHEMA_NAME");
                boolean isPrivate;
                // On Oracle only the owner PUBLIC marks a public synonym; such a synonym loses its
                // owner schema and is attached to the current schema.
                if ("PUBLIC".equals(actualSchemaName)) {
                    actualSchemaName = null;
                    isPrivate = false;
                } else {
                    isPrivate = true;
                }

                String synonymName = rs.getString("SYNONYM_NAME");
                String objectSchemaName = rs.getString("OBJECT_SCHEMA_NAME");
                String objectName = rs.getString("OBJECT_NAME");

                // Determine which schema the synonym belongs to
                Schema synonymSchema;
                if (isPrivate && actualSchemaName != null) {
                    // A private synonym owned elsewhere, possible with a cross-catalog fetch, is
                    // tied to its owner's Schema. resolveSchema reuses the snapshot's instance,
                    // and the per-call cache is seeded with the current schema so its own rows map
                    // back to the same object.
                    synonymSchema = resolveSchema(actualSchemaName, resolvedSchemas, snapshot);
                } else {
                    // Public synonym - attach to the current schema
                    synonymSchema = schema;
                }

                Synonym synonym = new Synonym();
                synonym.setName(synonymName);
                synonym.setSchema(synonymSchema);

                // Resolve the object schema and set it directly as an attribute
                Schema objectSchema = resolveSchema(objectSchemaName, resolvedSchemas, snapshot);
                // The owner and the target both resolve through the same cache, so a schema named
                // by many rows costs one snapshot lookup.
                synonym.setAttribute("objectSchema", objectSchema);
                synonym.setObjectName(objectName);
                synonym.setPrivate(isPrivate);
                // This ALL_SYNONYMS query returns no object type, so the type stays null.
                synonym.setObjectType(null);

                // When fetching across schemas, skip synonyms that do not belong to this schema
                if (useAllCatalogs && !StringUtils.trimToEmpty(synonym.getSchema().getCatalogName()).equalsIgnoreCase(schemaName) &&
                    (isPrivate || !StringUtils.trimToEmpty(objectSchemaName).equalsIgnoreCase(schemaName))) {
                    // Example with a cross-catalog fetch while loading HR: a private synonym whose
                    // schema catalog is SCOTT is skipped, and a public one whose TABLE_OWNER is hr
                    // is kept even when its schema's catalog differs.
                    return; // Skip this synonym
                }

                // Check if it's a system object
                if (!isSystemObject(synonym, database)) {
                    // Every accepted synonym goes into the current schema's object list, including
                    // private ones whose own schema is another owner.
                    schema.addDatabaseObject(synonym);

                    // Pre-cache this synonym for any future lookups
                    if (canPreResolve) {
                        // Only one of the two paths applies: pre-cached synonyms carry no
                        // snapshotComplete flag, so the shortcut in snapshotObject only fires when
                        // the snapshot is not a ProJdbcDatabaseSnapshot.
                        proSnapshot.preCacheInAllFound(synonym);
                    } else {
                        // Mark as complete so snapshotObject can skip the per-synonym query
                        synonym.setAttribute("snapshotComplete", true);
                    }
                }
            } catch (java.sql.SQLException e) {
                // The callback cannot throw the checked SQLException, so it is rethrown unchecked
                // with the original error as its cause.
                throw new RuntimeException("Error processing Oracle synonym row", e);
            }
        });

        long queryEndTime = System.nanoTime();
        ProLogUtil.printTimingMessage(queryStartTime, queryEndTime, "Executing bulk synonym query", getClass());
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("Oracle bulk synonym load completed for schema %s: %d synonyms processed in %.2f sec",
                schemaName, totalSynonyms[0], elapsed / 1000.0));
    }

    /**
     * Loads all non-shipped SQL Server synonyms of one schema in a single query and attaches each
     * to that schema as private and complete; these synonyms are also pre-cached when the snapshot
     * allows it.
     */
    private void loadAllMssqlSynonyms(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String schemaName = schema.toCatalogAndSchema().customize(database).getSchemaName();
        boolean canPreResolve = snapshot instanceof ProJdbcDatabaseSnapshot;
        ProJdbcDatabaseSnapshot proSnapshot = canPreResolve ? (ProJdbcDatabaseSnapshot) snapshot : null;

        // PARSENAME splits BASE_OBJECT_NAME from the right: for [Sales].[dbo].[Orders], part 1 is
        // Orders, part 2 is dbo and part 3 is Sales, and missing parts come back NULL.
        String sql = "SELECT SCHEMA_NAME(SCHEMA_ID) AS SYNONYM_SCHEMA_NAME, name AS SYNONYM_NAME, " +
                     "PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                     "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, " +
                     "PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                     "FROM sys.synonyms WHERE SCHEMA_NAME(SCHEMA_ID) = ? AND IS_MS_SHIPPED = 'false'";

        RawParameterizedSqlStatement statement = new RawParameterizedSqlStatement(sql, schemaName);

        int[] totalSynonyms = { 0 };
        long queryStartTime = System.nanoTime();

        RowQuery.query(executor, statement, rs -> {
            try {
                totalSynonyms[0]++;

                if (totalSynonyms[0] % 10000 == 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(
                        String.format("Processed %d synonyms for MSSQL schema %s (%.2f sec)",
                            totalSynonyms[0], schemaName, elapsed / 1000.0));
                }

                String synonymSchemaName = rs.getString("SYNONYM_SCHEMA_NAME");
                String synonymName = rs.getString("SYNONYM_NAME");
                String objectName = rs.getString("OBJECT_NAME");
                String objectSchemaName = rs.getString("OBJECT_SCHEMA_NAME");
                String objectCatalogName = rs.getString("OBJECT_CATALOG_NAME");

                // A one-part base name such as [Orders] has no schema part, so the synonym's own
                // schema is used; the catalog may stay null.
                if (objectSchemaName == null) {
                    objectSchemaName = synonymSchemaName;
                }

                Synonym synonym = new Synonym();
                synonym.setName(synonymName);
                synonym.setSchema(schema);
                synonym.setObjectName(objectName);
                synonym.setObjectSchema(objectCatalogName, objectSchemaName);
                // Every SQL Server row is recorded as private, and snapshotObject does the same.
                synonym.setPrivate(true);
                synonym.setObjectType(null);
                // Stores the raw third name part, which may be null, separately from the object
                // schema pair.
                synonym.setAttribute(ACTUAL_OBJECT_CATALOG_NAME, objectCatalogName);
                // Unlike the Oracle loader, this sets the flag whether or not the synonym is also
                // pre-cached.
                synonym.setAttribute("snapshotComplete", true);
                schema.addDatabaseObject(synonym);

                if (canPreResolve) {
                    proSnapshot.preCacheInAllFound(synonym);
                }
            } catch (java.sql.SQLException e) {
                throw new RuntimeException("Error processing MSSQL synonym row", e);
            }
        });

        long queryEndTime = System.nanoTime();
        ProLogUtil.printTimingMessage(queryStartTime, queryEndTime, "Executing bulk MSSQL synonym query", getClass());
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("MSSQL bulk synonym load completed for schema %s: %d synonyms processed in %.2f sec",
                schemaName, totalSynonyms[0], elapsed / 1000.0));
    }

    /**
     * Loads the DB2 aliases of one schema plus the public ones under SYSPUBLIC, skipping
     * SYSIBM-owned rows. DB2_SYNONYM_SQL maps the alias types A, q and u to TABLE, SEQUENCE and
     * MODULE, and TRIM strips padding from schema names so that the equals check below works.
     */
    private void loadAllDb2Synonyms(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String schemaName = schema.toCatalogAndSchema().customize(database).getSchemaName();
        boolean canPreResolve = snapshot instanceof ProJdbcDatabaseSnapshot;
        ProJdbcDatabaseSnapshot proSnapshot = canPreResolve ? (ProJdbcDatabaseSnapshot) snapshot : null;

        // Binds the schema name to the single placeholder; the query's own OR brings in SYSPUBLIC
        // rows.
        RawParameterizedSqlStatement statement = new RawParameterizedSqlStatement(DB2_SYNONYM_SQL, schemaName);

        int[] totalSynonyms = { 0 };
        long queryStartTime = System.nanoTime();

        RowQuery.query(executor, statement, rs -> {
            try {
                totalSynonyms[0]++;

                if (totalSynonyms[0] % 10000 == 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass()).info(
                        String.format("Processed %d aliases for DB2 schema %s (%.2f sec)",
                            totalSynonyms[0], schemaName, elapsed / 1000.0));
                }

                String aliasSchemaName = rs.getString("SYNONYM_SCHEMA_NAME");
                String synonymName = rs.getString("SYNONYM_NAME");
                String objectName = rs.getString("OBJECT_NAME");
                String objectSchemaName = rs.getString("OBJECT_SCHEMA_NAME");
                String objectType = rs.getString("OBJECT_TYPE");

                boolean isPrivate;
                // SYSPUBLIC aliases become public with no schema name and are attached to the
                // current schema.
                if ("SYSPUBLIC".equals(aliasSchemaName)) {
                    isPrivate = false;
                    aliasSchemaName = null;
                } else {
                    isPrivate = true;
                }

                Synonym synonym = new Synonym();
                synonym.setName(synonymName);
                // A private alias whose owner differs from the loaded schema, ignoring case, gets
                // a fresh Schema with catalog and name both set to the owner, not one looked up in
                // the snapshot.
                if (isPrivate && aliasSchemaName != null && !aliasSchemaName.equalsIgnoreCase(schemaName)) {
                    // Private alias in another schema
                    Schema schemaSynonym = new Schema(aliasSchemaName, aliasSchemaName);
                    synonym.setSchema(schemaSynonym);
                } else{
                    synonym.setSchema(schema);
                }
                synonym.setObjectName(objectName);
                // The object schema is left unset when BASE_TABSCHEMA is null; otherwise the name
                // fills both catalog and schema.
                if (objectSchemaName != null) {
                    synonym.setObjectSchema(objectSchemaName, objectSchemaName);
                }
                synonym.setPrivate(isPrivate);
                synonym.setObjectType(objectType);
                synonym.setAttribute("snapshotComplete", true);
                schema.addDatabaseObject(synonym);

                if (canPreResolve) {
                    proSnapshot.preCacheInAllFound(synonym);
                }
            } catch (java.sql.SQLException e) {
                throw new RuntimeException("Error processing DB2 alias row", e);
            }
        });

        long queryEndTime = System.nanoTime();
        ProLogUtil.printTimingMessage(queryStartTime, queryEndTime, "Executing bulk DB2 alias query", getClass());
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("DB2 bulk alias load completed for schema %s: %d aliases processed in %.2f sec",
                schemaName, totalSynonyms[0], elapsed / 1000.0));
    }

    /**
     * Resolves a schema by name, using a cache to avoid repeated lookups.
     */
    private Schema resolveSchema(String schemaName, Map<String, Schema> cache, DatabaseSnapshot snapshot) {
        // computeIfAbsent runs the lookup once per distinct name within one bulk load; when the
        // snapshot has no such Schema, the new example is cached, so every synonym naming it
        // shares one instance.
        return cache.computeIfAbsent(schemaName, name -> {
            Schema example = new Schema(name, name);
            Schema existing = snapshot.get(example);
            return existing != null ? existing : example;
        });
    }

    /**
     * Fetches one synonym by schema and name. Oracle, DB2 and SQL Server synonyms that carry
     * snapshotComplete are returned unchanged once the flag is cleared. All others are queried:
     * zero rows gives null, and more than one raises DatabaseException.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        Database database = snapshot.getDatabase();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        String sql;
        List<String> parameters = new ArrayList<>();
        String schemaName;
        // A private synonym is looked up in its own schema, and a public one in PUBLIC (Oracle,
        // EnterpriseDB) or SYSPUBLIC (DB2 family); a public example on SQL Server throws.
        if (((Synonym) example).isPrivate()) {
            schemaName = example.getSchema().toCatalogAndSchema().customize(database).getSchemaName();
        } else if (database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) {
            schemaName = "PUBLIC";
        } else if (database instanceof AbstractDb2Database) {
            schemaName = "SYSPUBLIC";
        } else {
            throw new UnexpectedLiquibaseException("Unknown public synonym schema for " + database.getShortName());
        }

        if (database instanceof OracleDatabase) {
            // Skip this if the bulk loading already did the work
            if (example.getAttribute("snapshotComplete", false)) {
                // Clearing the flag keeps the internal marker off the returned object after its
                // single use.
                example.setAttribute("snapshotComplete", null);
                return example;
            }
            // TABLE_OWNER comes back as the object catalog with a null object schema; the
            // supportsSchemas step further down may copy it into the schema slot.
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, OWNER AS SYNONYM_SCHEMA_NAME, SYNONYM_NAME, TABLE_OWNER AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, TABLE_NAME AS OBJECT_NAME, NULL AS OBJECT_TYPE FROM ALL_SYNONYMS WHERE OWNER=? AND SYNONYM_NAME=?";
            parameters.add(schemaName);
            parameters.add(example.getName());
        } else if (database instanceof DB2Database) {
            // Skip this if the bulk loading already did the work
            if (example.getAttribute("snapshotComplete", false)) {
                example.setAttribute("snapshotComplete", null);
                return example;
            }
            // Matches on the exact untrimmed owner and name, with the same type decoding as the
            // bulk query.
            sql = "select a.TABSCHEMA AS SYNONYM_SCHEMA_NAME, a.TABNAME as SYNONYM_NAME, a.BASE_TABNAME as OBJECT_NAME, a.BASE_TABSCHEMA AS OBJECT_SCHEMA_NAME, decode(a.type, 'A', 'TABLE', 'q', 'SEQUENCE', 'u', 'MODULE') as OBJECT_TYPE from syscat.tables a where a.type in ('A', 'q', 'u') and (a.TABSCHEMA=?) and a.TABNAME=?";
            parameters.add(schemaName);
            parameters.add(example.getName());
        } else if (database instanceof Db2zDatabase) {
            // Db2z has no bulk loader and no snapshotComplete shortcut, so every call runs this
            // query.
            sql = "SELECT CREATOR AS SYNONYM_SCHEMA_NAME, NAME AS SYNONYM_NAME, TBNAME AS OBJECT_NAME, TBCREATOR AS OBJECT_SCHEMA_NAME FROM SYSIBM.SYSTABLES WHERE CREATOR =? AND NAME =? AND TYPE='A'";
            parameters.add(schemaName);
            parameters.add(example.getName());
        } else if (database instanceof MSSQLDatabase) {
            // Skip this if the bulk loading already did the work
            if (example.getAttribute("snapshotComplete", false)) {
                example.setAttribute("snapshotComplete", null);
                return example;
            }
            sql = "SELECT NULL AS SYNONYM_CATALOG_NAME, SCHEMA_NAME(SCHEMA_ID) as SYNONYM_SCHEMA_NAME, name as SYNONYM_NAME, " +
                    "NULL AS OBJECT_CATALOG_NAME, NULL AS OBJECT_SCHEMA_NAME, PARSENAME(BASE_OBJECT_NAME,1) AS OBJECT_NAME, " +
                    "PARSENAME(BASE_OBJECT_NAME,2) AS OBJECT_SCHEMA_NAME, PARSENAME(BASE_OBJECT_NAME,3) AS OBJECT_CATALOG_NAME " +
                    "FROM sys.synonyms WHERE SCHEMA_NAME(SCHEMA_ID)=? AND name=? AND IS_MS_SHIPPED='false'";
            parameters.add(schemaName);
            parameters.add(example.getName());
        } else if(database instanceof EnterpriseDBDatabase) {
            // Only the name is bound, because getEnterpriseDBSql inlines the schema filter. The
            // name is compared with the normalized form, so a stored "Ab""c" matches Ab"c, and an
            // unquoted ABC matches abc.
            sql = getEnterpriseDBSql(schemaName) + "AND " + NORMALIZED_SYNONYM_NAME_EXPR + " = ?";
            parameters.add(example.getName());
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
        }

        // Parameters were added in placeholder order, schema first where a schema placeholder
        // exists.
        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(sql, parameters.toArray()));
        if (rs.size() == 0) {
            return null;
        } else if (rs.size() > 1) {
            // Reports an ambiguous lookup instead of picking one of the rows.
            throw new DatabaseException("Too many rows returned for " + example);
        } else {
            Map<String, ?> row = rs.get(0);
            String finalSchemaName;
            // A public result drops its owner schema, the same way the loaders store PUBLIC and
            // SYSPUBLIC synonyms.
            if (((Synonym) example).isPrivate()) {
                finalSchemaName = (String) row.get("SYNONYM_SCHEMA_NAME");
            } else {
                finalSchemaName = null;
            }

            String synonymName = (String) row.get("SYNONYM_NAME");
            Synonym synonym = new Synonym((String) row.get("SYNONYM_CATALOG_NAME"), finalSchemaName, synonymName);
            // SQL Server synonyms are always stored as private, as in loadAllMssqlSynonyms; other
            // databases keep the example's flag.
            if (database instanceof MSSQLDatabase) {
                synonym.setPrivate(true);
            } else {
                synonym.setPrivate(((Synonym) example).isPrivate());
            }
            String objectName = (String) row.get("OBJECT_NAME");
            String objectSchemaName = (String) row.get("OBJECT_SCHEMA_NAME");

            synonym.setObjectName(objectName);

            String objectCatalogName = (String) row.get("OBJECT_CATALOG_NAME");
            if (database instanceof MSSQLDatabase) {
                // SYNONYM_CATALOG_NAME is selected as NULL, so a missing catalog part stays null,
                // while a missing schema part becomes the synonym's schema; the possibly null
                // catalog is kept as ACTUAL_OBJECT_CATALOG_NAME.
                if (objectCatalogName == null) {
                    objectCatalogName = (String) row.get("SYNONYM_CATALOG_NAME");
                }
                if (objectSchemaName == null) {
                    objectSchemaName = (String) row.get("SYNONYM_SCHEMA_NAME");
                }
                // Keep the actual object's catalog name as an attribute
                synonym.setAttribute(ACTUAL_OBJECT_CATALOG_NAME, objectCatalogName);
            }
            // On a database without schemas, a catalog-only target is mirrored into the schema
            // slot; for example, catalog APP with a null schema becomes (APP, APP).
            if (!database.supportsSchemas() && objectSchemaName == null && objectCatalogName != null) {
                objectSchemaName = objectCatalogName;
            }
            synonym.setObjectSchema(objectCatalogName, objectSchemaName);


            String type = (String) row.get("OBJECT_TYPE");
            // Padded types are trimmed, and a blank type becomes null, as does Oracle's NULL type.
            type = StringUtils.trimToNull(type);
            synonym.setObjectType(type);

            // Carries over the missingSchema flag that isSystemObject may have set on the example.
            synonym.setAttribute("missingSchema", example.getAttribute("missingSchema", Boolean.class));

            return synonym;
        }
    }

    /**
     * Builds the EnterpriseDB select up to a WHERE on the synonym's schema, ending in a space so
     * callers can append OR or AND clauses. The schema is inlined with single quotes doubled, so
     * O'NEIL becomes 'O''NEIL'. OWNER serves as the synonym catalog, and names are normalized with
     * NORMALIZED_SYNONYM_NAME_EXPR.
     */
    String getEnterpriseDBSql(String schemaName) {
        return "SELECT " +
                "OWNER AS SYNONYM_CATALOG_NAME, " +
                "SCHEMA_NAME AS SYNONYM_SCHEMA_NAME, " +
                NORMALIZED_SYNONYM_NAME_EXPR + " AS SYNONYM_NAME, " +
                "TABLE_OWNER AS OBJECT_CATALOG_NAME, " +
                "TABLE_SCHEMA_NAME AS OBJECT_SCHEMA_NAME, "+
                "TABLE_NAME AS OBJECT_NAME " +
                "FROM ALL_SYNONYMS " +
                String.format("WHERE SCHEMA_NAME='%s' ", StringUtils.replace(schemaName, "'", "''"));
    }
}
