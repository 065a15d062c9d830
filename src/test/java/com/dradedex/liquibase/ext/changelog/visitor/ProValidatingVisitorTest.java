package com.dradedex.liquibase.ext.changelog.visitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import org.junit.jupiter.api.Test;

class ProValidatingVisitorTest {

    private static final String URL = TestDatabases.PG_URL + "?currentSchema=test_validate";
    private static final String POISON = "9:d41d8cd98f00b204e9800998ecf8427e";

    @Test
    void emptyHashChecksumIsRebaselinedAndNotReported() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_validate CASCADE");
            s.execute("CREATE SCHEMA test_validate");
            BehindLicenceGate.run(new CommandScope("update").addArgumentValue("url", URL)
                    .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                    .addArgumentValue("changelogFile", "changelogs/three-authors.xml"));
            s.execute("UPDATE test_validate.databasechangelog SET md5sum = '" + POISON + "' WHERE id = 'b1'");

            try (Database database = DatabaseFactory.getInstance().openDatabase(URL, TestDatabases.USER, TestDatabases.PASSWORD, null, null)) {
                DatabaseChangeLog changeLog = DatabaseChangelogCommandStep.getDatabaseChangeLog(
                        "changelogs/three-authors.xml", new ChangeLogParameters(database), database);
                List<RanChangeSet> ran = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class)
                        .getChangeLogService(database).getRanChangeSets();
                ProValidatingVisitor visitor = new ProValidatingVisitor(ran);
                visitor.validate(database, changeLog);
                new ChangeLogIterator(changeLog).run(visitor, new RuntimeEnvironment(database, new Contexts(), new LabelExpression()));
                assertEquals(List.of(), visitor.getInvalidMD5Sums());
            }
            try (ResultSet rs = s.executeQuery("SELECT md5sum FROM test_validate.databasechangelog WHERE id = 'b1'")) {
                rs.next();
                assertNotEquals(POISON, rs.getString(1));
            }
            s.execute("DROP SCHEMA test_validate CASCADE");
        }
    }
}
