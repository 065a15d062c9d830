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
        assertTrue(refusal("target/out.sql", TestDatabases.MARIADB_URL).startsWith("[LB-CMD-0006]"));
    }

    @Test
    void unknownDatabaseSegmentIsRefusedNamingTheUrlsDatabase() {
        String message = refusal("target/out.nosuchdb.sql", TestDatabases.PG_URL);
        assertTrue(message.startsWith("[LB-CMD-0014]") && message.contains("the database 'postgresql'"), message);
    }

    private static String refusal(String changelogFile, String url) {
        return assertThrows(CommandValidationException.class, () ->
                BehindLicenceGate.run(new CommandScope("generateChangelog").addArgumentValue("url", url)
                        .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", changelogFile))).getMessage();
    }
}
