package com.dradedex.liquibase.ext.storedlogic.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.StandardCheckConstraintService;
import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

/**
 * The function generator and the check constraint service check the licence in getPriority, so they are
 * called directly on a snapshot of the schema.
 */
class FunctionAndCheckConstraintSnapshotTest {

    private static Map<String, Function> functions(Database database, CatalogAndSchema catalogAndSchema, Schema[] schemaOut) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(catalogAndSchema, database,
                new SnapshotControl(database, Schema.class));
        Schema schema = snapshot.get(Schema.class).iterator().next();
        new FunctionSnapshotGenerator().addTo(schema, snapshot);
        schemaOut[0] = schema;
        Map<String, Function> byName = new TreeMap<>();
        schema.getDatabaseObjects(Function.class).forEach(f -> byName.put(f.getName(), f));
        return byName;
    }

    private static Map<String, CheckConstraint> checks(Database database, Schema schema) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(schema.toCatalogAndSchema(), database,
                new SnapshotControl(database, Schema.class));
        Map<String, CheckConstraint> byName = new TreeMap<>();
        new StandardCheckConstraintService().getCheckConstraintsForSchema(schema, database, snapshot).constraints()
                .forEach(c -> byName.put(c.getName(), c));
        return byName;
    }

    @Test
    void postgresFunctionsAndCheckConstraintsAreFound() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_fn CASCADE");
            s.execute("CREATE SCHEMA test_fn");
            s.execute("CREATE FUNCTION test_fn.plus(a integer, b integer) RETURNS integer LANGUAGE sql AS 'SELECT a + b'");
            s.execute("CREATE FUNCTION test_fn.plus(a text, b text) RETURNS text LANGUAGE sql AS 'SELECT a || b'");
            s.execute("CREATE PROCEDURE test_fn.proc() LANGUAGE sql AS 'SELECT 1'");
            s.execute("CREATE TABLE test_fn.item (price int CONSTRAINT price_positive CHECK (price > 0), qty int)");
            s.execute("ALTER TABLE test_fn.item ADD CONSTRAINT qty_small CHECK (qty < 10) NOT VALID");
            Database database = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL, TestDatabases.USER,
                    TestDatabases.PASSWORD, null, null);
            try {
                Schema[] schema = new Schema[1];
                Map<String, Function> functions = functions(database, new CatalogAndSchema(null, "test_fn"), schema);
                assertEquals(List.of("plus(a integer, b integer)", "plus(a text, b text)"), List.copyOf(functions.keySet()));
                Function plus = functions.get("plus(a integer, b integer)");
                assertEquals("plus", plus.getFunctionName());
                assertTrue(plus.getBody().startsWith("CREATE OR REPLACE FUNCTION test_fn.plus(a integer, b integer)"), plus.getBody());

                // One function snapshotted alone picks its overload.
                Function example = new Function().setFunctionName("plus").setArguments("a text, b text");
                example.setName("plus(a text, b text)").setSchema(schema[0]);
                Function single = (Function) new FunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
                assertTrue(single.getBody().contains("a || b"), single.getBody());

                Map<String, CheckConstraint> checks = checks(database, schema[0]);
                assertEquals("(price > 0)", checks.get("price_positive").getBody());
                assertEquals("item", checks.get("price_positive").getTable().getName());
                assertFalse(checks.get("price_positive").isDisabled());
                assertEquals("(qty < 10)", checks.get("qty_small").getBody());
                // One table's constraints, and one constraint alone by its name.
                StandardCheckConstraintService service = new StandardCheckConstraintService();
                assertEquals(2, service.getCheckConstraintsForTable(checks.get("qty_small").getTable(), database).size());
                assertEquals("(qty < 10)", service.snapshotCheckConstraint(checks.get("qty_small"), database).getBody());
            } finally {
                database.close();
                s.execute("DROP SCHEMA test_fn CASCADE");
            }
        }
    }

    @Test
    void mariadbFunctionsAndCheckConstraintsAreFound() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.MARIADB_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS test_fn");
            s.execute("CREATE DATABASE test_fn");
            s.execute("CREATE FUNCTION test_fn.twice(x INT) RETURNS INT DETERMINISTIC RETURN x * 2");
            s.execute("CREATE TABLE test_fn.item (price INT CHECK (price > 0), qty INT, CONSTRAINT qty_small CHECK (qty < 10))");
            Database database = DatabaseFactory.getInstance().openDatabase(TestDatabases.MARIADB_URL, TestDatabases.USER,
                    TestDatabases.PASSWORD, null, null);
            try {
                Schema[] schema = new Schema[1];
                Map<String, Function> functions = functions(database, new CatalogAndSchema("test_fn", null), schema);
                assertEquals(List.of("twice"), List.copyOf(functions.keySet()));
                String body = functions.get("twice").getBody();
                assertTrue(body.startsWith("CREATE FUNCTION `twice`"), body);

                Function example = new Function();
                example.setName("twice").setSchema(schema[0]);
                Function single = (Function) new FunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, example);
                assertTrue(single.getBody().startsWith("CREATE FUNCTION `twice`"), single.getBody());

                Map<String, CheckConstraint> checks = checks(database, schema[0]);
                assertEquals("`qty` < 10", checks.get("qty_small").getBody());
                assertEquals("`price` > 0", checks.get("price").getBody());
                assertEquals(Boolean.TRUE, checks.get("price").isColumnLevel());
                // One constraint alone by its name, on a table with two.
                assertEquals("`qty` < 10", new StandardCheckConstraintService().snapshotCheckConstraint(checks.get("qty_small"), database).getBody());
            } finally {
                database.close();
                s.execute("DROP DATABASE test_fn");
            }
        }
    }
}
