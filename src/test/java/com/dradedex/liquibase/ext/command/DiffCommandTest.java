package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.diff.DiffResult;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * diff, its JSON form, the drift report, drift detection, diff-changelog and generate-changelog on two PostgreSQL
 * schemas that differ by a table, a column and an index.
 */
class DiffCommandTest {

    private static final String REF = "test_ref";
    private static final String TGT = "test_tgt";
    private static final String GEN = "test_gen";
    private static final String LIQUIBASE_TABLES = "(?i)databasechangelog.*";

    @TempDir
    Path dir;

    @BeforeEach
    void createSchemas() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + REF + " CASCADE", "DROP SCHEMA IF EXISTS " + TGT + " CASCADE",
                "DROP SCHEMA IF EXISTS " + GEN + " CASCADE",
                "CREATE SCHEMA " + REF, "CREATE SCHEMA " + TGT, "CREATE SCHEMA " + GEN,
                "CREATE TABLE " + REF + ".person (id int PRIMARY KEY, name varchar(50), email varchar(100))",
                "CREATE INDEX idx_person_name ON " + REF + ".person (name)",
                "CREATE TABLE " + REF + ".address (id int PRIMARY KEY, person_id int REFERENCES " + REF + ".person (id))",
                "CREATE TABLE " + REF + ".\"Order\" (\"Id\" int)",
                "CREATE TABLE " + TGT + ".person (id int PRIMARY KEY, name varchar(50))");
    }

    @AfterEach
    void dropSchemas() throws Exception {
        sql("DROP SCHEMA " + REF + " CASCADE", "DROP SCHEMA " + TGT + " CASCADE", "DROP SCHEMA " + GEN + " CASCADE");
    }

    @Test
    void diffListsTheMissingTableColumnAndIndexInTextAndJson() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommandScope diff = diff(TGT, REF).addArgumentValue("reportEnabled", false);
        BehindLicenceGate.run(diff, out);

        String text = out.toString(StandardCharsets.UTF_8);
        assertContainsDifferences(text);
        // The model the pipeline built while both databases were connected.
        String json = InternalFormattedDiffCommandStep.serialize((FormattedDiffModel) diff.getDependency(FormattedDiffModel.class));
        assertContainsDifferences(json);
        assertTrue(json.contains("\"missingObjects\"") && json.contains("\"productName\" : \"PostgreSQL\""), json);
        assertTrue(!json.contains("password"), json);
    }

    @Test
    void diffWarnsOfAnIncludedForeignKeyToAnExcludedTable() throws Exception {
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(messages, true, StandardCharsets.UTF_8));
        Scope.child(Scope.Attr.ui.name(), ui, () -> BehindLicenceGate.run(diff(TGT, REF)
                .addArgumentValue("reportEnabled", false).addArgumentValue("excludeObjects", "table:person")));

        String output = messages.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("address_person_id_fkey"), output);
    }

    @Test
    void driftReportHoldsTheDifferences() throws Exception {
        BehindLicenceGate.run(diff(TGT, REF).addArgumentValue("reportPath", dir.toString()));

        List<Path> reports;
        try (Stream<Path> files = Files.list(dir)) {
            reports = files.filter(f -> f.getFileName().toString().startsWith("Drift-report-")).collect(Collectors.toList());
        }
        assertEquals(1, reports.size());
        assertContainsDifferences(Files.readString(reports.get(0)));
    }

    @Test
    void driftDetectionExitsWithTheHighestSeverityFoundAndStillWritesADueReport() throws Exception {
        // Only missing objects: the missing severity decides, not the higher unexpected one.
        CommandFailedException failed = assertThrows(CommandFailedException.class, () -> runDetectingDrift(
                diff(TGT, REF).addArgumentValue("reportEnabled", false)
                        .addArgumentValue("driftSeverityMissing", 2).addArgumentValue("driftSeverityUnexpected", 3)));
        assertEquals(2, failed.getExitCode());

        // With a report due, the report is written first and then the command fails with the same code.
        failed = assertThrows(CommandFailedException.class, () -> runDetectingDrift(
                diff(TGT, REF).addArgumentValue("reportPath", dir.toString())
                        .addArgumentValue("driftSeverityMissing", 2).addArgumentValue("driftSeverityUnexpected", 3)));
        assertEquals(2, failed.getExitCode());
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.count());
        }

        // No drift in the categories given a severity: exit code 0.
        CommandResultsBuilder passed = runDetectingDrift(diff(TGT, REF).addArgumentValue("reportEnabled", false)
                .addArgumentValue("driftSeverityUnexpected", 3));
        assertEquals(0, passed.getResult(ProDriftDetectCommandStep.DRIFT_EXIT_CODE));
    }

    @Test
    void diffChangelogAppliedToTheTargetMakesBothSidesEqual() throws Exception {
        BehindLicenceGate.run(diff(TGT, REF).addArgumentValue("reportEnabled", false));
        CommandScope diffChangelog = new CommandScope("diffChangelog");
        connect(diffChangelog, TGT, REF).addArgumentValue("changelogFile", dir.resolve("diff.xml").toString())
                .addArgumentValue("reportEnabled", false);
        BehindLicenceGate.run(diffChangelog);

        update(TGT, "diff.xml");

        assertNoDrift(TGT, REF);
    }

    @Test
    void generateChangelogAppliedToAnEmptySchemaRebuildsTheReference() throws Exception {
        CommandScope generate = new CommandScope("generateChangelog")
                .addArgumentValue("url", url(REF)).addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", dir.resolve("generated.xml").toString());
        Scope.child(GlobalConfiguration.GENERATE_CHANGESET_CREATED_VALUES.getKey(), true, () -> BehindLicenceGate.run(generate));

        // PostgreSQL folds unquoted names: the changeset of the mixed-case table quotes all its names, and keeps its
        // created value.
        assertTrue(Files.readAllLines(dir.resolve("generated.xml")).stream()
                .anyMatch(line -> line.contains("objectQuotingStrategy=\"QUOTE_ALL_OBJECTS\"") && line.contains("created=")));
        update(GEN, "generated.xml");

        assertNoDrift(GEN, REF);
    }

    private static void assertContainsDifferences(String output) {
        assertTrue(output.contains("address"), output);
        assertTrue(output.contains("person.email"), output);
        assertTrue(output.contains("idx_person_name"), output);
    }

    private static void assertNoDrift(String target, String reference) throws Exception {
        DiffResult diffResult = BehindLicenceGate.run(diff(target, reference).addArgumentValue("reportEnabled", false)
                .addArgumentValue("excludeObjects", LIQUIBASE_TABLES)).getResult(DiffCommandStep.DIFF_RESULT);
        List<Object> drift = new ArrayList<>(diffResult.getMissingObjects());
        drift.addAll(diffResult.getUnexpectedObjects());
        drift.addAll(diffResult.getChangedObjects().keySet());
        assertEquals(Collections.emptyList(), drift);
    }

    private void update(String schema, String changelog) throws Exception {
        Scope.child(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir), () ->
                BehindLicenceGate.run(new CommandScope("update").addArgumentValue("url", url(schema))
                        .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", changelog)));
    }

    /**
     * Runs the pipeline after the licence gate as BehindLicenceGate does, calling the drift detection step's code
     * behind its licence check.
     */
    private static CommandResultsBuilder runDetectingDrift(CommandScope scope) throws Exception {
        Constructor<CommandResultsBuilder> constructor =
                CommandResultsBuilder.class.getDeclaredConstructor(CommandScope.class, OutputStream.class);
        constructor.setAccessible(true);
        CommandResultsBuilder results = constructor.newInstance(scope, new ByteArrayOutputStream());
        List<CommandStep> steps = scope.getCommand().getPipeline().stream()
                .filter(step -> step.defineCommandNames() == null || !"licenseCheck".equals(step.defineCommandNames()[0][0]))
                .collect(Collectors.toList());
        for (CommandStep step : steps) {
            step.validate(scope);
        }
        try {
            for (CommandStep step : steps) {
                if (step instanceof ProDriftDetectCommandStep) {
                    ((ProDriftDetectCommandStep) step).detectDrift(results,
                            (DriftDetectionArguments) scope.getDependency(DriftDetectionArguments.class));
                } else {
                    step.run(results);
                }
            }
        } finally {
            Collections.reverse(steps);
            for (CommandStep step : steps) {
                if (step instanceof CleanUpCommandStep) {
                    ((CleanUpCommandStep) step).cleanUp(results);
                }
            }
        }
        return results;
    }

    private static CommandScope diff(String target, String reference) throws Exception {
        return connect(new CommandScope("diff"), target, reference);
    }

    private static CommandScope connect(CommandScope scope, String target, String reference) {
        return scope.addArgumentValue("url", url(target)).addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("referenceUrl", url(reference)).addArgumentValue("referenceUsername", TestDatabases.USER)
                .addArgumentValue("referencePassword", TestDatabases.PASSWORD);
    }

    private static String url(String schema) {
        return TestDatabases.PG_URL + "?currentSchema=" + schema;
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
