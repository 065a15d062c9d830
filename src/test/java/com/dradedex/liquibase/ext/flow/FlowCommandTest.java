package com.dradedex.liquibase.ext.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.flow.provider.CommandResultsValueProvider;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandScope;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcManagerFactory;
import liquibase.logging.mdc.MdcObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flow runs behind the licence gate: its commands, the nested "flow validate" and the liquibase commands run as
 * its actions, are built from the steps without the gate.
 */
class FlowCommandTest {

    private static final String SCHEMA = "test_flow";

    @TempDir
    Path dir;

    private Path write(String name, String yaml) throws Exception {
        return Files.writeString(dir.resolve(name), yaml);
    }

    private static void runFlow(Path flowFile, OutputStream out) throws Exception {
        BehindLicenceGate.withoutGate(() -> BehindLicenceGate.run(new CommandScope("flow").addArgumentValue("flowFile", flowFile.toString()), out));
    }

    @Test
    void stagesRunTheirActionsAndUpdateThePostgresDatabase() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
        Path flow = write("two-stages.yaml", String.join("\n",
                "globalVariables:",
                "  DB: {url: '" + TestDatabases.PG_URL + "?currentSchema=" + SCHEMA + "', username: " + TestDatabases.USER + ", password: " + TestDatabases.PASSWORD + "}",
                "stages:",
                "  deploy:",
                "    stageVariables: {ENV: dev}",
                "    actions:",
                "      - type: liquibase",
                "        command: update",
                "        cmdArgs: {changelog-file: changelogs/two-changesets.xml, url: '${DB.url}', username: '${DB.username}', password: '${DB.password}'}",
                "      - type: shell",
                "        command: echo updated-in-${ENV}",
                "        if: exitCode == 0",
                "      - type: shell",
                "        command: echo skipped-in-${ENV}",
                "        if: ENV == \"prod\"",
                "      - type: shell",
                "        command: echo operator-${ENV}",
                "        if: ${ENV} run == dev run",
                "      - type: shell",
                "        command: echo compared-${ENV}",
                "        if: ENV.equals(\"dev\") && FlowStringUtil.trim(ENV) == trim(ENV)",
                "  check:",
                "    actions:",
                "      - type: liquibase",
                "        command: status",
                "        cmdArgs: {changelog-file: changelogs/two-changesets.xml, url: '${DB.url}', username: '${DB.username}', password: '${DB.password}'}",
                ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            runFlow(flow, out);
            String output = out.toString(StandardCharsets.UTF_8);
            assertTrue(output.contains("updated-in-dev") && output.contains("operator-dev") && output.contains("compared-dev")
                    && output.contains("is up to date"), output);
            assertFalse(output.contains("skipped-in"), output);
            try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT count(*) FROM information_schema.columns WHERE table_schema = '" + SCHEMA + "' AND table_name = 'person'")) {
                rs.next();
                assertEquals(3, rs.getInt(1));
            }
        } finally {
            sql("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement st = c.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    @Test
    void failingActionStopsTheFlowWithItsExitCodeAndEndStageStillRuns() throws Exception {
        write("vars.yaml", "globalVariables:\n  GREETING: hi-from-include\n");
        Path nested = write("nested.yaml", "stages:\n  inner:\n    actions:\n      - type: shell\n        command: exit 4\n");
        Path flow = write("failing.yaml", String.join("\n",
                "include:",
                "  vars: " + dir.resolve("vars.yaml"),
                "stages:",
                "  first:",
                "    actions:",
                "      - type: shell",
                "        command: exit 2",
                "        continueOnError: true",
                "      - type: shell",
                "        command: echo saw-exit-2 ${vars.GREETING}",
                "        if: exitCode == 2",
                "      - type: liquibase",
                "        command: flow",
                "        cmdArgs: {flow-file: '" + nested + "'}",
                "      - type: shell",
                "        command: echo after-failure",
                "  second:",
                "    actions:",
                "      - type: shell",
                "        command: echo second-ran",
                "endStage:",
                "  actions:",
                "    - type: shell",
                "      command: echo end-ran",
                "    - type: shell",
                "      command: exit 1",
                ""));
        RecordingMdcManager mdc = new RecordingMdcManager();
        MdcManagerFactory mdcFactory = Scope.getCurrentScope().getSingleton(MdcManagerFactory.class);
        mdcFactory.register(mdc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CommandFailedException e = assertThrows(CommandFailedException.class, () -> runFlow(flow, out));
            assertEquals(4, e.getExitCode());
        } finally {
            mdcFactory.unregister(mdc);
        }
        String output = out.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("saw-exit-2 hi-from-include"), output);
        assertFalse(output.contains("after-failure") || output.contains("second-ran"), output);
        assertTrue(output.contains("end-ran"), output);
        // The failing end stage leaves no flow results behind in the configuration.
        assertTrue(Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getProviders().stream()
                .noneMatch(provider -> provider instanceof CommandResultsValueProvider));
        assertEquals("Fail", mdc.values.get("flowFileOutcome"));
        assertEquals("first", mdc.values.get("flowFileFailedStage"));
        FlowFileRoot root = (FlowFileRoot) mdc.values.get("flowFileRoot");
        assertEquals(List.of("first", "second", "endStage"), root.getStages().getStage().values().stream().map(st -> st.getName()).toList());
        assertEquals(4, root.getStages().getStage().get("1").getActions().getAction().size());
        // The failure came from a nested flow: the summary still describes this flow file and its include.
        assertEquals(1, root.getIncludedFiles().getFileCount());
    }

    @Test
    void aNestedFlowLeavesTheEnclosingFlowsOutputFileOpen() throws Exception {
        Path nested = write("nested.yaml", "stages:\n  inner:\n    actions:\n      - type: shell\n        command: echo inner\n");
        String updateSql = String.join("\n",
                "      - type: liquibase",
                "        command: update-sql",
                "        globalArgs: {outputFile: '" + dir.resolve("deploy.sql") + "'}",
                "        cmdArgs: {changelog-file: changelogs/two-changesets.xml, url: 'offline:postgresql?changeLogFile="
                        + dir.resolve("databasechangelog.csv") + "'}");
        Path flow = write("output.yaml", String.join("\n", "stages:", "  first:", "    actions:", updateSql,
                "      - type: liquibase", "        command: flow", "        cmdArgs: {flow-file: '" + nested + "'}", updateSql, ""));
        runFlow(flow, new ByteArrayOutputStream());
        // The second update-sql finds both changesets ran offline; the first one's SQL stays in the file.
        assertTrue(Files.readString(dir.resolve("deploy.sql")).contains("CREATE TABLE person"));
    }

    @Test
    void aShellActionThatCannotStartCountsAsFailed() throws Exception {
        Path flow = write("no-shell.yaml", String.join("\n", "stages:", "  first:", "    actions:",
                "      - type: shell", "        command: echo never", "        continueOnError: true",
                "      - type: liquibase", "        command: status", "        if: exitCode == 0",
                "        cmdArgs: {changelog-file: changelogs/two-changesets.xml, url: 'offline:postgresql?changeLogFile="
                        + dir.resolve("databasechangelog.csv") + "'}", ""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindLicenceGate.withoutGate(() -> BehindLicenceGate.run(new CommandScope("flow").addArgumentValue("flowFile", flow.toString())
                .addArgumentValue("flowShellInterpreter", "/nonexistent/sh"), out));
        // The status action is skipped: the shell action's exit code is not 0.
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("have not been applied"), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void invalidFlowFileIsRefusedByValidation() throws Exception {
        Path nested = write("nested.yaml", "stages:\n  inner:\n    actions:\n      - type: sql\n        command: select 1\n");
        Path flow = write("invalid.yaml", String.join("\n",
                "stages:",
                "  first:",
                "    actionz: []",
                "    actions:",
                "      - type: liquibase",
                "        command: no-such-command",
                "      - type: shell",
                "        command: echo must-not-run",
                "        if: ${UNDEFINED} == 1",
                "      - type: liquibase",
                "        command: flow",
                "        cmdArgs: {flow-file: '" + nested + "'}",
                ""));
        CommandValidationException e = assertThrows(CommandValidationException.class, () ->
                BehindLicenceGate.run(new CommandScope("flow", "validate").addArgumentValue("flowFile", flow.toString())));
        assertTrue(e.getMessage().contains("Unknown property 'actionz' in stage 'first'"), e.getMessage());
        assertTrue(e.getMessage().contains("Unknown liquibase command 'no-such-command' in action 1 of stage 'first'"), e.getMessage());
        assertTrue(e.getMessage().contains("The condition of action 2 of stage 'first' is not valid"), e.getMessage());
        assertTrue(e.getMessage().contains("The type of action 1 of stage 'inner' must be 'liquibase' or 'shell', not 'sql'"), e.getMessage());
    }

    /**
     * Keeps every MDC value put, so the values of the flow's completion log line can be read after it.
     */
    private static class RecordingMdcManager implements MdcManager {
        final Map<String, Object> values = new HashMap<>();

        private MdcObject record(String key, Object value) {
            values.put(key, value);
            return new MdcObject(key, value);
        }

        public MdcObject put(String key, String value) { return record(key, value); }
        public MdcObject put(String key, String value, boolean removeWhenScopeExits) { return record(key, value); }
        public MdcObject put(String key, Map<String, Object> values) { return record(key, values); }
        public MdcObject put(String key, Map<String, Object> values, boolean removeWhenScopeExits) { return record(key, values); }
        public MdcObject put(String key, List<? extends CustomMdcObject> values) { return record(key, values); }
        public MdcObject put(String key, CustomMdcObject value) { return record(key, value); }
        public MdcObject put(String key, CustomMdcObject value, boolean removeWhenScopeExits) { return record(key, value); }
        public void remove(String key) { }
        public void clear() { }
        public int getPriority() { return Integer.MAX_VALUE; }
        public Map<String, Object> getAll() { return values; }
    }
}
