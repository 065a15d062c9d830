/*
 * Reads check constraints from system catalogs for Oracle, SQL Server, MySQL/MariaDB, DB2 (LUW and
 * z/OS) and PostgreSQL, at three scopes: one table, a whole schema, or a single named constraint.
 * Each public entry point picks vendor-specific SQL from a private builder, runs it through the
 * database's metadata service or CachedQueryUtil, and turns each row into a CheckConstraint via
 * mapResultToCheckConstraint. Column aliases in every query must match the keys the mapper reads
 * (CONSTRAINT_NAME, SEARCH_CONDITION, TABLE_NAME and the per-vendor status columns). For
 * PostgreSQL, SQL text and bound parameters come from PostgresCheckConstraintSnapshotGenerator.
 * Unsupported database types get an UnsupportedCheckConstraintDatabaseException tagged
 * LB-DBO-0002.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import com.dradedex.liquibase.ext.exception.UnsupportedCheckConstraintDatabaseException;
import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres.PostgresCheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import com.dradedex.liquibase.ext.database.core.PostgresSnapshotSupport;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.JdbcUtil;

import org.apache.commons.lang3.StringUtils;

/** Standard implementation of check constraint service operations. */
public class StandardCheckConstraintService implements CheckConstraintService {

    /**
     * Gets the priority for the given database type.
     */
    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license every database scores -1, which the factory treats as
        // unsupported.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // MySQL needs at least 8.0.16 here, and PostgreSQL support is decided by
        // PostgresSnapshotSupport; any other type scores -1.
        if (database instanceof OracleDatabase ||
            database instanceof MSSQLDatabase ||
            (database instanceof MySQLDatabase && ((MySQLDatabase) database).isMinimumMySQLVersion("8.0.16")) ||
            database instanceof AbstractDb2Database ||
            (database instanceof PostgresDatabase apg && PostgresSnapshotSupport.supportsCheckConstraintSnapshot(apg))) {
            return 1;
        }
        return -1;
    }

    /** Executes a single query to get check constraint metadata for a given table. */
    @Override
    public List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException {
        // For DB2, Db2z, MySQL and SQL Server the table query selects only CONSTRAINT_NAME, so the
        // body set below is null for their rows; the Oracle query also returns SEARCH_CONDITION.
        var sql = getAddToSql(database, table);
        List<Map<String, ?>> rows;
        try {
            // A null constraint name means MySQL gets no bound value and the PostgreSQL parameters
            // are built for the whole table.
            rows = executeQuery(sql, database, table, null);
        } catch (DatabaseException e) {
            // A missing table is recognised by message text only, and it produces an empty list
            // instead of an exception; any other database error is rethrown unchanged.
            if (isTableNotFoundError(e)) {
                Scope.getCurrentScope().getLog(getClass()).fine("Table " + table.getName() + " not found during check constraint query, returning empty");
                return new ArrayList<>();
            }
            throw e;
        }
        List<CheckConstraint> constraints = new ArrayList<>();
        for (Map<String, ?> row : rows) {
            // The name passes through correctObjectName, while the caller's own Table instance is
            // attached to every constraint.
            CheckConstraint constraint = new CheckConstraint()
                    .setName(cleanNameFromDatabase((String) row.get("CONSTRAINT_NAME"), database))
                    .setTable(table)
                    .setBody((String) row.get("SEARCH_CONDITION"));
            constraints.add(constraint);
        }
        return constraints;
    }

    /**
     * Executes a single query to get check constraint metadata for a given schema.
     * For MySQL with the Pro metadata service, delegates to that service.
     * For all other databases, executes SQL queries and uses correctObjectName() to sanitize
     * table names before they enter the snapshot system.
     */
    @Override
    public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // MariaDB is a MySQLDatabase too, so it takes this path whenever the resolved metadata
        // service is the Pro MySQL one; otherwise MySQL falls through to the SQL below.
        if (database instanceof MySQLDatabase) {
            DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory.getInstance().getService(database);
            if (metadataService instanceof ProMySQLDatabaseMetadataService proService) {
                List<Map<String, ?>> rows = proService.getCheckConstraints(database, schema, snapshot);
                // Rows from the Pro service are treated as belonging to the requested schema only,
                // so no cross-schema filtering is applied.
                return buildSchemaResult(rows, schema, database, false);
            }
        }

        // SQL query mode (used by MSSQL, DB2, and other databases)
        SqlResult sqlResult = getAddToSqlForSchema(schema, database, snapshot);
        // The cache key, the snapshot, the cross-schema flag and any bound parameters all go to
        // CachedQueryUtil, which supplies the rows.
        List<Map<String, ?>> rows = CachedQueryUtil.queryIfNotCached(
                sqlResult.fetchedAcrossSchemas, sqlResult.sql,
                "CheckConstraintSnapshotGenerator.allConstraints", snapshot, sqlResult.parameters);
        return buildSchemaResult(rows, schema, database, sqlResult.fetchedAcrossSchemas);
    }

    /**
     * Converts returned metadata rows into CheckConstraint objects, resolving table
     * references. Filters cross-schema constraints when fetchedAcrossSchemas is true.
     */
    private CheckConstraintSchemaResult buildSchemaResult(List<Map<String, ?>> rows, Schema schema,
                                                          Database database, boolean fetchedAcrossSchemas) {
        List<CheckConstraint> constraints = new ArrayList<>();
        for (Map<String, ?> metadata : rows) {
            // Name, body and status flags come from the mapper; the table is filled in below from
            // row and schema data.
            CheckConstraint constraint = mapResultToCheckConstraint(database, metadata);
            String tableCatalogName;
            String tableSchemaName;
            // Oracle rows carry their own OWNER, used as both catalog and schema because one query
            // may span several owners; other databases reuse the requested schema's names, trimmed
            // to null.
            if (database instanceof OracleDatabase) {
                tableCatalogName = (String) metadata.get("OWNER");
                tableSchemaName = (String) metadata.get("OWNER");
            } else {
                tableCatalogName = StringUtils.trimToNull(schema.getCatalogName());
                tableSchemaName = StringUtils.trimToNull(schema.getName());
            }
            // Every row must carry TABLE_NAME, since toString is called on it directly.
            String tableNameStr = StringUtils.trimToNull(metadata.get("TABLE_NAME").toString());
            String tableName = cleanNameFromDatabase(tableNameStr, database);
            constraint.setTable(new Table(tableCatalogName, tableSchemaName, tableName));
            // Rows are kept unless the query spanned schemas; then only rows whose owner equals
            // the requested schema name survive. For example, with APP requested and HR added from
            // scratch data, an HR row is dropped and an APP row kept.
            if (!fetchedAcrossSchemas || tableCatalogName.equals(schema.getName())) {
                constraints.add(constraint);
            }
        }
        // The flag is passed on so callers know the rows came from a query that covered more than
        // this schema.
        return new CheckConstraintSchemaResult(constraints, fetchedAcrossSchemas);
    }

    /**
     * Snapshots a single check constraint by name for a given database.
     */
    @Override
    public CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException {
        Table table = example.getTable();
        String sql = getSnapshotObjectSql(example, database, table);
        // Passing the example's name lets MySQL bind it to the placeholder in its
        // single-constraint SQL.
        List<Map<String, ?>> rows = executeQuery(sql, database, table, example.getName());

        // No matching row means the constraint does not exist, reported as null and not as an
        // error.
        if (rows.isEmpty()) {
            return null;
        }

        try {
            // More than one row is treated as an error: it is logged with the SQL that produced it
            // and rethrown.
            JdbcUtil.requiredSingleResult(rows);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Error snapshotting " + example + " with result set of " + sql, e);
            throw e;
        }

        Map<String, ?> metadata = rows.get(0);
        CheckConstraint checkConstraint = mapResultToCheckConstraint(database, metadata);
        // The table is taken from the example, not rebuilt from the row, so the result keeps the
        // caller's table object.
        checkConstraint.setTable(table);
        return checkConstraint;
    }

    /**
     * Converts raw database metadata into a CheckConstraint object.
     */
    protected CheckConstraint mapResultToCheckConstraint(Database database, Map<String, ?> metadata) {
        CheckConstraint checkConstraint = new CheckConstraint();
        checkConstraint.setName((String) metadata.get("CONSTRAINT_NAME"));
        // trimToNull turns a blank or whitespace-only condition into null.
        checkConstraint.setBody(StringUtils.trimToNull((String) metadata.get("SEARCH_CONDITION")));
        if (database instanceof PostgresDatabase) {
            // Both here and for Oracle, STATUS must be present; any value other than exactly
            // "ENABLED" marks the constraint disabled.
            checkConstraint.setDisabled(!metadata.get("STATUS").equals("ENABLED"));
        } else if (database instanceof OracleDatabase) {
            checkConstraint.setDisabled(!metadata.get("STATUS").equals("ENABLED"));
            // Only a VALIDATED value equal to "VALIDATED", ignoring case, sets validate; "NOT
            // VALIDATED" gives false.
            checkConstraint.setValidate("VALIDATED".equalsIgnoreCase(metadata.get("VALIDATED").toString()));
        } else if (database instanceof MySQLDatabase) {
            String body = checkConstraint.getBody();
            if (body != null) {
                // MySQL returns quotes inside the check clause escaped, so a body such as a <>
                // \'x\' becomes a <> 'x'.
                checkConstraint.setBody(body.replace("\\'", "'"));
            }
            // None of the SQL in this class selects ENFORCED for MySQL, so for those rows the
            // value is null and the constraint stays enabled; only "NOT ENFORCED", in any case,
            // disables it.
            String enforcedValue = (String) metadata.get("ENFORCED");
            if (enforcedValue != null && enforcedValue.toUpperCase().equals("NOT ENFORCED")) {
                checkConstraint.setDisabled(true);
            } else {
                checkConstraint.setDisabled(false); //default back to false in case records where ENFORCED is null
            }
            if (database instanceof MariaDBDatabase) {
                // CONSTRAINT_LEVEL appears only when the schema query added the LEVEL column; a
                // value of "Column", ignoring case, marks the constraint column-level, and any
                // other value leaves the flag unchanged.
                String level = (String) metadata.get("CONSTRAINT_LEVEL");
                if ("Column".equalsIgnoreCase(level)) {
                    checkConstraint.setColumnLevel(true);
                }
            }
        } else if (database instanceof AbstractDb2Database) {
            // Only ENFORCED equal to "Y" counts as enabled; the z/OS queries select a literal 'Y',
            // so those constraints are always enabled.
            checkConstraint.setDisabled(!metadata.get("ENFORCED").equals("Y"));
        } else if (database instanceof MSSQLDatabase) {
            // IS_DISABLED is cast directly to Boolean, so the driver must return that column as a
            // Boolean.
            checkConstraint.setDisabled((Boolean) metadata.get("IS_DISABLED"));
        }
        return checkConstraint;
    }

    /**
     * Falls back to the database's default schema when the example has no schema or its schema has
     * no name; only the MySQL single-constraint SQL uses it.
     */
    private static String schemaNameOrDefault(DatabaseObject example, Database database) {
        Schema schema = example.getSchema();
        String schemaName = schema == null ? null : schema.getName();

        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }

        return schemaName;
    }

    /**
     * Builds the SQL that fetches one constraint by name, with its table scope; every branch
     * returns, and an unsupported type ends in the throw at the bottom.
     */
    private String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
        if (database instanceof PostgresDatabase) {
            // PostgreSQL SQL comes from the generator; its placeholder values are supplied later
            // by executeQuery.
            CheckConstraintSnapshotGenerator generator = new PostgresCheckConstraintSnapshotGenerator();
            return generator.getSnapshotObjectSql(example, database, table);
        } else if (database instanceof OracleDatabase) {
            // Oracle filters are added only for values present: the name, then the table, then the
            // owner, taken from the table schema's catalog name.
            String sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints " +
                    " WHERE constraint_type = 'C'";
            if (example.getName() != null) {
                sql += " and constraint_name='" + database.escapeStringForDatabase(example.getName()) + "'";
            }
            if (((CheckConstraint) example).getTable() != null) {
                sql += " and table_name='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'";
                if (((CheckConstraint) example).getTable().getSchema() != null && ((CheckConstraint) example).getTable().getSchema().getCatalogName() != null) {
                    sql += " and owner='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "'";
                }
            }
            return sql;
        } else if (database instanceof DB2Database) {
            // Joining TABCONST supplies ENFORCED for the status mapping; rows with CHECKS.TYPE 'S'
            // are excluded, and the example must have a table with a schema.
            return "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED, " +
                    "CHECKS.TABNAME AS TABLE_NAME " +
                    "FROM SYSCAT.CHECKS CHECKS " +
                    "INNER JOIN SYSCAT.TABCONST TABCONST ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND " +
                    "TABCONST.TABNAME=CHECKS.TABNAME " +
                    "WHERE CHECKS.TYPE != 'S' " +
                    "AND CHECKS.TABSCHEMA='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "'" +
                    " AND CHECKS.TABNAME='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'" +
                    "AND CHECKS.CONSTNAME='" + database.escapeStringForDatabase(example.getName()) + "'";
        } else if (database instanceof Db2zDatabase) {
            // SYSIBM.SYSCHECKS has no enforcement column here, so 'Y' is selected as a literal to
            // keep the mapper's ENFORCED check uniform.
            return "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME " +
                    "FROM SYSIBM.SYSCHECKS " +
                    "WHERE TBOWNER='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getSchema().getCatalogName()) + "'" +
                    " AND TBNAME='" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'" +
                    "AND CHECKNAME='" + database.escapeStringForDatabase(example.getName()) + "'";
        } else if (database instanceof MySQLDatabase) {
            // This query returns no ENFORCED column and filters by table and constraint name, which
            // is bound. MariaDB names check constraints per table, so its join matches the table too.
            return "select tc.TABLE_SCHEMA, tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE AS SEARCH_CONDITION " +
                    "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc inner join INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc " +
                    "ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME AND tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA " +
                    "AND tc.CONSTRAINT_CATALOG = cc.CONSTRAINT_CATALOG " +
                    (database instanceof MariaDBDatabase ? "AND tc.TABLE_NAME = cc.TABLE_NAME " : "") + "where " +
                    "tc.CONSTRAINT_TYPE = 'CHECK' and tc.TABLE_SCHEMA = '" + database.escapeStringForDatabase(schemaNameOrDefault(example, database)) +
                    "'" + " and tc.TABLE_NAME = '" + database.escapeStringForDatabase(((CheckConstraint) example).getTable().getName()) + "'" +
                    " and tc.CONSTRAINT_NAME = ?";
        } else if (database instanceof MSSQLDatabase) {
            String rawSchemaName = example.getSchema() == null ? null : example.getSchema().getName();
            // The schema name is lowercased, with "dbo" when absent, and compared against
            // lower(sys.schemas.name), so schema matching ignores case; the table name comes from
            // the table argument.
            String schemaName = database.escapeStringForDatabase(rawSchemaName == null ? "dbo" : rawSchemaName.toLowerCase());

            return "SELECT  sys.objects.name AS CONSTRAINT_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED " +
                    "FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + schemaName + "'" +
                    " INNER JOIN syscomments ON syscomments.id = sys.objects.object_id " +
                    "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.name='" + database.escapeStringForDatabase(table.getName()) +
                      "' and parent.type_desc='USER_TABLE' " +
                    "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id " +
                    "where objects.type_desc='CHECK_CONSTRAINT' and " +
                    "sys.objects.name='" + database.escapeStringForDatabase(example.getName()) + "'";
        }
        // Reached only when no branch above matched the database type.
        throw LiquibaseErrors.enrich(new UnsupportedCheckConstraintDatabaseException(), "LB-DBO-0002", database.getShortName());
    }

    /** Generates the SQL to get all check constraints for a single table. */
    private String getAddToSql(Database database, Table table) {
        // Builds the SQL listing the check constraints of one table; the result feeds
        // getCheckConstraintsForTable.
        if (database instanceof PostgresDatabase) {
            CheckConstraintSnapshotGenerator generator = new PostgresCheckConstraintSnapshotGenerator();
            return generator.getAddToSql(database, table);
        } else if (database instanceof OracleDatabase) {
            // The owner filter is added only when the table has a schema, and it uses that
            // schema's catalog name as the owner.
            String sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints " +
                    " WHERE constraint_type = 'C' and table_name='" + database.escapeStringForDatabase(table.getName()) + "'";

            if (table.getSchema() != null) {
                sql += " and owner='" + database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "'";
            }
            return sql;
        } else if (database instanceof DB2Database) {
            // Only constraint names are selected, and rows with TYPE 'S' are excluded; the table's
            // schema must be non-null.
            return "SELECT CONSTNAME AS CONSTRAINT_NAME FROM SYSCAT.CHECKS WHERE TABSCHEMA='" +
                    database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "' AND TYPE != 'S' AND TABNAME='" +
                    database.escapeStringForDatabase(table.getName()) + "'";
        } else if (database instanceof Db2zDatabase) {
            // DB2 for z/OS supports check constraint snapshot
            return "SELECT CHECKNAME AS CONSTRAINT_NAME FROM SYSIBM.SYSCHECKS WHERE TBOWNER='" +
                    database.escapeStringForDatabase(table.getSchema().getCatalogName()) + "' AND TBNAME='" +
                    database.escapeStringForDatabase(table.getName()) + "'";
        } else if (database instanceof MySQLDatabase) {
            // MySQL filters by the schema's name, not its catalog name.
            return "select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where " +
                    "CONSTRAINT_TYPE = 'CHECK' and TABLE_SCHEMA = '" + database.escapeStringForDatabase(table.getSchema().getName()) +
                    "'" + "and TABLE_NAME = '" + database.escapeStringForDatabase(table.getName()) + "'";
        } else if (database instanceof MSSQLDatabase) {
            Schema schema = table.getSchema();
            // Here the schema name comes from getJdbcSchemaName and is matched exactly, unlike the
            // other SQL Server queries, which lowercase and default to dbo.
            String schemaName = database.escapeStringForDatabase(((MSSQLDatabase) database).getJdbcSchemaName(schema.toCatalogAndSchema()));
            return "SELECT  sys.objects.name AS CONSTRAINT_NAME " +
                    "FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and sys.schemas.name='" + schemaName + "'" +
                    " INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id " +
                    "and parent.name='" + database.escapeStringForDatabase(table.getName()) +
                    "' and parent.type_desc='USER_TABLE' " +
                    "where objects.type_desc='CHECK_CONSTRAINT'";
        }
        // Reached only when no branch above matched the database type.
        throw LiquibaseErrors.enrich(new UnsupportedCheckConstraintDatabaseException(), "LB-DBO-0002", database.getShortName());
    }

    /**
     * Builds the appropriate SQL query to get all check constraints for a schema,
     * and determines whether fetchedAcrossSchemas applies.
     */
    private SqlResult getAddToSqlForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only the Oracle branch below sets this to true; PostgreSQL reports its own value from
        // the generator.
        boolean fetchedAcrossSchemas = false;
        String sql;
        if (database instanceof PostgresDatabase) {
            CheckConstraintSnapshotGenerator.SqlExt sqlExt = new PostgresCheckConstraintSnapshotGenerator()
                .getAddToSqlForSchema(schema, snapshot, database);
            // PostgreSQL returns early because its SQL carries bound parameters, which the other
            // branches never have.
            return new SqlResult(sqlExt.getSql(), sqlExt.isFetchedAcrossSchemas(), sqlExt.getParameters());
        } else if (database instanceof OracleDatabase) {
            // Oracle rows with a null SEARCH_CONDITION are excluded from the schema query up
            // front.
            sql = "SELECT OWNER, CONSTRAINT_NAME, TABLE_NAME, SEARCH_CONDITION, STATUS, VALIDATED FROM all_constraints " +
                    " WHERE constraint_type = 'C' AND SEARCH_CONDITION IS NOT NULL ";

            // 11g doesn't support a query on SEARCH_CONDITION_VC that gets all non-null values
            // Assume that we are only interested in excluding check constraints where body=`"column" IS NOT NULL`
            // This filter WILL exclude all check constraints with bodies of exactly `"column" IS NOT NULL`
            if (database.getDatabaseMajorVersion() > 11) {
                sql += "AND NOT(REGEXP_LIKE(SEARCH_CONDITION_VC, '^\"\\w+\" IS NOT NULL$')) ";
            }
            // When the snapshot's scratch data holds an all-catalogs string, it is spliced into
            // the IN list as given, and the flag set here makes buildSchemaResult filter rows back
            // to the requested owner.
            String allCatalogs = (String) snapshot.getScratchData(DatabaseSnapshot.ALL_CATALOGS_STRING_SCRATCH_KEY);
            if (allCatalogs == null) {
                sql += " and owner='" + database.escapeStringForDatabase(schema.getCatalogName()) + "'";
            } else {
                sql += " and owner IN ('" + database.escapeStringForDatabase(schema.getCatalogName()) + "', " + allCatalogs + ")";
                fetchedAcrossSchemas = true;
            }
        } else if (database instanceof DB2Database) {
            // The join removes rows with TYPE 'S', and constraints named RCT and RCT_OFLOW are
            // excluded as well.
            sql = "SELECT CHECKS.CONSTNAME AS CONSTRAINT_NAME, CHECKS.TEXT AS SEARCH_CONDITION, TABCONST.ENFORCED AS ENFORCED, " +
                    "CHECKS.TABNAME AS TABLE_NAME " +
                    "FROM SYSCAT.CHECKS CHECKS " +
                    "INNER JOIN SYSCAT.TABCONST TABCONST ON TABCONST.CONSTNAME=CHECKS.CONSTNAME AND TABCONST.TABSCHEMA=CHECKS.TABSCHEMA AND " +
                    "TABCONST.TABNAME=CHECKS.TABNAME AND CHECKS.TYPE != 'S' " +
                    "WHERE CHECKS.TABSCHEMA='" + database.escapeStringForDatabase(schema.getCatalogName()) + "'" +
                    "AND CHECKS.CONSTNAME != 'RCT' AND CHECKS.CONSTNAME != 'RCT_OFLOW'";
        } else if (database instanceof Db2zDatabase) {
            // As in the single-constraint query, ENFORCED is the literal 'Y'.
            sql = "SELECT CHECKNAME AS CONSTRAINT_NAME, CHECKCONDITION AS SEARCH_CONDITION, 'Y' AS ENFORCED, TBNAME AS TABLE_NAME " +
                    "FROM SYSIBM.SYSCHECKS " +
                    "WHERE TBOWNER='" + database.escapeStringForDatabase(schema.getCatalogName()) + "'";
        } else if (database instanceof MySQLDatabase) {
            // The LEVEL column is requested only on MariaDB versions that have it; the join
            // matches on constraint name, schema and catalog, but not on table name.
            String levelColumn = hasMariaDbLevelColumn(database) ? ", cc.LEVEL AS CONSTRAINT_LEVEL " : " ";
            sql = "select tc.TABLE_SCHEMA, tc.TABLE_NAME, tc.CONSTRAINT_NAME, cc.CHECK_CLAUSE AS SEARCH_CONDITION"
                    + levelColumn
                    + "from INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc "
                    + "inner join INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc "
                    + "ON tc.CONSTRAINT_NAME = cc.CONSTRAINT_NAME "
                    + "AND tc.CONSTRAINT_SCHEMA = cc.CONSTRAINT_SCHEMA "
                    + "AND tc.CONSTRAINT_CATALOG = cc.CONSTRAINT_CATALOG "
                    + "where CONSTRAINT_TYPE = 'CHECK' and TABLE_SCHEMA = '" + database.escapeStringForDatabase(schema.getName()) + "'";
        } else if (database instanceof MSSQLDatabase) {
            // A null schema name becomes "dbo"; otherwise it is lowercased to match
            // lower(sys.schemas.name).
            String schemaName = database.escapeStringForDatabase((schema.getName() == null) ? "dbo" : schema.getName().toLowerCase());
            sql = "SELECT  sys.objects.name AS CONSTRAINT_NAME, parent.name as TABLE_NAME, syscomments.text AS SEARCH_CONDITION, IS_DISABLED as IS_DISABLED " +
                    "FROM sys.objects INNER JOIN sys.schemas ON sys.objects.schema_id = sys.schemas.schema_id and lower(sys.schemas.name)='" + schemaName + "'" +
                    " INNER JOIN syscomments ON syscomments.id = sys.objects.object_id " +
                    "INNER JOIN sys.objects parent on objects.parent_object_id=parent.object_id and parent.type_desc='USER_TABLE' " +
                    "INNER JOIN sys.check_constraints ON check_constraints.object_id = sys.objects.object_id " +
                    "where objects.type_desc='CHECK_CONSTRAINT'";
        }
        else {
            // Reached for any database type not handled above, including those that scored -1 in
            // getPriority.
            throw LiquibaseErrors.enrich(new UnsupportedCheckConstraintDatabaseException(), "LB-DBO-0002", database.getShortName());
        }

        // Non-PostgreSQL queries bind nothing, so the varargs parameters are an empty array.
        return new SqlResult(sql, fetchedAcrossSchemas);
    }

    /**
     * Pairs the SQL with whether its rows may include schemas other than the one requested, and the values it binds.
     */
    private record SqlResult(String sql, boolean fetchedAcrossSchemas, Object... parameters) {}

    private List<Map<String, ?>> executeQuery(String rawSql, Database database, Table table, String constraintName) throws DatabaseException {
        // The metadata service for the database runs the SQL, so its results follow that service's
        // behavior.
        DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory.getInstance().getService(database);
        // Runs the raw SQL through the database's metadata service. PostgreSQL's SQL binds its
        // values; MySQL's single-constraint SQL binds the constraint name.
        return metadataService.executeQuery(rawSql, database instanceof PostgresDatabase
                ? PostgresCheckConstraintSnapshotGenerator.parameters(database, table, constraintName)
                : database instanceof MySQLDatabase && constraintName != null ? List.of(constraintName) : new ArrayList<>(), database);
    }

    /**
     * Cleans a name from database using {@link Database#correctObjectName(String, Class)}.
     */
    private static String cleanNameFromDatabase(String objectName, Database database) {
        // Object names from the database pass through correctObjectName, which adjusts them to the
        // case rules the database applies to check constraints.
        return database.correctObjectName(objectName, CheckConstraint.class);
    }

    /**
     * Detection is text-based: a null message counts as not-found false, and only the two listed
     * substrings match.
     */
    private static boolean isTableNotFoundError(DatabaseException e) {
        String message = e.getMessage();
        if (message == null) {
            return false;
        }
        return message.contains("does not exist")
                || message.contains("TABLE_OR_VIEW_NOT_FOUND");
    }

    /**
     * Returns true if the database supports the LEVEL column in INFORMATION_SCHEMA.CHECK_CONSTRAINTS.
     * This column was added in MariaDB 10.5.10.
     */
    public static boolean hasMariaDbLevelColumn(Database database) {
        // Any non-MariaDB database, plain MySQL included, never gets the LEVEL column.
        if (!(database instanceof MariaDBDatabase)) {
            return false;
        }
        try {
            int major = database.getDatabaseMajorVersion();
            int minor = database.getDatabaseMinorVersion();
            int patch = ((MySQLDatabase) database).getDatabasePatchVersion();
            // True from 10.5.10 upward. For example, 10.5.10 gives true, 10.5.9 gives false,
            // 10.6.0 gives true through minor > 5, and 11.0.0 gives true through major > 10.
            return major > 10
                    || (major == 10 && minor > 5)
                    || (major == 10 && minor == 5 && patch >= 10);
        } catch (DatabaseException e) {
            // If the version cannot be read, the column is left out, so CONSTRAINT_LEVEL is absent
            // and no constraint is marked column-level.
            Scope.getCurrentScope().getLog(StandardCheckConstraintService.class)
                    .warning("Unable to determine MariaDB version, omitting LEVEL column from check constraint query", e);
            return false;
        }
    }
}
