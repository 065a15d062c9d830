package liquibase.diff.output.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.View;
import liquibase.util.DependencyUtil;
import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL dependency parser, called behind its licence check: a view reading another view ranks after it.
 */
class PostgresDatabaseDependencyParserTest {

    private static final String SCHEMA = "test_deps";

    @Test
    void aViewOnAViewRanksAfterIt() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".person (id int, name varchar(50))",
                "CREATE VIEW " + SCHEMA + ".v_base AS SELECT id, name FROM " + SCHEMA + ".person",
                "CREATE VIEW " + SCHEMA + ".v_top AS SELECT id FROM " + SCHEMA + ".v_base");
        Database database = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL, TestDatabases.USER,
                TestDatabases.PASSWORD, null, null);
        try {
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                    new CatalogAndSchema(null, SCHEMA), database, new SnapshotControl(database, View.class));
            PostgresDatabaseDependencyParser parser = new PostgresDatabaseDependencyParser();
            DependencyUtil.DependencyGraph<String> graph = new DependencyUtil.DependencyGraph<>(node -> { });
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put("referenceSnapshot", snapshot);
            Scope.child(scopeValues, () -> {
                parser.addViewDependencies(graph, List.of(SCHEMA));
                parser.calculateDependencyLevels(graph, List.of(SCHEMA));
            });

            View base = snapshot.get(new View(null, SCHEMA, "v_base"));
            View top = snapshot.get(new View(null, SCHEMA, "v_top"));
            assertEquals(0, base.getAttribute("viewDependencyLevel", Integer.class));
            assertEquals(1, top.getAttribute("viewDependencyLevel", Integer.class));
            assertTrue(parser.getTypeRank(top) > parser.getTypeRank(base));
        } finally {
            database.close();
            sql("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }
}
