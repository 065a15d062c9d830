package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;

import com.dradedex.liquibase.ext.TestDatabases;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradedex.liquibase.ext.exception.SnapshotValidationException;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotListener;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * snapshot's reference check (a snapshot holding a reference to an object it does not contain fails, unless
 * --ignore-missing-references is set) and the types --snapshot-filters adds.
 */
class SnapshotCommandTest {

    /**
     * Each test starts with a fresh schema holding only the person table, because it is dropped
     * and recreated around every test.
     */
    private static final String SCHEMA = "test_snap";

    @BeforeEach
    void createSchema() throws Exception {
        // IF EXISTS lets the first run pass, and CASCADE clears whatever an aborted earlier run
        // left in the schema.
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA,
                "CREATE TABLE " + SCHEMA + ".person (id int PRIMARY KEY, name varchar(50))");
    }

    @AfterEach
    void dropSchema() throws Exception {
        sql("DROP SCHEMA " + SCHEMA + " CASCADE");
    }

    @Test
    void danglingReferenceFailsUnlessIgnored() throws Exception {
        // The pipeline may wrap the validation failure, so the cause chain is walked until a
        // SnapshotValidationException turns up. Its message must name the table that is missing.
        Exception failed = assertThrows(Exception.class, () -> BehindLicenceGate.run(snapshot()));
        Throwable cause = failed;
        while (cause != null && !(cause instanceof SnapshotValidationException)) {
            cause = cause.getCause();
        }
        assertNotNull(cause, String.valueOf(failed));
        assertTrue(cause.getMessage().contains("ghost"), cause.getMessage());

        // The same dangling reference passes once ignoreMissingReferences is set, and the command
        // ends with status code 0.
        assertEquals(0, BehindLicenceGate.run(snapshot().addArgumentValue("ignoreMissingReferences", true))
                .getResult("statusCode"));
    }

    @Test
    void jsonSnapshotOfMariaDbIsWholeAndItsPrimaryKeyPointsAtTheSnapshotsIndex() throws Exception {
        // Keeps everything up to and including the last '/', so the database name in the URL can
        // be replaced by snap_json.
        String base = TestDatabases.MARIADB_URL.substring(0, TestDatabases.MARIADB_URL.lastIndexOf('/') + 1);
        try (Connection c = DriverManager.getConnection(TestDatabases.MARIADB_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS snap_json");
            s.execute("CREATE DATABASE snap_json");
            s.execute("CREATE TABLE snap_json.person (id int PRIMARY KEY, name varchar(50))");
            // The inner try drops snap_json even when an assertion fails. The outer resources keep
            // the statement open for that drop.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BehindLicenceGate.run(new CommandScope("snapshot").addArgumentValue("url", base + "snap_json")
                        .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("snapshotFormat", "json"), out);
                JsonNode objects = new ObjectMapper().readTree(out.toString(StandardCharsets.UTF_8)).path("snapshot").path("objects");
                // The table has only its primary key index, so the first Index entry is the one
                // the key must point at. backingIndex is written as the type name, '#', and that
                // index's snapshotId.
                String backingIndex = objects.path("liquibase.structure.core.PrimaryKey").path(0).path("primaryKey")
                        .path("backingIndex").asText();
                assertEquals("liquibase.structure.core.Index#" + objects.path("liquibase.structure.core.Index").path(0)
                        .path("index").path("snapshotId").asText(), backingIndex);
            } finally {
                s.execute("DROP DATABASE snap_json");
            }
        }
    }

    @Test
    void snapshotFiltersAddTheIndexAndColumnsAConstraintNeeds() {
        // Asking for primaryKey alone must also include Index and Column, the types a primary key
        // refers to.
        SnapshotControl control = SnapshotControlUtil.createSnapshotControl(new PostgresDatabase(), "primaryKey");
        assertTrue(control.shouldInclude(Index.class));
        assertTrue(control.shouldInclude(Column.class));
        assertEquals(Set.of(Index.class, Column.class), SnapshotControlUtil.getAutoAddedTypes("primaryKey"));
    }

    /**
     * A snapshot whose tables each point at a table the snapshot does not hold.
     */
    private static CommandScope snapshot() throws Exception {
        CommandScope scope = new CommandScope("snapshot").addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=" + SCHEMA)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD);
        // The listener gives every table it snapshots a dependsOn reference to a table named
        // ghost. The snapshot never holds that table, so the reference check has something to fail
        // on.
        return scope.addArgumentValue("snapshotControl", new SnapshotControl(null) {
            {
                setSnapshotListener(new SnapshotListener() {
                    @Override
                    public void willSnapshot(DatabaseObject example, Database database) {
                    }

                    @Override
                    public void finishedSnapshot(DatabaseObject example, DatabaseObject snapshot, Database database) {
                        if (snapshot instanceof Table) {
                            // The ghost gets a snapshot id but is never added to the snapshot.
                            Table ghost = new Table(null, SCHEMA, "ghost");
                            ghost.setSnapshotId("ghost-1");
                            snapshot.setAttribute("dependsOn", ghost);
                        }
                    }
                });
            }
        });
    }

    private static void sql(String... statements) throws Exception {
        // The connection has no currentSchema, so every statement passed in names the schema
        // itself.
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }
}
