package com.dradedex.liquibase.ext.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawSqlStatement;
import liquibase.exception.Enrichable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changesets with runWith:psql run through the psql binary against the local PostgreSQL; the
 * sqlplus and sqlcmd executors are found by name, and sqlcmd (not installed here) is followed up to
 * its executable check.
 */
class NativeToolExecutorTest {

    private static final String SCHEMA = "test_psql";

    private Connection connection;

    @BeforeEach
    void createSchema() throws Exception {
        connection = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
        try (Statement s = connection.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            s.execute("CREATE SCHEMA " + SCHEMA);
        }
    }

    @AfterEach
    void dropSchema() throws Exception {
        try (Statement s = connection.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
        connection.close();
    }

    private void update(String changelog) throws Exception {
        update(changelog, TestDatabases.PG_URL);
    }

    private void update(String changelog, String url) throws Exception {
        BehindLicenceGate.run(new CommandScope("update")
                .addArgumentValue("url", url + "?currentSchema=" + SCHEMA)
                .addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", changelog));
    }

    private int count(String sql) throws Exception {
        try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static String codeIn(Throwable thrown) {
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            if (t instanceof Enrichable && ((Enrichable) t).getErrorCode() != null) {
                return ((Enrichable) t).getErrorCode();
            }
        }
        return null;
    }

    @Test
    void rowsLandThroughPsql() throws Exception {
        // \set and :n are psql's own: over JDBC this changeset would fail.
        update("changelogs/psql/rows.sql");
        assertEquals(15, count("SELECT sum(id) FROM " + SCHEMA + ".psql_item"));
        assertEquals(2, count("SELECT count(*) FROM " + SCHEMA + ".databasechangelog"));
    }

    @Test
    void aUrlWithoutItsPortReachesPsqlOnTheDefaultPort() throws Exception {
        update("changelogs/psql/rows.sql", TestDatabases.PG_URL.replace(":5432/", "/"));
        assertEquals(15, count("SELECT sum(id) FROM " + SCHEMA + ".psql_item"));
    }

    @Test
    void thePasswordStaysOffPsqlsCommandLine() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL, TestDatabases.USER,
                TestDatabases.PASSWORD, null, new ClassLoaderResourceAccessor());
        try {
            assertEquals(TestDatabases.PG_URL.replace("jdbc:postgresql://", "postgresql://" + TestDatabases.USER + "@"),
                    new PsqlRunner().buildConnectionString(database));
        } finally {
            database.close();
        }
    }

    @Test
    void failingStatementFailsTheChangesetWithPsqlsMessage() throws Exception {
        Exception e = assertThrows(Exception.class, () -> update("changelogs/psql/failing.sql"));
        StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("relation \"no_such_table\" does not exist"), messages.toString());
        assertEquals(0, count("SELECT count(*) FROM " + SCHEMA + ".databasechangelog"));
    }

    @Test
    void missingExecutableAndBadTimeoutAreRefused() throws Exception {
        Exception missing = assertThrows(Exception.class, () -> Scope.child(
                Map.of("liquibase.psql.path", "/nonexistent/bin/psql"), () -> update("changelogs/psql/rows.sql")));
        assertEquals("LB-EXE-0002", codeIn(missing));

        Exception timeout = assertThrows(Exception.class, () -> Scope.child(
                Map.of("liquibase.psql.timeout", "0"), () -> update("changelogs/psql/rows.sql")));
        assertEquals("LB-EXE-0005", codeIn(timeout));
        assertEquals(0, count("SELECT count(*) FROM " + SCHEMA + ".psql_item"));
    }

    @Test
    void confFileOnTheSearchPathKeepsTheScriptAndWritesTheLog(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("liquibase.psql.conf"), "liquibase.psql.keep.temp=true\n"
                + "liquibase.psql.keep.temp.name=kept\n"
                + "liquibase.psql.keep.temp.path=" + dir + "\n"
                + "liquibase.psql.logFile=" + dir + "\n");
        Scope.child(Scope.Attr.resourceAccessor.name(), new CompositeResourceAccessor(
                new DirectoryResourceAccessor(dir), new ClassLoaderResourceAccessor()),
                () -> update("changelogs/psql/rows.sql"));

        String script = Files.readString(dir.resolve("kept.sql"));
        assertTrue(script.startsWith("SET SEARCH_PATH TO " + SCHEMA + ";"), script);
        assertTrue(script.contains("INSERT INTO psql_item VALUES (:n + 1, 'eight')"), script);
        try (Stream<Path> logs = Files.list(dir).filter(p -> p.toString().endsWith(".log"))) {
            assertTrue(Files.readString(logs.findFirst().orElseThrow()).contains("INSERT 0 1"));
        }
    }

    @Test
    void sqlplusAndSqlcmdAreFoundByNameAndAMissingSqlcmdIsRefused() throws Exception {
        ExecutorService executors = Scope.getCurrentScope().getSingleton(ExecutorService.class);
        assertTrue(executors.getExecutor("sqlplus", new OracleDatabase()) instanceof SqlPlusNativeExecutor);
        Database mssql = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new OfflineConnection("offline:mssql", new ClassLoaderResourceAccessor()));
        Executor sqlcmd = executors.getExecutor("sqlcmd", mssql);
        Exception missing = assertThrows(Exception.class, () -> Scope.child(
                Map.of("liquibase.sqlcmd.path", "/nonexistent/bin/sqlcmd"), () -> sqlcmd.execute(new RawSqlStatement("SELECT 1"))));
        assertEquals("LB-EXE-0004", codeIn(missing));
    }
}
