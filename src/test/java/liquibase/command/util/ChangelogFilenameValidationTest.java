package liquibase.command.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.exception.CommandValidationException;
import org.junit.jupiter.api.Test;

class ChangelogFilenameValidationTest {

    @Test
    void sqlChangelogWithoutDatabaseSegmentIsRefusedForMariaDb() {
        assertTrue(refusal("target/step5-out.sql").startsWith("[LB-CMD-0006]"));
    }

    @Test
    void unknownDatabaseSegmentIsRefused() {
        assertTrue(refusal("target/step5-out.nosuchdb.sql").startsWith("[LB-CMD-0014]"));
    }

    private static String refusal(String changelogFile) {
        return assertThrows(CommandValidationException.class, () ->
                BehindLicenceGate.run(new CommandScope("generateChangelog").addArgumentValue("url", TestDatabases.MARIADB_URL)
                        .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", changelogFile))).getMessage();
    }
}
