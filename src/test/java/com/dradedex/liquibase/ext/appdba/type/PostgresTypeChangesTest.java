package com.dradedex.liquibase.ext.appdba.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the type changes against the PostgreSQL test database; each test gets fresh schemas.
 */
class PostgresTypeChangesTest {

    private Connection connection;
    private Statement sql;

    @BeforeEach
    void createSchemas() throws Exception {
        connection = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
        sql = connection.createStatement();
        // CASCADE removes types and views left by a failed run, so the create does not fail.
        for (String schema : new String[]{"test_ev", "test_ct", "test_ct2"}) {
            sql.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            sql.execute("CREATE SCHEMA " + schema);
        }
    }

    @AfterEach
    void dropSchemas() throws Exception {
        for (String schema : new String[]{"test_ev", "test_ct", "test_ct2"}) {
            sql.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
        // The connection is closed last because the statement belongs to it.
        connection.close();
    }

    private CommandScope command(String name) throws Exception {
        return new CommandScope(name)
                .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_ev")
                .addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", "changelogs/types/enum-and-view.xml");
    }

    @Test
    void enumAndViewChangesApplyShowTheirSqlAndRollBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindLicenceGate.run(command("updateSql"), out);
        String updateSql = out.toString();
        // The label it's ok comes out with its quote doubled, as SQL string literals require.
        assertTrue(updateSql.contains("CREATE TYPE test_ev.mood AS ENUM ('sad', 'it''s ok', 'happy')"), updateSql);
        assertTrue(updateSql.contains("ALTER VIEW test_ev.v1 RENAME COLUMN a TO x"), updateSql);

        BehindLicenceGate.run(command("update"));
        // Ordering by enumsortorder gives declaration order, not alphabetical order.
        assertEquals(List.of("sad", "it's ok", "happy"),
                strings("SELECT e.enumlabel FROM pg_enum e JOIN pg_type t ON t.oid = e.enumtypid "
                        + "JOIN pg_namespace n ON n.oid = t.typnamespace WHERE n.nspname = 'test_ev' ORDER BY e.enumsortorder"));
        // Column a of v1 is now x, and b is unchanged.
        assertEquals(List.of("x", "b"), columns("test_ev", "v1"));
        assertEquals(List.of("y", "z"), columns("test_ev", "v2"));

        BehindLicenceGate.run(command("rollbackCount").addArgumentValue("count", 4));
        assertEquals(List.of(), strings("SELECT typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace "
                + "WHERE n.nspname = 'test_ev' AND t.typtype = 'e'"));
        // No columns means the view v1 no longer exists.
        assertEquals(List.of(), columns("test_ev", "v1"));

        // The bundled change undone alone: renames back, then the view dropped and created with the old body.
        BehindLicenceGate.run(command("update"));
        // After a fresh update, undoing two change sets gives v1 its column a back and leaves v2
        // with a single column a.
        BehindLicenceGate.run(command("rollbackCount").addArgumentValue("count", 2));
        assertEquals(List.of("a", "b"), columns("test_ev", "v1"));
        assertEquals(List.of("a"), columns("test_ev", "v2"));
    }

    /**
     * The composite type changes check the licence in validate(), so their change sets run here without the
     * validation step that holds the check, the way update runs each change set after validating it.
     */
    @Test
    void compositeTypeChangesApplyAndRollBackBehindTheirLicenceCheck() throws Exception {
        ResourceAccessor accessor = new ClassLoaderResourceAccessor();
        // The URL has no currentSchema; the changelog names its schemas itself.
        Database database = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL, TestDatabases.USER,
                TestDatabases.PASSWORD, null, accessor);
        try {
            DatabaseChangeLog changeLog = ChangeLogParserFactory.getInstance()
                    .getParser("changelogs/types/composite-types.xml", accessor)
                    .parse("changelogs/types/composite-types.xml", new ChangeLogParameters(database), accessor);
            List<ChangeSet> changeSets = changeLog.getChangeSets();
            // The first change, validated on its own, is refused.
            assertFalse(changeSets.get(0).getChanges().get(0).validate(database).getErrorMessages().isEmpty(),
                    "without a licence the change is refused");

            // Only the first six change sets run here; the seventh runs later, after the type has
            // been moved by hand.
            for (ChangeSet changeSet : changeSets.subList(0, 6)) {
                changeSet.execute(changeLog, null, database);
            }
            assertEquals(List.of("postcode bigint", "city text"), attributes("test_ct2", "location"));
            assertEquals(List.of("C"), strings("SELECT c.collname FROM pg_attribute a JOIN pg_type t ON t.typrelid = a.attrelid "
                    + "JOIN pg_collation c ON c.oid = a.attcollation WHERE t.typname = 'location' AND a.attname = 'city'"));

            // Schema move, type rename and attribute rename have rollbacks; the attribute alter has none.
            for (int i = 4; i >= 2; i--) {
                // Rolled back newest first, from 4 down to 2, so each undo sees the state its own
                // change left.
                changeSets.get(i).rollback(database);
            }
            // The type is back in test_ct under its first name.
            assertEquals(List.of("zip bigint", "city text"), attributes("test_ct", "address"));
            // Change set 0 created the type, so its rollback drops it.
            changeSets.get(0).rollback(database);
            assertEquals(List.of(), attributes("test_ct", "address"));

            changeSets.get(0).execute(changeLog, null, database);
            // Moving and renaming by SQL lets change set 6 find test_ct2.location without running
            // change sets 1 to 5.
            sql.execute("ALTER TYPE test_ct.address SET SCHEMA test_ct2");
            sql.execute("ALTER TYPE test_ct2.address RENAME TO location");
            changeSets.get(6).execute(changeLog, null, database);
            // Change set 6 leaves test_ct2.location with no attributes.
            assertEquals(List.of(), attributes("test_ct2", "location"));
        } finally {
            database.close();
        }
    }

    /**
     * Gives each attribute's name and formatted type in declaration order; attnum > 0 skips system
     * columns, and dropped attributes are left out.
     */
    private List<String> attributes(String schema, String type) throws Exception {
        return strings("SELECT a.attname || ' ' || format_type(a.atttypid, a.atttypmod) FROM pg_attribute a "
                + "JOIN pg_type t ON t.typrelid = a.attrelid JOIN pg_namespace n ON n.oid = t.typnamespace "
                + "WHERE n.nspname = '" + schema + "' AND t.typname = '" + type + "' AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum");
    }

    /**
     * Gives column names in ordinal order, or an empty list when the table or view does not exist.
     */
    private List<String> columns(String schema, String view) throws Exception {
        return strings("SELECT column_name FROM information_schema.columns WHERE table_schema = '" + schema
                + "' AND table_name = '" + view + "' ORDER BY ordinal_position");
    }

    /**
     * Returns the first column of each row as a string, in result order.
     */
    private List<String> strings(String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery(query)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }
}
