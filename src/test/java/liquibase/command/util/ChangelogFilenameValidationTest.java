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
        CommandValidationException e = assertThrows(CommandValidationException.class, () ->
                BehindLicenceGate.run(new CommandScope("update").addArgumentValue("url", TestDatabases.MARIADB_URL)
                        .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                        .addArgumentValue("changelogFile", "changelogs/plain.sql")));
        assertTrue(e.getMessage().startsWith("[LB-CMD-0006]"), e.getMessage());
    }
}
