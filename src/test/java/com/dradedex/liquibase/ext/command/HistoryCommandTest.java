package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HistoryCommandTest {

    private static final String URL = TestDatabases.PG_URL + "?currentSchema=test_history";

    @BeforeAll
    static void deploy() throws Exception {
        sql("DROP SCHEMA IF EXISTS test_history CASCADE", "CREATE SCHEMA test_history");
        BehindLicenceGate.run(new CommandScope("update").addArgumentValue("url", URL)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", "changelogs/three-authors.xml"));
    }

    @AfterAll
    static void drop() throws Exception {
        sql("DROP SCHEMA test_history CASCADE");
    }

    @Test
    void withoutFilterTheHostListsEveryChangeset() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindLicenceGate.run(new CommandScope("history").addArgumentValue("url", URL)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD), out);
        String text = out.toString();
        assertTrue(text.contains("a1") && text.contains("b1") && text.contains("a2"), text);
    }

    @Test
    void filteredByAuthorIgnoringCase() throws Exception {
        String text = filtered(new HistoryFilter(Map.of("author", List.of("ALICE")), null));
        assertTrue(text.contains("a1") && text.contains("a2") && text.endsWith("1 past deployments"), text);
        assertFalse(text.contains("b1"), text);
    }

    @Test
    void countKeepsTheNewestRows() throws Exception {
        String text = filtered(new HistoryFilter(Map.of(), 1));
        assertTrue(text.contains("a2"), text);
        assertFalse(text.contains("a1") || text.contains("b1"), text);
    }

    @Test
    void noMatchSaysSo() throws Exception {
        assertTrue(filtered(new HistoryFilter(Map.of("author", List.of("carol")), null)).contains("No matching changesets found"));
    }

    private static String filtered(HistoryFilter filter) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Database database = DatabaseFactory.getInstance().openDatabase(URL, TestDatabases.USER, TestDatabases.PASSWORD, null, null)) {
            CommandScope scope = new CommandScope("history").provideDependency(Database.class, database);
            CommandResultsBuilder results = BehindLicenceGate.resultsBuilder(scope, out);
            new ProHistoryCommandStep().runFiltered(results, filter);
            return out + "\n" + results.getResult("deployments");
        }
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
