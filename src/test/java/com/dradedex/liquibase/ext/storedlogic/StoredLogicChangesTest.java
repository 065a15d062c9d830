package com.dradedex.liquibase.ext.storedlogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.database.core.OracleDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import org.junit.jupiter.api.Test;

class StoredLogicChangesTest {

    private static CommandScope command(String name) throws Exception {
        return command(name, "changelogs/storedlogic/function-and-check.xml");
    }

    private static CommandScope command(String name, String changelogFile) throws Exception {
        return new CommandScope(name)
                .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_cf")
                .addArgumentValue("username", TestDatabases.USER)
                .addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("changelogFile", changelogFile);
    }

    @Test
    void createFunctionAndAddCheckConstraintApplyAndTheCheckRollsBack() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_cf CASCADE");
            s.execute("CREATE SCHEMA test_cf");
            try {
                BehindLicenceGate.run(command("update"));
                try (ResultSet rs = s.executeQuery("SELECT test_cf.twice(21), (SELECT count(*) FROM pg_constraint WHERE conname = 'price_positive')")) {
                    rs.next();
                    assertEquals(42, rs.getInt(1));
                    assertEquals(1, rs.getInt(2));
                }
                BehindLicenceGate.run(command("rollbackCount").addArgumentValue("count", 1));
                try (ResultSet rs = s.executeQuery("SELECT count(*) FROM pg_constraint WHERE conname = 'price_positive'")) {
                    rs.next();
                    assertEquals(0, rs.getInt(1));
                }

                // A check without a name can't be dropped by name: its rollback is refused, and the check stays.
                BehindLicenceGate.run(command("update", "changelogs/storedlogic/unnamed-check.xml"));
                Exception refused = assertThrows(Exception.class, () -> BehindLicenceGate.run(
                        command("rollbackCount", "changelogs/storedlogic/unnamed-check.xml").addArgumentValue("count", 1)));
                assertTrue(refused.getMessage().contains("constraintName"), refused.getMessage());
                try (ResultSet rs = s.executeQuery("SELECT count(*) FROM pg_constraint c JOIN pg_namespace n ON n.oid = c.connamespace "
                        + "WHERE n.nspname = 'test_cf' AND c.contype = 'c'")) {
                    rs.next();
                    assertEquals(1, rs.getInt(1));
                }
            } finally {
                s.execute("DROP SCHEMA test_cf CASCADE");
            }
        }
    }

    /** The drops the executor runs for invalid Oracle objects. */
    @Test
    void oracleDropsOfStoredLogic() {
        OracleDatabase oracle = new OracleDatabase();
        assertEquals("DROP FUNCTION HR.CALC", SqlGeneratorFactory.getInstance()
                .generateSql(new DropFunctionStatement(null, "HR", "CALC"), oracle)[0].toSql());
        assertEquals("DROP PACKAGE BODY HR.PAY", SqlGeneratorFactory.getInstance()
                .generateSql(new DropPackageBodyStatement(null, "HR", "PAY"), oracle)[0].toSql());
    }
}
