package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeLogSyncListener;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.database.Database;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DATABASECHANGELOGHISTORY on PostgreSQL: changelog-sync records one row per changeset, dbcl-history reads them back.
 * Recording and reading need a licence, so the listener's and the step's code behind their checks is handed to the
 * pipelines directly.
 */
class DbclHistoryTest {

    private static final String SCHEMA = "test_dbclh";
    private static final String URL = TestDatabases.PG_URL + "?currentSchema=" + SCHEMA;

    @BeforeAll
    static void changelogSync() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
        run(connect(new CommandScope("changelogSync")).addArgumentValue("changelogFile", "changelogs/three-authors.xml"),
                ProChangelogSyncCommandStep.class, new ProChangelogSyncCommandStep() {
                    @Override
                    public ChangeLogSyncListener getChangeExecListener() {
                        return recordingListener();
                    }
                });
    }

    /** The history listener's work behind its check that history is enabled. */
    private static DatabaseChangelogHistoryChangeExecListener recordingListener() {
        return new DatabaseChangelogHistoryChangeExecListener() {
            @Override
            public void logEvent(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope) {
                recordEvent(changeSet, database, outcome, commandScope);
            }
        };
    }

    @AfterAll
    static void drop() throws Exception {
        sql("DROP SCHEMA " + SCHEMA + " CASCADE");
    }

    @Test
    void changelogSyncWritesOneSuccessRowPerChangeset() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT string_agg(id || ':' || author || ':' || outcome || ':' || filename, ',' ORDER BY id)"
                     + " FROM databasechangeloghistory")) {
            rs.next();
            assertEquals("a1:alice:success:changelogs/three-authors.xml,a2:alice:success:changelogs/three-authors.xml,"
                    + "b1:bob:success:changelogs/three-authors.xml", rs.getString(1));
        }
    }

    /** Update and rollback get the history listener through the change exec listener step. */
    @Test
    void updateAndRollbackRecordTheirChangesets() throws Exception {
        String schema = SCHEMA + "_upd";
        sql("DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema);
        ProChangeExecListenerCommandStep withHistory = new ProChangeExecListenerCommandStep() {
            @Override
            public void run(CommandResultsBuilder resultsBuilder) throws Exception {
                super.run(resultsBuilder);
                addHistoryListener(resultsBuilder.getCommandScope());
            }

            @Override
            protected ChangeExecListener getHistoryListener() {
                return recordingListener();
            }
        };
        String url = TestDatabases.PG_URL + "?currentSchema=" + schema;
        for (CommandScope scope : new CommandScope[]{new CommandScope("update"), new CommandScope("rollbackCount").addArgumentValue("count", 1)}) {
            run(scope.addArgumentValue("url", url).addArgumentValue("username", TestDatabases.USER)
                    .addArgumentValue("password", TestDatabases.PASSWORD).addArgumentValue("reportEnabled", false)
                    .addArgumentValue("changelogFile", "changelogs/two-changesets.xml"), ProChangeExecListenerCommandStep.class, withHistory);
        }
        try (Connection c = DriverManager.getConnection(url, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT string_agg(id || ':' || outcome, ',' ORDER BY id) FROM databasechangeloghistory")) {
            rs.next();
            assertEquals("1:success,2:success,2:success", rs.getString(1));
        } finally {
            sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }

    @Test
    void dbclHistoryFiltersByAuthorAndCount() throws Exception {
        List<Map<String, Object>> alice = dbclHistory(connect(new CommandScope("dbclHistory")).addArgumentValue("author", "ALICE"));
        assertEquals(2, alice.size());
        assertTrue(alice.stream().allMatch(row -> "alice".equals(row.get("author"))), alice.toString());
        assertTrue(alice.get(0).containsKey("interface") && alice.get(0).containsKey("internalCommand"), alice.toString());

        assertEquals(1, dbclHistory(connect(new CommandScope("dbclHistory")).addArgumentValue("author", "alice,bob")
                .addArgumentValue("count", 1)).size());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dbclHistory(CommandScope scope) throws Exception {
        ByteArrayOutputStream out = run(scope, DbclHistoryCommandStep.class, new DbclHistoryCommandStep() {
            @Override
            public void run(CommandResultsBuilder resultsBuilder) throws Exception {
                writeHistory(resultsBuilder);
            }
        });
        return new ObjectMapper().readValue(out.toString(), List.class);
    }

    private static CommandScope connect(CommandScope scope) {
        return scope.addArgumentValue("url", URL).addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD);
    }

    /** Runs the pipeline behind the licence gate with {@code replacement} in the place of the step of the given class. */
    private static ByteArrayOutputStream run(CommandScope scope, Class<?> replaced, CommandStep replacement) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommandResultsBuilder results = BehindLicenceGate.resultsBuilder(scope, out);
        List<CommandStep> steps = new ArrayList<>();
        for (CommandStep step : scope.getCommand().getPipeline()) {
            if (step.defineCommandNames() == null || !"licenseCheck".equals(step.defineCommandNames()[0][0])) {
                steps.add(step.getClass() == replaced ? replacement : step);
            }
        }
        try {
            for (CommandStep step : steps) {
                step.validate(scope);
                step.run(results);
            }
        } finally {
            Collections.reverse(steps);
            for (CommandStep step : steps) {
                if (step instanceof CleanUpCommandStep) {
                    ((CleanUpCommandStep) step).cleanUp(results);
                }
            }
        }
        return out;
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
