package com.dradedex.liquibase.ext.executor;

import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.executor.StatementTerminatorTrimmer;

/**
 * Drops trailing standalone {@code /} terminators from statements run against Oracle.
 * Statements for other databases are returned unchanged.
 */
public class ProStatementTerminatorTrimmer implements StatementTerminatorTrimmer {

    // A trailing `/` on its own line (or as the whole statement), optionally indented
    // and followed only by whitespace. Applied repeatedly until nothing more is removed.
    private static final Pattern STANDALONE_TRAILING_SLASH = Pattern.compile("(\\A|\\R)[ \\t]*/\\s*\\z");

    @Override
    public String trimTrailingTerminator(String statement, Database database) {
        // Non-Oracle statements are returned untouched, including any trailing slash.
        if (!(database instanceof OracleDatabase)) {
            return statement;
        }
        String trimmed = statement;
        String previous;
        // Loops until no change, so stacked terminators such as "x\n/\n/" are all removed; each
        // pass removes one.
        do {
            previous = trimmed;
            trimmed = STANDALONE_TRAILING_SLASH.matcher(trimmed).replaceFirst("");
        } while (!trimmed.equals(previous));
        return trimmed;
    }

    @Override
    public int getPriority() {
        // Fixed priority used to rank this trimmer against other StatementTerminatorTrimmer
        // implementations.
        return 6;
    }
}
