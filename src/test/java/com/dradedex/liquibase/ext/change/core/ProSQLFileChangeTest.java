package com.dradedex.liquibase.ext.change.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.change.UnterminatedBlockCommentStatement;
import com.dradedex.liquibase.ext.exception.UnterminatedBlockCommentException;
import liquibase.Scope;
import liquibase.change.ChangeFactory;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.core.PostgresDatabase;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProSQLFileChangeTest {

    @TempDir
    Path dir;

    private void update(String changelog, String sqlFile, String sql) throws Exception {
        Files.writeString(dir.resolve(sqlFile), sql, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("changelog.xml"), "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog "
                + "http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
                + "<property name=\"table\" value=\"test_sql.big\"/>\n" + changelog + "</databaseChangeLog>\n");
        Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new CompositeResourceAccessor(
                new DirectoryResourceAccessor(dir), new ClassLoaderResourceAccessor())), () ->
                BehindLicenceGate.run(new CommandScope("update")
                        .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_sql")
                        .addArgumentValue("username", TestDatabases.USER)
                        .addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", "changelog.xml")));
    }

    /**
     * Over 1 MiB the file is split while it streams; parameters are expanded, and a SET of
     * standard_conforming_strings in the file changes how the later backslash-quoted literal is split.
     */
    @Test
    void largeSqlFileWithParametersIsAppliedByUpdate() throws Exception {
        StringBuilder sql = new StringBuilder("CREATE TABLE ${table} (id int, note text);\n");
        String padding = "x".repeat(1000);
        for (int i = 0; i < 1100; i++) {
            sql.append("INSERT INTO ${table} VALUES (").append(i).append(", '").append(padding).append("');\n");
        }
        sql.append("SET standard_conforming_strings = off;\n");
        sql.append("INSERT INTO ${table} VALUES (-1, 'a\\';b');\n");
        sql.append("-- only a comment; nothing to run\n");
        assertTrue(sql.length() > ProSQLFileChange.STREAMING_THRESHOLD_BYTES);

        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_sql CASCADE");
            s.execute("CREATE SCHEMA test_sql");
            try {
                update("<changeSet id=\"1\" author=\"example\"><sqlFile path=\"big.sql\"/></changeSet>\n", "big.sql", sql.toString());
                try (ResultSet rs = s.executeQuery("SELECT count(*), max(CASE WHEN id = -1 THEN note END) FROM test_sql.big")) {
                    rs.next();
                    assertEquals(1101, rs.getInt(1));
                    assertEquals("a';b", rs.getString(2));
                }
            } finally {
                s.execute("DROP SCHEMA test_sql CASCADE");
            }
        }
    }

    @Test
    void largeFileLosesItsCommentsWithStripComments() throws Exception {
        Files.writeString(dir.resolve("big.sql"), ("SELECT /* note */ '" + "x".repeat(1000) + "';\n").repeat(1100)
                + "-- a closing note\n");
        ProSQLFileChange change = (ProSQLFileChange) Scope.getCurrentScope().getSingleton(ChangeFactory.class).create("sqlFile");
        change.setPath("big.sql");
        change.setStripComments(true);
        SqlStatement[] statements = Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), new DirectoryResourceAccessor(dir)),
                () -> change.generateStatements(new PostgresDatabase()));
        assertEquals(1100, statements.length);
        assertFalse(((RawSqlStatement) statements[0]).getSql().contains("note"));
    }

    @Test
    void commentOnlyStatementsAreLeftOut() {
        ProSQLFileChange change = (ProSQLFileChange) Scope.getCurrentScope().getSingleton(ChangeFactory.class).create("sqlFile");
        change.setSql("select 1;\n/* a note */;\nselect 2;");
        assertEquals(2, change.generateStatements(new PostgresDatabase()).length);
    }

    @Test
    void unterminatedBlockCommentIsRefused() throws Exception {
        UnterminatedBlockCommentException refused = assertThrows(UnterminatedBlockCommentException.class, () ->
                SqlGeneratorFactory.getInstance().generateSql(new UnterminatedBlockCommentStatement("big.sql", 2), new PostgresDatabase()));
        assertEquals("The SQL in 'big.sql' has an unterminated block comment in statement 2.", refused.getMessage());

        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_sql CASCADE");
            s.execute("CREATE SCHEMA test_sql");
            try {
                Exception failed = assertThrows(liquibase.exception.LiquibaseException.class, () -> update(
                        "<changeSet id=\"1\" author=\"example\"><sqlFile path=\"open.sql\"/></changeSet>\n", "open.sql",
                        "CREATE TABLE test_sql.t (id int);\n/* never closed\nINSERT INTO test_sql.t VALUES (1);\n"));
                // PostgreSQL refuses the statement that opens the comment; the change set stops there.
                assertTrue(String.valueOf(failed.getMessage()).contains("never closed"), failed.getMessage());
            } finally {
                s.execute("DROP SCHEMA test_sql CASCADE");
            }
        }
    }
}
