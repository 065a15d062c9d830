package com.dradedex.liquibase.ext.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.sqlgenerator.ProCreateIndexGeneratorPostgres;
import com.dradedex.liquibase.ext.sqlgenerator.ProMysqlCreateIndexGenerator;
import liquibase.Scope;
import liquibase.change.ChangeFactory;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.change.ColumnConfig;
import liquibase.change.AddColumnConfig;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The index generators for the extras check the licence in getPriority and supports, so the registered
 * createIndex change builds the statement and the generator is called directly; the index is then created
 * and found by a snapshot.
 */
class ProCreateIndexChangeTest {

    private static ProCreateIndexChange change(String table, String index, String... columns) {
        // The cast holds only while the extension's change is what is registered under
        // createIndex.
        ProCreateIndexChange change = (ProCreateIndexChange) Scope.getCurrentScope().getSingleton(ChangeFactory.class).create("createIndex");
        change.setTableName(table);
        change.setIndexName(index);
        // Columns are added in the order given, which is the order they appear in the index.
        for (String column : columns) {
            AddColumnConfig config = new AddColumnConfig();
            config.setName(column);
            change.addColumn(config);
        }
        return change;
    }

    private static void createAndSnapshot(String url, ProCreateIndexChange change, AbstractSqlGenerator<CreateIndexStatement> generator,
                                          String expectedSql, String schemaOrCatalog) throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase(url, TestDatabases.USER, TestDatabases.PASSWORD, null, null);
        try {
            SqlStatement[] statements = change.generateStatements(database);
            // The statement type shows that the extension's change, not the host's, built it.
            CreateIndexStatement statement = assertInstanceOf(ProCreateIndexStatement.class, statements[0]);
            // The generator is called directly because its supports and getPriority depend on the
            // licence.
            Sql[] sql = generator.generateSql(statement, database, null);
            assertEquals(expectedSql, sql[0].toSql());
            // Runs the very SQL checked above, so what is asserted is what gets created.
            database.execute(new SqlStatement[]{new liquibase.statement.core.RawSqlStatement(sql[0].toSql())}, null);
            // Committed so that the snapshot's queries see the new index.
            database.commit();
            // MySQL and MariaDB name the database as a catalog, so the name goes in the catalog
            // slot there and in the schema slot elsewhere.
            Index example = new Index(change.getIndexName()).setRelation(new Table().setName(change.getTableName())
                    .setSchema(database instanceof liquibase.database.core.MySQLDatabase
                            ? new liquibase.structure.core.Schema(schemaOrCatalog, null)
                            : new liquibase.structure.core.Schema((String) null, schemaOrCatalog)));
            Index found = SnapshotGeneratorFactory.getInstance().createSnapshot(example, database);
            assertNotNull(found);
            // Only the first column is compared against the snapshot.
            assertEquals(change.getColumns().get(0).getName(), found.getColumns().get(0).getName());
        } finally {
            database.close();
        }
    }

    @Test
    void plainIndexIsWrittenForOtherDatabases(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The offline URL needs no database and writes SQL only; its tracking file is put in the
        // temp dir.
        BehindLicenceGate.run(new CommandScope("updateSql").addArgumentValue("url", "offline:oracle?changeLogFile=" + dir.resolve("databasechangelog.csv"))
                .addArgumentValue("changelogFile", "changelogs/plain-index.xml"), out);
        // No extra clause for Oracle: the plain CREATE INDEX is written.
        assertTrue(out.toString().contains("CREATE INDEX idx_plain ON person(name);"), out.toString());
    }

    @Test
    void partialIndexOnPostgres() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            // Dropping first clears what an aborted run left behind.
            s.execute("DROP SCHEMA IF EXISTS test_idx CASCADE");
            s.execute("CREATE SCHEMA test_idx");
            s.execute("CREATE TABLE test_idx.account (id int, active boolean)");
            try {
                ProCreateIndexChange change = change("account", "idx_active", "id");
                change.setSchemaName("test_idx");
                change.setWhere("active");
                createAndSnapshot(TestDatabases.PG_URL, change, new ProCreateIndexGeneratorPostgres(),
                        "CREATE INDEX idx_active ON test_idx.account(id) WHERE active", "test_idx");
                try (ResultSet rs = s.executeQuery("SELECT indexdef FROM pg_indexes WHERE schemaname = 'test_idx' AND indexname = 'idx_active'")) {
                    rs.next();
                    assertEquals("CREATE INDEX idx_active ON test_idx.account USING btree (id) WHERE active", rs.getString(1));
                }
            } finally {
                s.execute("DROP SCHEMA test_idx CASCADE");
            }
        }
    }

    @Test
    void prefixIndexOnMariadb() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.MARIADB_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            // In MariaDB a database takes the role a schema has here.
            s.execute("DROP DATABASE IF EXISTS test_idx");
            s.execute("CREATE DATABASE test_idx");
            s.execute("CREATE TABLE test_idx.person (name TEXT, city VARCHAR(100))");
            try {
                ProCreateIndexChange change = change("person", "idx_name", "name", "city");
                change.setCatalogName("test_idx");
                IndexColumnPrefix prefix = new IndexColumnPrefix();
                prefix.setColumn("name");
                // The prefix applies to name only; MariaDB indexes a TEXT column only with a
                // prefix length.
                prefix.setLength(10);
                change.addColumnPrefix(prefix);
                createAndSnapshot(TestDatabases.MARIADB_URL, change, new ProMysqlCreateIndexGenerator(),
                        "CREATE INDEX idx_name ON test_idx.person(name(10), city)", "test_idx");
                try (ResultSet rs = s.executeQuery("SELECT SUB_PART FROM information_schema.STATISTICS "
                        + "WHERE TABLE_SCHEMA = 'test_idx' AND INDEX_NAME = 'idx_name' ORDER BY SEQ_IN_INDEX")) {
                    // Rows come in column order: name has SUB_PART 10, while city's is null
                    // because the whole column is indexed.
                    rs.next();
                    assertEquals(10, rs.getInt(1));
                    rs.next();
                    assertEquals(List.of(true), List.of(rs.getObject(1) == null));
                }
            } finally {
                s.execute("DROP DATABASE test_idx");
            }
        }
    }
}
