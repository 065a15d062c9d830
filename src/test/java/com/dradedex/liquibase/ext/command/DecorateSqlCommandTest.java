package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.exception.Enrichable;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.resource.SearchPathResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecorateSqlCommandTest {

    private static final String ORACLE_SCRIPT = """
            CREATE TABLE t_people (id NUMBER PRIMARY KEY, name VARCHAR2(50));
            --rollbackSQL DROP TABLE t_people;
            INSERT INTO t_people (id, name) VALUES (1, 'Ann');
            INSERT INTO t_people (id, name) VALUES (2, 'Bob');
            CREATE OR REPLACE PROCEDURE t_hello AS
            BEGIN
              UPDATE t_people SET name = 'X' WHERE id = 1;
            END;
            /
            UPDATE t_people SET name = 'Cy' WHERE id = 2;
            """;

    private static final String MSSQL_SCRIPT = """
            CREATE TABLE t_items (id INT PRIMARY KEY, label NVARCHAR(40))
            GO
            INSERT INTO t_items (id, label) VALUES (1, N'one')
            INSERT INTO t_items (id, label) VALUES (2, N'two')
            GO
            CREATE PROCEDURE t_proc AS
            BEGIN
              SELECT id FROM t_items;
            END
            GO
            """;

    @TempDir
    Path dir;

    @Test
    void oracleScriptBecomesChangesetsWithRollbackAndExecutor() throws Exception {
        decorate("out.xml", "sqlFile", write("ora.sql", ORACLE_SCRIPT), "dbType", "oracle", "executor", "sqlplus");

        List<ChangeSet> changeSets = parse("out.xml").getChangeSets();
        assertEquals(List.of("1", "2", "procedure.t_hello", "3"), changeSets.stream().map(ChangeSet::getId).toList());
        assertTrue(changeSets.stream().allMatch(changeSet -> "sqlplus".equals(changeSet.getRunWith())));
        assertEquals("DROP TABLE t_people;", sqlOf(changeSets.get(0).getRollback().getChanges().get(0)));
        // Consecutive DML shares one changeset; the PL/SQL block is its own, rerun when it changes.
        assertEquals(2, changeSets.get(1).getChanges().size());
        assertTrue(changeSets.get(2).isRunOnChange());
        assertTrue(sqlOf(changeSets.get(2).getChanges().get(0)).endsWith("END;"));
    }

    @Test
    void mssqlScriptSplitsOnGoIntoFormattedSql() throws Exception {
        decorate("out.sql", "sqlFile", write("ms.sql", MSSQL_SCRIPT), "dbType", "mssql");

        List<ChangeSet> changeSets = parse("out.sql").getChangeSets();
        assertEquals(List.of("1", "2", "3"), changeSets.stream().map(ChangeSet::getId).toList());
        String batch = sqlOf(changeSets.get(1).getChanges().get(0));
        assertTrue(batch.contains("N'one'") && batch.contains("N'two'"), batch);
        assertTrue(sqlOf(changeSets.get(2).getChanges().get(0)).contains("SELECT id FROM t_items;"));
    }

    @Test
    void directiveShapedCommentsStaySqlInAFormattedSqlChangelog() throws Exception {
        decorate("d.sql", "sqlFile", write("d.src.sql",
                "CREATE TABLE t_d (id INT);\n-- include file:missing.sql\nINSERT INTO t_d VALUES (1);\n"), "dbType", "oracle");
        // The formatted-SQL parser would take the comment for an include; the changelog carries it as a comment.
        List<String> sql = sqlOf(parse("d.sql"));
        assertEquals(2, sql.size());
        assertTrue(sql.get(1).startsWith("-- [comment] include file:missing.sql\n"), sql.get(1));
    }

    @Test
    void refusesEmptyInputAndGoRepeatCounts() throws Exception {
        Exception empty = assertThrows(Exception.class,
                () -> decorate("e.xml", "sqlFile", write("empty.sql", "  \n-- only a comment\n"), "dbType", "oracle"));
        assertEquals("LB-CMD-0039", assertInstanceOf(Enrichable.class, empty).getErrorCode());

        Exception repeated = assertThrows(Exception.class, () -> decorate("g.xml",
                "sqlFile", write("go3.sql", "INSERT INTO t (a) VALUES (1)\nGO 3\n"), "dbType", "mssql"));
        assertEquals("LB-CMD-0056", assertInstanceOf(Enrichable.class, repeated).getErrorCode());
        assertTrue(repeated.getMessage().contains("'GO 3' at line 2"), repeated.getMessage());
    }

    @Test
    void refusesNulBytesAndTheOtherDialectsSyntax() throws Exception {
        Exception nul = assertThrows(Exception.class,
                () -> decorate("n.xml", "sqlFile", write("nul.sql", "SELECT 1 FROM dual;\u0000\n"), "dbType", "oracle"));
        assertEquals("LB-CMD-0034", assertInstanceOf(Enrichable.class, nul).getErrorCode());

        String tsql = write("tsql.sql", "CREATE TABLE m1 (id INT)\nGO\n");
        Exception mismatch = assertThrows(Exception.class,
                () -> decorate("m.xml", "sqlFile", tsql, "dbType", "oracle"));
        assertEquals("LB-CMD-0052", assertInstanceOf(Enrichable.class, mismatch).getErrorCode());
    }

    @Test
    void transactionControlIsPeeledAndItsLossRefusedUnlessAllowed() throws Exception {
        decorate("txn.xml", "sqlFile", write("txn.sql",
                "INSERT INTO t1 (a) VALUES (1);\nCOMMIT;\nINSERT INTO t1 (a) VALUES (2);\n"), "dbType", "oracle");
        assertEquals(List.of("INSERT INTO t1 (a) VALUES (1)", "INSERT INTO t1 (a) VALUES (2)"), sqlOf(parse("txn.xml")));

        String savepoint = write("sp.sql", "SAVEPOINT s1;\nINSERT INTO t1 (a) VALUES (1);\nROLLBACK TO s1;\n");
        Exception refused = assertThrows(Exception.class, () -> decorate("sp.xml", "sqlFile", savepoint, "dbType", "oracle"));
        assertTrue(refused.getMessage().startsWith("[LB-CHG-0046]"), refused.getMessage());
        decorate("sp.xml", "sqlFile", savepoint, "dbType", "oracle", "allowTxnControlLoss", true);
        assertEquals(List.of("INSERT INTO t1 (a) VALUES (1)"), sqlOf(parse("sp.xml")));
    }

    @Test
    void batchModeWritesAChangelogPerScriptAndARoot() throws Exception {
        Files.createDirectories(dir.resolve("scripts/sub"));
        write("scripts/a.sql", "CREATE TABLE a1 (id INT);\n");
        write("scripts/sub/b.sql", "CREATE TABLE b1 (id INT);\n");

        decorate("root.xml", "sqlFolder", dir.resolve("scripts").toString(), "recursive", true, "dbType", "oracle");

        assertTrue(Files.exists(dir.resolve("scripts/a.xml")) && Files.exists(dir.resolve("scripts/sub/b.xml")));
        List<ChangeSet> changeSets = parse("root.xml").getChangeSets();
        assertEquals(List.of("scripts/a.xml", "scripts/sub/b.xml"),
                changeSets.stream().map(ChangeSet::getFilePath).toList());
    }

    @Test
    void atomicModeMakesOneChangesetWithTheRollbackFile() throws Exception {
        String forward = "CREATE TABLE c1 (id INT);\nINSERT INTO c1 VALUES (1);";
        decorate("atomic.xml", "sqlFile", write("fwd.sql", forward + "\n"),
                "rollbackFile", write("rb.sql", "DROP TABLE c1;\n"), "url", "jdbc:oracle:thin:@localhost:1521/x");

        List<ChangeSet> changeSets = parse("atomic.xml").getChangeSets();
        assertEquals(1, changeSets.size());
        assertEquals(forward, sqlOf(changeSets.get(0).getChanges().get(0)));
        assertEquals("DROP TABLE c1;", sqlOf(changeSets.get(0).getRollback().getChanges().get(0)));
    }

    @Test
    void decoratedXmlChangelogAppliesOnPostgres() throws Exception {
        decorate("portable.xml", "sqlFile", write("portable.sql", """
                CREATE TABLE t_people (id INT PRIMARY KEY, name VARCHAR(50));
                INSERT INTO t_people (id, name) VALUES (1, 'Ann');
                INSERT INTO t_people (id, name) VALUES (2, 'Bob');
                UPDATE t_people SET name = 'Cy' WHERE id = 2;
                """), "dbType", "oracle");

        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_decorate CASCADE");
            s.execute("CREATE SCHEMA test_decorate");
            try {
                inDir(() -> BehindLicenceGate.run(new CommandScope("update")
                        .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_decorate")
                        .addArgumentValue("username", TestDatabases.USER)
                        .addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", "portable.xml")));
                try (ResultSet rs = s.executeQuery("SELECT string_agg(name, ',' ORDER BY id) FROM test_decorate.t_people")) {
                    rs.next();
                    assertEquals("Ann,Cy", rs.getString(1));
                }
            } finally {
                s.execute("DROP SCHEMA test_decorate CASCADE");
            }
        }
    }

    private void decorate(String changelogFile, Object... arguments) throws Exception {
        CommandScope scope = new CommandScope("decorateSql")
                .addArgumentValue("changelogFile", dir.resolve(changelogFile).toString());
        for (int i = 0; i < arguments.length; i += 2) {
            scope.addArgumentValue((String) arguments[i], arguments[i + 1]);
        }
        BehindLicenceGate.run(scope);
    }

    private String write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    private DatabaseChangeLog parse(String changelogFile) throws Exception {
        ResourceAccessor accessor = new DirectoryResourceAccessor(dir.toFile());
        return Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), accessor),
                () -> ChangeLogParserFactory.getInstance().getParser(changelogFile, accessor)
                        .parse(changelogFile, new ChangeLogParameters(), accessor));
    }

    private void inDir(Scope.ScopedRunner<?> runner) throws Exception {
        Scope.child(Map.of(Scope.Attr.resourceAccessor.name(),
                new SearchPathResourceAccessor(new DirectoryResourceAccessor(dir.toFile()))), runner);
    }

    private static List<String> sqlOf(DatabaseChangeLog changeLog) {
        return changeLog.getChangeSets().stream().flatMap(changeSet -> changeSet.getChanges().stream())
                .map(DecorateSqlCommandTest::sqlOf).toList();
    }

    private static String sqlOf(Object change) {
        return ((AbstractSQLChange) change).getSql();
    }
}
