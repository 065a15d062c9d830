package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.changelog.ProChangelogPrintService;
import com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --object-changelogs: the changelog print service behind its licence check writes one file per object and a master
 * changelog including them.
 */
class ObjectChangelogsTest {

    @TempDir
    Path dir;

    @Test
    void objectChangelogsWriteOneFilePerObjectWithIncludes() throws Exception {
        sql("DROP SCHEMA IF EXISTS test_obj CASCADE", "CREATE SCHEMA test_obj", "DROP SCHEMA IF EXISTS test_obj_empty", "CREATE SCHEMA test_obj_empty",
                "CREATE TABLE test_obj.person (id int PRIMARY KEY, name varchar(50))",
                "CREATE VIEW test_obj.v_person AS SELECT id, name FROM test_obj.person");
        Database reference = null;
        Database target = null;
        try {
            reference = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL + "?currentSchema=test_obj",
                    TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            target = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL + "?currentSchema=test_obj_empty",
                    TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            DiffResult diffResult = DiffGeneratorFactory.getInstance().compare(reference, target, CompareControl.STANDARD);
            ProChangelogPrintService printService = new ProChangelogPrintService();
            ProDiffToChangeLog diffToChangeLog = new ProDiffToChangeLog(diffResult, new DiffOutputControl(), false);
            diffToChangeLog.setChangeSetPath("master.xml");
            printService.setDiffChangelog(diffToChangeLog);
            PathHandlerFactory paths = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put("DiffToChangeLog.objectsChangelog", "table,view");
            scopeValues.put("DiffToChangeLog.externalFilesDir", paths.getResource(dir.resolve("objects").toString()));
            Resource master = paths.getResource(dir.resolve("master.xml").toString());
            Scope.child(scopeValues, () -> printService.printNew(new XMLChangeLogSerializer(), master));

            Path objects = dir.resolve("objects/test_obj");
            assertTrue(Files.readString(objects.resolve("tables/person.xml")).contains("createTable"));
            assertTrue(Files.readString(objects.resolve("views/v_person.xml")).contains("createView"));
            String masterChangelog = Files.readString(dir.resolve("master.xml"));
            assertTrue(masterChangelog.contains("file=\"objects/test_obj/tables/person.xml\""), masterChangelog);
            assertTrue(masterChangelog.contains("file=\"objects/test_obj/views/v_person.xml\""), masterChangelog);
            assertFalse(masterChangelog.contains("<changeSet"), masterChangelog);
        } finally {
            if (reference != null) {
                reference.close();
            }
            if (target != null) {
                target.close();
            }
            sql("DROP SCHEMA test_obj CASCADE", "DROP SCHEMA test_obj_empty");
        }
    }

    @Test
    void commandLineValueUnderTheShortKeyReachesBothSteps() throws Exception {
        // The command line hands its values over as liquibase.command.<argument>, read only when the argument
        // holds its default.
        Scope.child(Map.of("liquibase.command.objectChangelogs", "table"), () -> {
            assertEquals("table", new CommandScope("generateChangelog")
                    .getArgumentValue(ProGenerateChangelogCommandStep.OBJECT_CHANGELOGS_ARG));
            assertEquals("table", new CommandScope("diffChangelog").getArgumentValue(ProDiffChangelogCommandStep.OBJECTS_CHANGELOG_ARG));
        });
        assertEquals("none", new CommandScope("generateChangelog").getArgumentValue(ProGenerateChangelogCommandStep.OBJECT_CHANGELOGS_ARG));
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
