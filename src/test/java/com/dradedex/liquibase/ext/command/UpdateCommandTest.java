package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

class UpdateCommandTest {

    @Test
    void updateRecordsBothChangesets() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS step_update CASCADE");
            s.execute("CREATE SCHEMA step_update");
            BehindLicenceGate.run(new CommandScope("update")
                    .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=step_update")
                    .addArgumentValue("username", TestDatabases.USER)
                    .addArgumentValue("password", TestDatabases.PASSWORD)
                    .addArgumentValue("changelogFile", "changelogs/two-changesets.xml")
                    .addArgumentValue("reportEnabled", false));
            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM step_update.databasechangelog")) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
            s.execute("DROP SCHEMA step_update CASCADE");
        }
    }
}
