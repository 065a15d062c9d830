package com.dradedex.liquibase.ext.parser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.core.SQLFileChange;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

/**
 * Formatted SQL changelog parser that also reads the {@code --include}, {@code --includeAll},
 * {@code --rollbackSqlFile} and {@code --tagDatabase} directive lines.
 */
public class ProFormattedSqlChangeLogParser extends FormattedSqlChangeLogParser {

    public final Pattern INCLUDE_ALL_PATTERN =
            Pattern.compile("\\s*--\\s*includeAll\\s+(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern INCLUDE_PATTERN =
            Pattern.compile("\\s*--\\s*include\\s+(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern FILE_PATTERN =
            Pattern.compile("\\s*--\\s*file:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern ROLLBACK_SQL_FILE_PATTERN =
            Pattern.compile("\\s*--\\s*rollbackSqlFile\\s+(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern TAG_DATABASE_PATTERN =
            Pattern.compile("\\s*--\\s*tagDatabase\\s+(.*)", Pattern.CASE_INSENSITIVE);

    private static final Pattern PATH_PATTERN =
            Pattern.compile(".*?path:\\s*(\"[^\"]*\"|'[^']*'|\\S+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_PATTERN =
            Pattern.compile(".*?tag:\\s*(\"[^\"]*\"|'[^']*'|\\S+).*", Pattern.CASE_INSENSITIVE);

    public ProFormattedSqlChangeLogParser() {
        super();
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    protected boolean handleAdditionalLines(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor,
                                            String line) throws ChangeLogParseException {
        Matcher matcher = INCLUDE_ALL_PATTERN.matcher(line);
        if (matcher.matches()) {
            return ProFormattedChangelogParserUtil.handleIncludeAll(changeLog, resourceAccessor, matcher);
        }
        matcher = INCLUDE_PATTERN.matcher(line);
        if (!matcher.matches()) {
            matcher = FILE_PATTERN.matcher(line);
        }
        if (matcher.matches()) {
            return ProFormattedChangelogParserUtil.handleInclude(changeLog, resourceAccessor, matcher);
        }
        matcher = ROLLBACK_SQL_FILE_PATTERN.matcher(line);
        if (matcher.matches()) {
            return handleRollbackSqlFile(changeLog, matcher.group(1));
        }
        matcher = TAG_DATABASE_PATTERN.matcher(line);
        if (matcher.matches()) {
            return handleTagDatabase(changeLog, matcher.group(1));
        }
        return super.handleAdditionalLines(changeLog, resourceAccessor, line);
    }

    /**
     * {@code --rollbackSqlFile path:<file> [relativeToChangelog(File):true]}: the file becomes the
     * rollback of the changeset above it. A reference to another changeset in the same line is not a
     * file rollback.
     */
    private boolean handleRollbackSqlFile(DatabaseChangeLog changeLog, String parameters)
            throws ChangeLogParseException {
        if (FormattedRollbackReferenceScanner.SQL.isReference(parameters)) {
            return false;
        }
        String path = valueOf(PATH_PATTERN, parameters, changeLog);
        ChangeSet changeSet = currentChangeSet(changeLog);
        if (path == null || changeSet == null) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024",
                    "--rollbackSqlFile needs a path: and must follow a changeset: " + parameters));
        }
        SQLFileChange rollback = new SQLFileChange();
        rollback.setPath(path);
        rollback.setRelativeToChangelogFile(relativeToChangelog(parameters));
        rollback.setChangeSet(changeSet);
        changeSet.addRollbackChange(rollback);
        return true;
    }

    /**
     * {@code --tagDatabase tag:<name>}: tags the database in the changeset above it.
     */
    private boolean handleTagDatabase(DatabaseChangeLog changeLog, String parameters)
            throws ChangeLogParseException {
        String tag = valueOf(TAG_PATTERN, parameters, changeLog);
        ChangeSet changeSet = currentChangeSet(changeLog);
        if (tag == null || changeSet == null) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024",
                    "--tagDatabase needs a tag: and must follow a changeset: " + parameters));
        }
        TagDatabaseChange change = new TagDatabaseChange();
        change.setTag(tag);
        changeSet.addChange(change);
        return true;
    }

    private static Boolean relativeToChangelog(String parameters) {
        String value = ProFormattedChangelogParserUtil.getValueFromMatcher(
                ProFormattedChangelogParserUtil.RELATIVE_TO_CHANGELOG_PATTERN.matcher(parameters));
        if (value == null) {
            value = ProFormattedChangelogParserUtil.getValueFromMatcher(
                    ProFormattedChangelogParserUtil.RELATIVE_TO_CHANGELOG_FILE_PATTERN.matcher(parameters));
        }
        return value == null ? null : Boolean.valueOf(StringUtil.stripEnclosingQuotes(value));
    }

    private static String valueOf(Pattern pattern, String parameters, DatabaseChangeLog changeLog) {
        Matcher matcher = pattern.matcher(parameters);
        if (!matcher.matches()) {
            return null;
        }
        String value = StringUtil.stripEnclosingQuotes(matcher.group(1));
        return changeLog.getChangeLogParameters() == null ? value
                : changeLog.getChangeLogParameters().expandExpressions(value, changeLog);
    }

    private static ChangeSet currentChangeSet(DatabaseChangeLog changeLog) {
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        return changeSets.isEmpty() ? null : changeSets.get(changeSets.size() - 1);
    }
}
