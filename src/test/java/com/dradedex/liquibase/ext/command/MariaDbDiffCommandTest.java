package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

/**
 * diff between two MariaDB databases that differ by a table, a column and an index.
 */
class MariaDbDiffCommandTest {

    @Test
    void diffListsTheMissingTableColumnAndIndex() throws Exception {
        String base = TestDatabases.MARIADB_URL.substring(0, TestDatabases.MARIADB_URL.lastIndexOf('/') + 1);
        try (Connection c = DriverManager.getConnection(TestDatabases.MARIADB_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : new String[]{"DROP DATABASE IF EXISTS step6_ref", "DROP DATABASE IF EXISTS step6_tgt",
                    "CREATE DATABASE step6_ref", "CREATE DATABASE step6_tgt",
                    "CREATE TABLE step6_ref.person (id int PRIMARY KEY, name varchar(50), email varchar(100))",
                    "CREATE INDEX idx_person_name ON step6_ref.person (name)",
                    "CREATE TABLE step6_ref.address (id int PRIMARY KEY)",
                    "CREATE TABLE step6_tgt.person (id int PRIMARY KEY, name varchar(50))"}) {
                s.execute(statement);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BehindLicenceGate.run(new CommandScope("diff")
                        .addArgumentValue("url", base + "step6_tgt").addArgumentValue("username", TestDatabases.USER)
                        .addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("referenceUrl", base + "step6_ref").addArgumentValue("referenceUsername", TestDatabases.USER)
                        .addArgumentValue("referencePassword", TestDatabases.PASSWORD)
                        .addArgumentValue("reportEnabled", false), out);
                String text = out.toString(StandardCharsets.UTF_8);
                assertTrue(text.contains("address"), text);
                assertTrue(text.contains("person.email"), text);
                assertTrue(text.contains("idx_person_name"), text);
            } finally {
                s.execute("DROP DATABASE step6_ref");
                s.execute("DROP DATABASE step6_tgt");
            }
        }
    }
}
