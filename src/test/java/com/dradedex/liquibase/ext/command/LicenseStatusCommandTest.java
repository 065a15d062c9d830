package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.stubs.RefusingLicenceEndpoint;
import liquibase.command.CommandScope;
import liquibase.exception.CommandValidationException;
import liquibase.exception.Enrichable;
import liquibase.integration.commandline.LiquibaseCommandLine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "license status" and the licence gate from the program's start: no licence exists, so each way of giving one is
 * refused with its code, and the gate refuses every other command.
 */
class LicenseStatusCommandTest {

    @TempDir
    Path scratch;

    @Test
    void withNothingConfiguredTheStatusIsUnlicensed() {
        String out = cli("license", "status");
        assertTrue(out.contains("Status:            unlicensed"), out);
        assertTrue(out.contains("Commands:          refused"), out);
        assertTrue(out.contains("Code:              LB-LIC-0021"), out);
    }

    @Test
    void aKeyThatIsNoLicenceIsRefused() {
        String out = cli("--license-key=not-a-license", "license", "status");
        assertTrue(out.contains("Commands:          refused"), out);
        assertTrue(out.contains("Code:              LB-LIC-0015"), out);
        assertTrue(out.contains("Source:            license key"), out);
    }

    @Test
    void theEndpointRefusesTheApiKey() throws Exception {
        try (RefusingLicenceEndpoint endpoint = new RefusingLicenceEndpoint()) {
            String out = cli("--license-endpoint-url=" + endpoint.url(), "--license-api-key=some-api-key",
                    "--license-cache-file=" + scratch.resolve("cache.json"), "license", "status");
            assertTrue(out.contains("Commands:          refused"), out);
            assertTrue(out.contains("Code:              LB-LIC-0026"), out);
            assertTrue(endpoint.requests() > 0);
        }
    }

    @Test
    void theGateRefusesUpdate() {
        CommandValidationException refused = assertThrows(CommandValidationException.class,
                () -> new CommandScope("update")
                        .addArgumentValue("url", TestDatabases.PG_URL)
                        .addArgumentValue("username", TestDatabases.USER)
                        .addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", "changelogs/two-changesets.xml")
                        .execute());
        assertTrue(refused.getMessage().startsWith("[LB-LIC-0021] Using 'update' requires a valid"), refused.getMessage());
        assertEquals("LB-LIC-0021", assertInstanceOf(Enrichable.class, refused.getCause()).getErrorCode());
        assertEquals(1, new LiquibaseCommandLine().execute(new String[]{"update", "--url=" + TestDatabases.PG_URL,
                "--changelog-file=changelogs/two-changesets.xml"}));
    }

    /** Runs the command line in this JVM and returns what it printed. */
    private static String cli(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, new LiquibaseCommandLine().execute(args));
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
