package liquibase.command.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;

import org.apache.commons.lang3.StringUtils;

public class StandardChangelogFilenameValidator implements ChangelogFilenameValidator {

    /**
     * Matches {@code .{segment}.sql}, where the segment is made of word characters. Each segment must be
     * known to liquibase-core's {@code DatabaseFactory}.
     */
    private static final Pattern SQL_FILE_NAME_PATTERN = Pattern.compile(".*\\.(\\w+)\\.sql");

    @Override
    public int getPriority() {
        // Priority 1 lets any plugin returning a higher value take precedence.
        return 1;
    }

    @Override
    public void validate(CommandScope commandScope, CommandArgumentDefinition<String> changelogFileArg) throws CommandValidationException {
        // Only SQL changelogs are checked; the suffix test ignores case, so "x.SQL" is checked
        // too.
        String changeLogFile = StringUtils.trimToNull(commandScope.getArgumentValue(changelogFileArg));
        if (changeLogFile == null || !changeLogFile.toLowerCase().endsWith(".sql")) {
            return;
        }
        String url = StringUtils.trimToNull(commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG));
        // Without a URL there is no database to compare against, so the name is accepted.
        if (url == null) {
            return;
        }
        Database matchingDatabase = matchingDatabaseFor(url);
        // An unrecognised URL, or a failure while probing it, skips validation rather than failing
        // the command.
        if (matchingDatabase == null) {
            return;
        }

        Matcher matcher = SQL_FILE_NAME_PATTERN.matcher(changeLogFile);
        // The pattern is case-sensitive, so "x.pg.SQL" does not match and falls through to the
        // PostgreSQL-only rule.
        if (matcher.matches()) {
            // The whole name must match, e.g. "db/changes.oracle.sql" gives the segment "oracle".
            validateSegment(matcher.group(1), changeLogFile, matchingDatabase);
            return;
        }

        // No database segment in the file name: accepted only for PostgreSQL databases.
        if (!(matchingDatabase instanceof PostgresDatabase)) {
            throw new CommandValidationException(LiquibaseErrors.message(
                    "LB-CMD-0006",
                    matchingDatabase.getShortName(), changeLogFile));
        }
    }

    private static void validateSegment(String segment, String changeLogFile, Database matchingDatabase) throws CommandValidationException {
        DatabaseFactory factory = DatabaseFactory.getInstance();
        // The segment need only name a known database; it is not compared with the URL's database.
        if (factory.getDatabase(segment) != null) {
            return;
        }
        StringBuilder knownSegments = new StringBuilder();
        // Lists the short names of the implemented databases for the error message.
        for (Database db : factory.getImplementedDatabases()) {
            if (knownSegments.length() > 0) {
                knownSegments.append(", ");
            }
            knownSegments.append(db.getShortName());
        }
        throw new CommandValidationException(LiquibaseErrors.message(
                "LB-CMD-0014",
                segment, changeLogFile, matchingDatabase.getShortName(), knownSegments.toString()));
    }

    private static Database matchingDatabaseFor(String url) {
        try {
            // Of the databases offering a driver for the URL, the general one (lowest priority) wins:
            // one of higher priority, such as CockroachDB on a PostgreSQL URL, is told apart by the
            // host only through a live connection.
            Database match = null;
            for (Database db : DatabaseFactory.getInstance().getImplementedDatabases()) {
                if (db.getDefaultDriver(url) != null && (match == null || db.getPriority() < match.getPriority())) {
                    match = db;
                }
            }
            return match;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(StandardChangelogFilenameValidator.class)
                    .fine("Could not determine database type from URL — skipping SQL filename validation: " + e.getMessage(), e);
        }
        return null;
    }
}
