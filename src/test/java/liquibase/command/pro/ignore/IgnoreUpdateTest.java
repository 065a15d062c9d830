package liquibase.command.pro.ignore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.exception.CommandValidationException;
import org.junit.jupiter.api.Test;

class IgnoreUpdateTest {

    private static final String CHANGELOG = "changelogs/three-authors.xml";

    @Test
    void ignoredChangesetIsNotAppliedByUpdate() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_ignore CASCADE");
            s.execute("CREATE SCHEMA test_ignore");
            update(CHANGELOG + "::b1::bob");
            try (ResultSet rs = s.executeQuery("SELECT string_agg(id, ',' ORDER BY orderexecuted) FROM test_ignore.databasechangelog")) {
                rs.next();
                assertEquals("a1,a2", rs.getString(1));
            }
            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'test_ignore' AND table_name = 't_two'")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
            CommandValidationException e = assertThrows(CommandValidationException.class, () -> update(CHANGELOG + "::zz::nobody"));
            assertTrue(e.getMessage().startsWith("[LB-CMD-0058]"), e.getMessage());
            s.execute("DROP SCHEMA test_ignore CASCADE");
        }
    }

    /**
     * Runs the update pipeline behind the licence gate; the ignore step's own licence check is passed by calling the
     * code behind it with the loaded changelog.
     */
    private static void update(String ignore) throws Exception {
        CommandScope scope = new CommandScope("update")
                .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_ignore")
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", CHANGELOG);
        CommandResultsBuilder results = BehindLicenceGate.resultsBuilder(scope, new ByteArrayOutputStream());
        List<CommandStep> steps = new ArrayList<>();
        for (CommandStep step : scope.getCommand().getPipeline()) {
            if (step.defineCommandNames() == null || !"licenseCheck".equals(step.defineCommandNames()[0][0])) {
                steps.add(step);
                step.validate(scope);
            }
        }
        try {
            for (CommandStep step : steps) {
                if (step instanceof IgnoreArgumentCommandStep) {
                    new IgnoreChangeLogLoadListener().ignore(scope,
                            (DatabaseChangeLog) scope.getDependency(DatabaseChangeLog.class), ignore, null);
                } else {
                    step.run(results);
                }
            }
        } finally {
            for (int i = steps.size() - 1; i >= 0; i--) {
                if (steps.get(i) instanceof liquibase.command.CleanUpCommandStep) {
                    ((liquibase.command.CleanUpCommandStep) steps.get(i)).cleanUp(results);
                }
            }
        }
    }
}
