/*
 * Narrows changelog filename validation under a valid Pro license: it outranks the standard
 * validator by one, and only sends .sql names matching the db-type segment pattern on to the
 * standard check.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.ChangelogFilenamePatterns;

import java.util.regex.Pattern;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandScope;
import liquibase.command.util.StandardChangelogFilenameValidator;
import liquibase.exception.CommandValidationException;
import liquibase.license.LicenseServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Pro variant of {@code StandardChangelogFilenameValidator}: only {@code .sql} changelog names matching the
 * db-type segment pattern go through the standard validation; all other names are accepted.
 */
public class ProChangelogFilenameValidator extends StandardChangelogFilenameValidator {

    private static final Pattern DB_TYPE_SQL_SEGMENT = ChangelogFilenamePatterns.DB_TYPE_SQL_SEGMENT;

    @Override
    public int getPriority() {
        // With a valid license it ranks just above the parent; without one the negative priority
        // puts it below the parent.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        } else {
            return -1;
        }
    }

    @Override
    public void validate(CommandScope commandScope, CommandArgumentDefinition<String> changelogFileArg) throws CommandValidationException {
        String changeLogFile = commandScope.getArgumentValue(changelogFileArg);
        // A blank or whitespace-only argument is treated as absent, and nothing is validated.
        changeLogFile = StringUtils.trimToNull(changeLogFile);
        if (changeLogFile == null) {
            return;
        }
        // Lower-casing makes the extension test case-insensitive, so "a.SQL" is checked too.
        final String lower = changeLogFile.toLowerCase();
        if (!lower.endsWith(".sql")) {
            return;
        }
        // The pattern runs on the trimmed name in its original case, not the lower-cased copy, and
        // must match the whole name.
        if (DB_TYPE_SQL_SEGMENT.matcher(changeLogFile).matches()) {
            super.validate(commandScope, changelogFileArg);
        }
    }
}
