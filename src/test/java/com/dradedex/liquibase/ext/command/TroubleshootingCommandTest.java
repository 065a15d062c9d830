package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

/**
 * A troubleshooting bundle must be written whether the command succeeds or fails, and any setting
 * or argument that looks like a password or token must be masked in it.
 */
class TroubleshootingCommandTest {

    @Test
    void everyCommandLeavesABundleWithObfuscatedSettings() throws Exception {
        // The file is deleted first so that a bundle left by an earlier run cannot satisfy the
        // isFile check. It is deleted again at the end.
        File zip = new File("target/troubleshooting.zip");
        zip.delete();
        // A system property named like a token must show up masked in the bundle. It is cleared in
        // finally so it does not leak into other tests.
        System.setProperty("test.api.token", "tok-value");
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_trouble CASCADE");
            s.execute("CREATE SCHEMA test_trouble");
            // commandArguments stands for the command line as typed. Both the --password argument
            // and the Password parameter inside the URL hold values that must not reach the
            // bundle.
            Scope.child(Map.of(
                    "liquibase.troubleshooting.enabled", true,
                    "liquibase.troubleshooting.outputFile", "target/troubleshooting.zip",
                    "commandArguments", new String[]{"history", "--password=s3cr3t-value", "--url=jdbc:x?user=a&Password=url-value"}), () ->
                    BehindLicenceGate.run(new CommandScope("history")
                            .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_trouble")
                            .addArgumentValue("username", TestDatabases.USER)
                            .addArgumentValue("password", TestDatabases.PASSWORD)));
            s.execute("DROP SCHEMA test_trouble CASCADE");
        } finally {
            System.clearProperty("test.api.token");
        }
        assertTrue(zip.isFile());
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry("troubleshooting-data.txt");
            String data = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(data.contains("--password=*****"), data);
            // Either spacing around '=' is accepted.
            assertTrue(data.contains("test.api.token = *****") || data.contains("test.api.token=*****"), data);
            // None of the three plain values may appear anywhere in the data, including inside the
            // URL argument.
            assertFalse(data.contains("s3cr3t-value") || data.contains("tok-value") || data.contains("url-value"), data);
        }
        zip.delete();
    }

    @Test
    void aFailingCommandLeavesABundleToo() throws Exception {
        File zip = new File("target/failing-troubleshooting.zip");
        zip.delete();
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS test_failing_trouble CASCADE");
            s.execute("CREATE SCHEMA test_failing_trouble");
            try {
                // The failing changelog makes update throw. The bundle must still be written to
                // the given path.
                assertThrows(Exception.class, () -> Scope.child(Map.of("liquibase.troubleshooting.enabled", true,
                        "liquibase.troubleshooting.outputFile", zip.getPath()), () ->
                        BehindLicenceGate.run(new CommandScope("update")
                                .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_failing_trouble")
                                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                                .addArgumentValue("changelogFile", "changelogs/failing.xml").addArgumentValue("reportEnabled", false))));
            } finally {
                s.execute("DROP SCHEMA test_failing_trouble CASCADE");
            }
        }
        assertTrue(zip.isFile());
        zip.delete();
    }
}
