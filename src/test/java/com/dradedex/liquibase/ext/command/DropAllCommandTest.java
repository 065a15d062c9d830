package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.util.DatabaseSnapshotHelper;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import org.junit.jupiter.api.Test;

class DropAllCommandTest {

    private static final String URL = TestDatabases.PG_URL + "?currentSchema=test_dropall";

    @Test
    void dropDbclhistoryDropsTheHistoryTable() throws Exception {
        assertEquals("", dropAll(true, new ProDropAllCommandStep()));
    }

    /**
     * The snapshot the step takes when history is on and the table is kept (that branch needs a licence: its snapshot
     * control is handed to the step directly).
     */
    @Test
    void keptHistoryTableSurvivesTheDrop() throws Exception {
        assertEquals("databasechangeloghistory", dropAll(false, new ProDropAllCommandStep() {
            @Override
            public SnapshotControl getSnapshotControl(CommandScope commandScope, Database database) {
                return DatabaseSnapshotHelper.createSnapshotControlExcludingTables(database,
                        Collections.singletonList(DatabaseChangelogHistoryConfiguration.getTableName(database)));
            }
        }));
    }

    /** Runs drop-all behind the licence gate with the given drop-all step; returns the tables left. */
    private static String dropAll(boolean dropHistory, ProDropAllCommandStep dropAllStep) throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_dropall CASCADE");
            s.execute("CREATE SCHEMA test_dropall");
            s.execute("CREATE TABLE test_dropall.databasechangeloghistory (id varchar(255))");
            s.execute("CREATE TABLE test_dropall.person (id int)");
            CommandScope scope = new CommandScope("dropAll").addArgumentValue("url", URL)
                    .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                    .addArgumentValue(ProDropAllCommandStep.DROP_DBCL_HISTORY, dropHistory);
            CommandResultsBuilder results = BehindLicenceGate.resultsBuilder(scope, new ByteArrayOutputStream());
            List<CommandStep> steps = new ArrayList<>();
            for (CommandStep step : scope.getCommand().getPipeline()) {
                if (step.defineCommandNames() == null || !"licenseCheck".equals(step.defineCommandNames()[0][0])) {
                    steps.add(step instanceof ProDropAllCommandStep ? dropAllStep : step);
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
            try (ResultSet rs = s.executeQuery("SELECT coalesce(string_agg(table_name, ','), '') FROM information_schema.tables WHERE table_schema = 'test_dropall'")) {
                rs.next();
                String left = rs.getString(1);
                s.execute("DROP SCHEMA test_dropall CASCADE");
                return left;
            }
        }
    }
}
