package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

class ExecuteSqlCommandTest {

    // PostgreSQL answers with the text of the statement it received, comments included.
    private static final String SQL = "SELECT current_query() AS q /* marker */";

    @Test
    void commentsAreStrippedByDefault() throws Exception {
        String out = executeSql(SQL);
        assertTrue(out.startsWith("Output of SELECT current_query() AS q"), out);
        assertFalse(out.contains("marker"), out);
    }

    @Test
    void globalStripCommentsFalseKeepsThem() throws Exception {
        String out = Scope.child(Map.of(LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getKey(), false),
                () -> executeSql(SQL));
        assertTrue(out.contains("Q |\nSELECT current_query() AS q /* marker */ | "), out);
        // A query after a comment line still shows its rows.
        out = Scope.child(Map.of(LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getKey(), false),
                () -> executeSql("-- lead\n" + SQL));
        assertTrue(out.contains("Q |\n-- lead\nSELECT current_query()"), out);
    }

    private static String executeSql(String sql) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindLicenceGate.run(new CommandScope("executeSql").addArgumentValue("url", TestDatabases.PG_URL)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                .addArgumentValue("sql", sql), out);
        return out.toString();
    }
}
