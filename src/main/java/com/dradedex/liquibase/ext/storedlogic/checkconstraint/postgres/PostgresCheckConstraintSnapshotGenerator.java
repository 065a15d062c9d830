package com.dradedex.liquibase.ext.storedlogic.checkconstraint.postgres;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * The PostgreSQL check constraint SQL: pg_constraint rows of type 'c', with the condition as
 * pg_get_expr gives it. PostgreSQL cannot disable a check constraint, so every one is ENABLED; one
 * added NOT VALID is not validated.
 */
public class PostgresCheckConstraintSnapshotGenerator extends CheckConstraintSnapshotGenerator {

    /**
     * contype 'c' selects check constraints only. pg_get_expr turns the stored conbin expression
     * into text, read against the constraint's table.
     */
    private static final String SELECT = "SELECT n.nspname AS TABLE_SCHEMA, cl.relname AS TABLE_NAME, "
            + "c.conname AS CONSTRAINT_NAME, pg_get_expr(c.conbin, c.conrelid) AS SEARCH_CONDITION, "
            + "'ENABLED' AS STATUS, CASE WHEN c.convalidated THEN 'VALIDATED' ELSE 'NOT VALIDATED' END AS VALIDATED "
            + "FROM pg_constraint c "
            + "JOIN pg_class cl ON cl.oid = c.conrelid "
            + "JOIN pg_namespace n ON n.oid = cl.relnamespace "
            + "WHERE c.contype = 'c'";

    /**
     * The values getAddToSql binds (schema and table name), then the constraint name, which
     * getSnapshotObjectSql binds too, when one is given.
     */
    public static List<String> parameters(Database database, Table table, String constraintName) {
        // Order matches the placeholders: schema, table, then constraint name, e.g. public,
        // orders, ck_amount.
        List<String> values = new ArrayList<>(List.of(schemaName(table.getSchema(), database), table.getName()));
        if (constraintName != null) {
            values.add(constraintName);
        }
        return values;
    }

    private static String schemaName(Schema schema, Database database) {
        String name = schema == null ? null : schema.toCatalogAndSchema().customize(database).getSchemaName();
        // Falls back to the database's default schema when no schema, or no schema name, is given.
        return name == null ? database.getDefaultSchemaName() : name;
    }

    @Override
    public String getSnapshotObjectSql(DatabaseObject example, Database database, Table table) {
        // Extends the table query, so its three placeholders take the schema, table and constraint
        // name in the order parameters gives.
        return getAddToSql(database, table) + " AND c.conname = ?";
    }

    @Override
    public String getAddToSql(Database database, Table table) {
        return SELECT + " AND n.nspname = ? AND cl.relname = ?";
    }

    @Override
    public SqlExt getAddToSqlForSchema(Schema schema, DatabaseSnapshot snapshot, Database database) {
        // nspname limits the rows to one schema, so fetchedAcrossSchemas is false. The one bound
        // value is the schema name, and rows come by table, then constraint name.
        return new SqlExt(SELECT + " AND n.nspname = ? ORDER BY cl.relname, c.conname", false, schemaName(schema, database));
    }
}
