package com.dradedex.liquibase.ext.util;

import java.util.regex.Pattern;

/**
 * Patterns of changelog file names.
 */
public final class ChangelogFilenamePatterns {

    /**
     * A SQL changelog whose name carries a database type segment before the suffix, such as
     * "changes.postgresql.sql".
     */
    public static final Pattern DB_TYPE_SQL_SEGMENT = Pattern.compile(".*\\.\\w+\\.sql", Pattern.CASE_INSENSITIVE);

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private ChangelogFilenamePatterns() {
    }
}
