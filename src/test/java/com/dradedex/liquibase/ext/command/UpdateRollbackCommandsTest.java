package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RanChangeSet;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.CommandValidationException;
import liquibase.exception.MigrationFailedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update and rollback commands on PostgreSQL (schema test_update), run behind the licence gate, with a changelog whose
 * changesets carry contexts and labels: the attribute filters pick what runs or rolls back, the reports are written
 * where the report arguments say, and a failed update is handed to rollback-on-error without being hidden.
 */
class UpdateRollbackCommandsTest {

    private static final String SCHEMA = "test_update";
    private static final String URL = TestDatabases.PG_URL + "?currentSchema=" + SCHEMA;
    /**
     * In this changelog, changesets 1 and 5 pass a dev filter, 2 and 4 are prod, and 3 has no
     * context and holds tag v1.
     */
    private static final String ATTRIBUTES = "changelogs/attributes.xml";

    /**
     * Reports go to a new directory for each test, so a report file read back must come from that
     * test.
     */
    @TempDir
    Path reports;

    @BeforeEach
    void createSchema() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
    }

    @AfterEach
    void dropSchema() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
    }

    @Test
    void updateToTagRunsTheChangesetsTheFilterAcceptsUpToTheTagAndWritesItsReport() throws Exception {
        // The run stops at tag v1 (changeset 3), and the dev filter skips prod changeset 2. That
        // leaves 1 and 3.
        run(command("updateToTag", ATTRIBUTES).addArgumentValue("tag", "v1")
                .addArgumentValue("contextsAttributeFilter", "dev")
                .addArgumentValue("reportPath", reports.toString()).addArgumentValue("reportName", "utt").addArgumentValue("reportEnabled", true));

        assertEquals(List.of("1", "3"), ranIds());
        String report = Files.readString(reports.resolve("utt.html"));
        assertTrue(report.contains("<title>Update To Tag report</title>"), report);
        assertTrue(report.contains("attributes.xml::1::example</td><td>EXECUTED"), report);
        assertTrue(report.contains("ChangeSet contexts &#39;prod&#39; does not match filter &#39;dev&#39;"), report);
    }

    @Test
    void rollbackCommandsRollBackOnlyWhatTheFilterAccepts() throws Exception {
        // Set a minute back, so every changeset this test deploys falls after it.
        Date beforeUpdate = new Date(System.currentTimeMillis() - 60_000);
        // With reportSuppressSql the report names the changesets but holds no SQL.
        run(command("update", ATTRIBUTES).addArgumentValue("reportEnabled", true).addArgumentValue("reportSuppressSql", true)
                .addArgumentValue("reportPath", reports.toString()).addArgumentValue("reportName", "update"));
        String updateReport = Files.readString(reports.resolve("update.html"));
        assertTrue(updateReport.contains("attributes.xml::5::example") && !updateReport.contains("CREATE TABLE"), updateReport);

        // The filter is applied before the count: prod changeset 4 is skipped and does not use up the count.
        run(command("rollbackCount", ATTRIBUTES).addArgumentValue("count", 1)
                .addArgumentValue("contextsAttributeFilter", "dev"));
        // Changeset 5 is the one rolled back.
        assertEquals(List.of("1", "2", "3", "4"), ranIds());

        // Changeset 5 is deployed again so the tag rollback has it to undo.
        run(command("update", ATTRIBUTES));
        // The host rolls back the changeset holding the tag too (3, no context); prod changeset 4 is skipped.
        run(command("rollback", ATTRIBUTES).addArgumentValue("tag", "v1")
                .addArgumentValue("contextsAttributeFilter", "dev")
                .addArgumentValue("reportPath", reports.toString()).addArgumentValue("reportName", "to-tag").addArgumentValue("reportEnabled", true));
        assertEquals(List.of("1", "2", "4"), ranIds());
        // The to-tag report lists changeset 5 among those rolled back.
        assertTrue(Files.readString(reports.resolve("to-tag.html")).contains("attributes.xml::5::example"));

        // Going back to before the update with dev removes changeset 1. Prod changesets 2 and 4
        // and their tables stay.
        run(command("rollbackToDate", ATTRIBUTES).addArgumentValue("date", beforeUpdate)
                .addArgumentValue("contextsAttributeFilter", "dev"));
        assertEquals(List.of("2", "4"), ranIds());
        assertEquals(List.of("t_four", "t_two"), tables());
    }

    @Test
    void statusListsOnlyFilteredChangesetsAndVerboseAddsNoLicensedLines() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindLicenceGate.run(command("status", ATTRIBUTES).addArgumentValue("verbose", true)
                .addArgumentValue("contextsAttributeFilter", "dev"), out);
        String status = out.toString(StandardCharsets.UTF_8);

        // The three are changesets 1, 3 and 5, the ones a dev filter accepts.
        assertTrue(status.startsWith("3 changesets have not been applied"), status);
        assertTrue(status.contains("::1::example") && status.contains("::3::example") && status.contains("::5::example"), status);
        assertFalse(status.contains("::2::example") || status.contains("::4::example"), status);
        // Attribute lines and footer are licensed: without a licence verbose shows the changesets only.
        assertFalse(status.contains("- labels:") || status.contains("drop the '--verbose' flag"), status);
    }

    @Test
    void failedUpdateWithRollbackOnErrorEndsInErrorCarryingTheMigrationFailure() throws Exception {
        // update and updateCount must fail the same way. updateCount gets count 2 so that it
        // reaches the failing changeset.
        for (String name : new String[]{"update", "updateCount"}) {
            CommandScope scope = command(name, "changelogs/failing.xml").addArgumentValue("rollbackOnError", true)
                    .addArgumentValue("reportPath", reports.toString()).addArgumentValue("reportName", name).addArgumentValue("reportEnabled", true);
            if (name.equals("updateCount")) {
                scope.addArgumentValue("count", 2);
            }
            Exception failure = assertThrows(Exception.class, () -> run(scope));

            // Rolling back is licensed: the error is the update's own failure (or the licence refusal carrying it),
            // no validation error of the nested command takes its place; nothing was rolled back.
            Throwable cause = failure;
            while (cause != null && !(cause instanceof MigrationFailedException)) {
                cause = cause.getCause();
            }
            assertTrue(cause != null, failure.toString());
            // Changeset 1 ran before the failure and is still recorded. The unlicensed rollback
            // undid nothing.
            assertEquals(List.of("1"), ranIds());
            String report = Files.readString(reports.resolve(name + ".html"));
            // The report still records that rollback on error was requested.
            assertTrue(report.contains("Rollback on error</th><td>true"), report);
            // The schema is reset so the second command starts from an empty schema.
            sql("DROP SCHEMA " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
        }
    }

    @Test
    void failureBeforeAnyChangesetRanIsRethrownAsItIs() throws Exception {
        // A precondition fails before any changeset runs, so rollback on error has nothing to do
        // and the error surfaces unchanged.
        Exception failure = assertThrows(Exception.class, () -> run(command("update", "changelogs/precondition.xml")
                .addArgumentValue("rollbackOnError", true)));

        assertTrue(String.valueOf(failure.getMessage()).contains("Preconditions Failed"), failure.toString());
    }

    @Test
    void syncAndMarkNextRecordOnlyWhatTheFilterAccepts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // changelogSyncSql only writes SQL. With prod, the insert for changeset 2 appears and the
        // one for changeset 1 does not.
        BehindLicenceGate.run(command("changelogSyncSql", ATTRIBUTES).addArgumentValue("contextsAttributeFilter", "prod"), out);
        String syncSql = out.toString(StandardCharsets.UTF_8);
        assertTrue(syncSql.contains("VALUES ('2', 'example'") && !syncSql.contains("VALUES ('1', 'example'"), syncSql);

        // Only the next changeset the prod filter accepts, 2, is marked ran.
        run(command("markNextChangesetRan", ATTRIBUTES).addArgumentValue("contextsAttributeFilter", "prod"));
        assertEquals(List.of("2"), ranIds());
        run(command("changelogSyncToTag", ATTRIBUTES).addArgumentValue("tag", "v1")
                .addArgumentValue("contextsAttributeFilter", "dev"));
        // Sync up to v1 with dev adds 1 and 3, in changelog order, after the existing row for 2.
        assertEquals(List.of("2", "1", "3"), ranIds());
        run(command("changelogSync", ATTRIBUTES).addArgumentValue("contextsAttributeFilter", "dev"));
        // Prod changeset 4 is skipped, so only 5 is added.
        assertEquals(List.of("2", "1", "3", "5"), ranIds());
        // Syncing only records rows, so no table is ever created.
        assertEquals(List.of(), tables());
    }

    @Test
    void rollbackOneChangesetRollsBackTheNamedRanChangeset() throws Exception {
        run(command("update", ATTRIBUTES));

        // The changeset is named by id, author and path. force is set for the rollback to go
        // ahead.
        run(command("rollbackOneChangeset", ATTRIBUTES).addArgumentValue("changesetId", "2")
                .addArgumentValue("changesetAuthor", "example").addArgumentValue("changesetPath", ATTRIBUTES)
                .addArgumentValue("force", true));

        assertEquals(List.of("1", "3", "4", "5"), ranIds());
        assertFalse(tables().contains("t_two"));
        // A second call, naming changeset 1 and without force, must throw.
        assertThrows(Exception.class, () -> run(command("rollbackOneChangeset", ATTRIBUTES).addArgumentValue("changesetId", "1")
                .addArgumentValue("changesetAuthor", "example").addArgumentValue("changesetPath", ATTRIBUTES)));
    }

    @Test
    void rollbackOneUpdateIsRefusedWithoutLicenceAndReportsTheFailure() throws Exception {
        run(command("update", ATTRIBUTES));

        assertThrows(CommandValidationException.class, () -> run(command("rollbackOneUpdate", ATTRIBUTES)
                .addArgumentValue("force", true)
                .addArgumentValue("reportPath", reports.toString()).addArgumentValue("reportName", "one-update").addArgumentValue("reportEnabled", true)));

        // The refusal leaves every changeset in place, but the report is still written and records
        // the failure.
        assertEquals(List.of("1", "2", "3", "4", "5"), ranIds());
        assertTrue(Files.readString(reports.resolve("one-update.html")).contains("fail"));
    }

    @Test
    void rollbackToTagRemovesTheTagRowsDownToTheTargetTag() throws Exception {
        run(command("update", ATTRIBUTES));
        Database database = DatabaseFactory.getInstance().openDatabase(URL, TestDatabases.USER, TestDatabases.PASSWORD, null, null);
        try {
            ChangeLogHistoryService history = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
            // Each tag row is an empty tag changeset marked executed and then tagged, giving t1,
            // t2 and t3 in that order. The sleep keeps their execution times apart.
            for (String tag : new String[]{"t1", "t2", "t3"}) {
                database.markChangeSetExecStatus(ProTagCommandStep.getEmptyTagChangeSet(), ChangeSet.ExecType.EXECUTED);
                history.tag(tag);
                database.commit();
                Thread.sleep(5);
            }
            // rollback-one-update knows these rows as tag rows, and the changesets' rows as none.
            List<RanChangeSet> ranChangeSets = database.getRanChangeSetList();
            // 8 rows are the five changesets plus the three tag rows.
            assertEquals(8, ranChangeSets.size());
            for (RanChangeSet ran : ranChangeSets) {
                // matchesTagChange must hold exactly for the rows whose id starts with
                // "liquibasetagcommand-".
                assertEquals(ran.getId().startsWith("liquibasetagcommand-"), RollbackOneUpdateCommandStep.matchesTagChange(ran, database), ran.getId());
            }
            CommandScope scope = new CommandScope("rollback");
            scope.provideDependency(Database.class, database);
            // The clean-up after the rollback is licensed: called directly, behind its check.
            Method removeTagOrphans = ProRollbackCommandStep.class.getDeclaredMethod("removeTagOrphans", CommandScope.class, String.class);
            removeTagOrphans.setAccessible(true);
            // Target t2 clears the tag rows for t2 and t3 and keeps t1, as the assertions below
            // expect.
            removeTagOrphans.invoke(new ProRollbackCommandStep(), scope, "t2");
        } finally {
            database.close();
        }

        // regexp_replace cuts each id at its first '-', so a tag row compares as its bare prefix
        // whatever its suffix.
        assertEquals(List.of("1", "2", "3", "4", "5", "liquibasetagcommand"),
                column("SELECT regexp_replace(id, '-.*', '') FROM " + SCHEMA + ".databasechangelog ORDER BY orderexecuted"));
        assertEquals(List.of("t1"), column("SELECT tag FROM " + SCHEMA + ".databasechangelog WHERE id LIKE 'liquibasetagcommand-%'"));
    }

    /**
     * Every command connects by URL itself with reports off. A test that adds reportEnabled true
     * afterwards turns them back on.
     */
    private static CommandScope command(String name, String changelog) throws Exception {
        return new CommandScope(name)
                .addArgumentValue("url", URL)
                .addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", changelog)
                .addArgumentValue("reportEnabled", false);
    }

    private static void run(CommandScope scope) throws Exception {
        BehindLicenceGate.run(scope);
    }

    private static List<String> ranIds() throws Exception {
        return column("SELECT id FROM " + SCHEMA + ".databasechangelog ORDER BY orderexecuted");
    }

    private static List<String> tables() throws Exception {
        return column("SELECT table_name FROM information_schema.tables WHERE table_schema = '" + SCHEMA
                + "' AND table_name LIKE 't_%' ORDER BY table_name");
    }

    /**
     * Returns the first column of each row as a string, in the query's order.
     */
    private static List<String> column(String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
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
