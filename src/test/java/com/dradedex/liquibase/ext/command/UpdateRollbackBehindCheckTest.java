package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.MigrationFailedException;
import liquibase.report.RollbackReportParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licensed parts of the update, rollback and status commands, called behind their licence checks (PostgreSQL,
 * schema test_own_rollback) with what the pipeline hands them: rollback-on-error undoes the failed deployment and still fails,
 * rollback-one-update undoes the latest deployment only, verbose status writes the attribute lines and footer.
 */
class UpdateRollbackBehindCheckTest {

    private static final String SCHEMA = "test_own_rollback";
    private static final String URL = TestDatabases.PG_URL + "?currentSchema=" + SCHEMA;

    @BeforeEach
    void createSchema() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
    }

    @AfterEach
    void dropSchema() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
    }

    @Test
    void failedDeploymentIsRolledBackAndEndsAsFailure() throws Exception {
        // One Database is used for both the update and the rollback step, so the rollback works on
        // the connection the failed update used.
        Database database = open();
        try {
            CommandScope update = new CommandScope("update").addArgumentValue("database", database)
                    .addArgumentValue("changelogFile", "changelogs/own-rollback.xml")
                    .addArgumentValue("rollbackOnError", true).addArgumentValue("reportEnabled", false);
            // The results builder is kept so that the change exec listener the update stores in
            // its results can be handed to the rollback step.
            CommandResultsBuilder updateResults = BehindLicenceGate.resultsBuilder(update, new ByteArrayOutputStream());
            Exception failure = assertThrows(Exception.class, () -> BehindLicenceGate.run(update, updateResults));
            assertInstanceOf(MigrationFailedException.class, failure.getCause());
            // The update stopped partway and left t_partial behind, so there is something to roll
            // back.
            assertEquals(List.of("t_partial"), tables());

            // The step is built by hand with what the pipeline would pass it: the failure and the
            // update's listener.
            CommandScope scope = new CommandScope(InternalRollbackOnErrorCommandStep.COMMAND_NAME)
                    .addArgumentValue(InternalRollbackOnErrorCommandStep.EXCEPTION_ARG, failure)
                    .addArgumentValue(InternalRollbackOnErrorCommandStep.LISTENER, (DefaultChangeExecListener)
                            updateResults.getResult(ProUpdateCommandStep.DEFAULT_CHANGE_EXEC_LISTENER_RESULT_KEY));
            scope.provideDependency(Database.class, database);
            // Rolling back does not swallow the failure. The step still ends in
            // CommandFailedException with exit code 1.
            CommandFailedException failed = assertThrows(CommandFailedException.class, () ->
                    new InternalRollbackOnErrorCommandStep().rollBackDeployment(BehindLicenceGate.resultsBuilder(scope,
                            new ByteArrayOutputStream()), scope, null, Scope.getCurrentScope().getLog(getClass())));

            assertEquals(1, failed.getExitCode());
            // Afterwards no changeset row and no t_ table is left.
            assertEquals(List.of(), column("SELECT id FROM " + SCHEMA + ".databasechangelog"));
            assertEquals(List.of(), tables());
        } finally {
            database.close();
        }
    }

    @Test
    void rollbackOneUpdateRollsBackOnlyTheLatestDeployment() throws Exception {
        // Two deployments, each its own run (own deployment id) as from the command line.
        Scope.child(Scope.Attr.deploymentId, "1000000001", () -> BehindLicenceGate.run(update("updateCount", null).addArgumentValue("count", 2)));
        Scope.child(Scope.Attr.deploymentId, "1000000002", () -> BehindLicenceGate.run(update("update", null)));
        Database database = open();
        try {

            // A deployment id that isn't there ends in its own message, and nothing is rolled back.
            CommandScope unknown = update("rollbackOneUpdate", database).addArgumentValue("force", true)
                    .addArgumentValue("deploymentId", "nope");
            CommandResultsBuilder unknownResults = BehindLicenceGate.resultsBuilder(unknown, new ByteArrayOutputStream());
            // The licence check refuses at run. The step is then called directly with the results
            // builder the pipeline has already filled.
            assertThrows(CommandValidationException.class, () -> BehindLicenceGate.run(unknown, unknownResults));
            LiquibaseException missing = assertThrows(LiquibaseException.class,
                    () -> new RollbackOneUpdateCommandStep().rollBackDeployment(unknownResults, new RollbackReportParameters()));
            assertTrue(missing.getMessage().contains("nope"), missing.getMessage());

            CommandScope scope = update("rollbackOneUpdate", database).addArgumentValue("force", true);
            CommandResultsBuilder results = BehindLicenceGate.resultsBuilder(scope, new ByteArrayOutputStream());
            // The pipeline hands the step its dependencies, then the step's licence check refuses.
            assertThrows(CommandValidationException.class, () -> BehindLicenceGate.run(scope, results));
            // With no deploymentId given, the latest deployment (1000000002, changesets 3 to 5) is
            // the one rolled back.
            new RollbackOneUpdateCommandStep().rollBackDeployment(results, new RollbackReportParameters());
        } finally {
            database.close();
        }
        // Only the first deployment, changesets 1 and 2 with their tables, remains.
        assertEquals(List.of("1", "2"), column("SELECT id FROM " + SCHEMA + ".databasechangelog ORDER BY orderexecuted"));
        assertEquals(List.of("t_one", "t_two"), tables());
    }

    @Test
    void verboseStatusWritesAttributeLinesAndFooterBehindTheCheck() throws Exception {
        // The changeset has context "dev" and is given label "a".
        ChangeSet changeSet = new ChangeSet("1", "example", false, false, "f.xml", "dev", null, null);
        changeSet.setLabels(new Labels("a"));
        List<String> attributes = List.of("labels", "contexts", "teams", "comments");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);

        // teams and comments are requested but have no value here, so only the labels and contexts
        // lines are written, each indented by seven spaces.
        ProStatusHelper.writeChangeSetDetails(out, attributes, ProStatusHelper.resolveAttributes(changeSet, attributes), true);
        ProStatusCommandStep.writeVerboseStatusFooter(out);
        out.flush();

        // The writer uses the platform line separator, so the expected text is built with it.
        String nl = System.lineSeparator();
        assertEquals("       - labels:a" + nl + "       - contexts:dev" + nl
                + "INFO: For more concise 'status' output, drop the '--verbose' flag" + nl, bytes.toString(StandardCharsets.UTF_8));
    }

    private static Database open() throws Exception {
        return DatabaseFactory.getInstance().openDatabase(URL, TestDatabases.USER, TestDatabases.PASSWORD, null, null);
    }

    /**
     * With a Database, the command uses that connection. Without one, it connects by URL with the
     * test credentials.
     */
    private static CommandScope update(String name, Database database) throws Exception {
        CommandScope scope = new CommandScope(name).addArgumentValue("reportEnabled", false)
                .addArgumentValue("changelogFile", "changelogs/attributes.xml");
        return database != null ? scope.addArgumentValue("database", database) : scope.addArgumentValue("url", URL)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD);
    }

    private static List<String> tables() throws Exception {
        // In LIKE, '_' matches any single character, so this takes every name of two or more
        // characters starting with 't'. That excludes the databasechangelog tables.
        return column("SELECT table_name FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "' AND table_name LIKE 't_%' ORDER BY table_name");
    }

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
