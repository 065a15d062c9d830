package com.dradedex.liquibase.ext.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.GlobalConfiguration;
import liquibase.change.core.SQLFileChange;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeLogParameters;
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

    /**
     * Instance fields that keyOf and applyDirective compare by identity (==), so a Directive must
     * hold one of these same objects.
     */
    public final Pattern INCLUDE_ALL_PATTERN =
            Pattern.compile("\\s*--\\s*includeAll\\s+(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern INCLUDE_PATTERN =
            Pattern.compile("\\s*--\\s*include\\s+(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * A file: line is handled like include.
     */
    public final Pattern FILE_PATTERN =
            Pattern.compile("\\s*--\\s*file:\\s*(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern ROLLBACK_SQL_FILE_PATTERN =
            Pattern.compile("\\s*--\\s*rollbackSqlFile\\s+(.*)", Pattern.CASE_INSENSITIVE);
    public final Pattern TAG_DATABASE_PATTERN =
            Pattern.compile("\\s*--\\s*tagDatabase\\s+(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * The value is a double-quoted run, a single-quoted run, or the first non-blank run after the
     * first "path:". For example, "path: 'a b.sql' relativeToChangelogFile:true" gives 'a b.sql',
     * and valueOf strips the quotes.
     */
    private static final Pattern PATH_PATTERN =
            Pattern.compile(".*?path:\\s*(\"[^\"]*\"|'[^']*'|\\S+).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_PATTERN =
            Pattern.compile(".*?tag:\\s*(\"[^\"]*\"|'[^']*'|\\S+).*", Pattern.CASE_INSENSITIVE);

    public ProFormattedSqlChangeLogParser() {
        super();
    }

    @Override
    public int getPriority() {
        // One above the host parser's priority, so this parser is picked over it for the files
        // both support.
        return super.getPriority() + 1;
    }

    /** A directive line: the number of changesets above it in its file, and its matcher. */
    private record Directive(int changeSetsAbove, Pattern pattern, Matcher matcher) {
    }

    // Directive lines taken out of each file as it is opened, applied once the host has parsed the rest.
    private final Map<String, List<Directive>> directivesByFile = new ConcurrentHashMap<>();

    /**
     * Parses the file with the host's parser, then applies its directive lines where they stood: the host reads
     * lines below a changeset as its SQL, so the directives are taken out of the text it is given.
     */
    @Override
    public DatabaseChangeLog parse(String physicalChangeLogLocation, ChangeLogParameters changeLogParameters,
                                   ResourceAccessor resourceAccessor) throws ChangeLogParseException {
        DatabaseChangeLog changeLog = super.parse(physicalChangeLogLocation, changeLogParameters, resourceAccessor);
        // Filled for this location by openChangeLogFile. It is removed rather than read, so the
        // map keeps no entry once the parse is done.
        List<Directive> directives = directivesByFile.remove(physicalChangeLogLocation);
        // Null when no entry was stored; empty when the file has no directive lines.
        if (directives == null || directives.isEmpty()) {
            return changeLog;
        }
        // A copy taken before any include adds changesets, so changeSetsAbove always indexes this
        // file's own changesets. For example, 2 selects own.get(1).
        List<ChangeSet> own = new ArrayList<>(changeLog.getChangeSets());
        // The changesets already included below each changeset of the file: a later directive's go after them.
        Map<Integer, Integer> includedBelow = new HashMap<>();
        for (Directive directive : directives) {
            // 0 means the directive stands before the first changeset. Rollback and tag then fail,
            // and includes go at the top.
            ChangeSet above = directive.changeSetsAbove() == 0 ? null : own.get(directive.changeSetsAbove() - 1);
            int included = includedBelow.getOrDefault(directive.changeSetsAbove(), 0);
            // Counts per changeset. For example, two includes below one changeset that add 3 and
            // then 2 changesets put the second group 3 places further down.
            includedBelow.put(directive.changeSetsAbove(),
                    included + applyDirective(changeLog, resourceAccessor, directive, above, included));
        }
        return changeLog;
    }

    /** The file's text without its directive lines, which are kept for {@link #parse}. */
    @Override
    protected InputStream openChangeLogFile(String physicalChangeLogLocation, ResourceAccessor resourceAccessor)
            throws IOException {
        // The same charset decodes the file and encodes the returned text.
        Charset charset = Charset.forName(GlobalConfiguration.FILE_ENCODING.getCurrentValue().name());
        String text;
        try (InputStream in = super.openChangeLogFile(physicalChangeLogLocation, resourceAccessor)) {
            text = new String(in.readAllBytes(), charset);
        }
        List<Directive> directives = new ArrayList<>();
        StringBuilder kept = new StringBuilder();
        int changeSets = 0;
        // Splitting after each \n keeps every line break on its piece. "a\r\nb" gives "a\r\n" and
        // "b", so appending the pieces rebuilds the text exactly.
        for (String line : text.split("(?<=\\n)")) {
            String content = line.replaceFirst("\\r?\\n$", "");
            // Counted before the directive check, so a directive gets the number of changeset
            // lines up to its own line.
            if (CHANGE_SET_PATTERN.matcher(content).matches()) {
                changeSets++;
            }
            Directive directive = directiveOf(content, changeSets);
            if (directive == null) {
                kept.append(line);
            } else {
                directives.add(directive);
                // Only the line break of a directive line is kept, so the host reads the same
                // number of lines.
                kept.append(line, content.length(), line.length());
            }
        }
        // Replaces any earlier entry for this location; an empty list is stored when there are no
        // directives.
        directivesByFile.put(physicalChangeLogLocation, directives);
        return new ByteArrayInputStream(kept.toString().getBytes(charset));
    }

    /**
     * Returns null for a line that is not a directive. The kept matcher has already matched, so
     * applyDirective can read group(1) from it.
     */
    private Directive directiveOf(String line, int changeSetsAbove) {
        // includeAll goes first: the include pattern would also take its line.
        for (Pattern pattern : List.of(INCLUDE_ALL_PATTERN, INCLUDE_PATTERN, FILE_PATTERN,
                ROLLBACK_SQL_FILE_PATTERN, TAG_DATABASE_PATTERN)) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                // Only a line with the key its directive reads is applied; any other, such as an ordinary
                // comment, stays in the changeset's text.
                return keyOf(pattern).matcher(line).matches() ? new Directive(changeSetsAbove, pattern, matcher) : null;
            }
        }
        return null;
    }

    private Pattern keyOf(Pattern directive) {
        if (directive == INCLUDE_ALL_PATTERN) {
            return ProFormattedChangelogParserUtil.INCLUDE_ALL_PATH_PATTERN;
        }
        if (directive == INCLUDE_PATTERN || directive == FILE_PATTERN) {
            return ProFormattedChangelogParserUtil.INCLUDE_FILE_PATTERN;
        }
        // rollbackSqlFile lines need path:, and tagDatabase lines need tag:.
        return directive == TAG_DATABASE_PATTERN ? TAG_PATTERN : PATH_PATTERN;
    }

    /**
     * Applies one directive; returns the number of changesets it included.
     */
    private int applyDirective(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor,
                               Directive directive, ChangeSet above, int includedBelow) throws ChangeLogParseException {
        Pattern pattern = directive.pattern();
        Matcher matcher = directive.matcher();
        if (pattern == ROLLBACK_SQL_FILE_PATTERN) {
            handleRollbackSqlFile(changeLog, above, matcher.group(1));
        } else if (pattern == TAG_DATABASE_PATTERN) {
            handleTagDatabase(changeLog, above, matcher.group(1));
        } else {
            // Included changesets go where the directive stood: after the changeset above it and
            // what earlier directives below that changeset included.
            List<ChangeSet> changeSets = changeLog.getChangeSets();
            // Changesets the util call adds are taken from past this size at the end of the list.
            int before = changeSets.size();
            boolean included = pattern == INCLUDE_ALL_PATTERN
                    ? ProFormattedChangelogParserUtil.handleIncludeAll(changeLog, resourceAccessor, matcher)
                    : ProFormattedChangelogParserUtil.handleInclude(changeLog, resourceAccessor, matcher);
            if (included) {
                // Copied first, since subList is a view that the next line empties.
                List<ChangeSet> added = new ArrayList<>(changeSets.subList(before, changeSets.size()));
                // Clearing the view removes them from the list that getChangeSets returned, which
                // this method edits in place.
                changeSets.subList(before, changeSets.size()).clear();
                // For example, with above at index 2, one changeset already included below it and
                // 3 added, they go to indexes 4, 5 and 6.
                changeSets.addAll((above == null ? 0 : changeSets.indexOf(above) + 1) + includedBelow, added);
                return added.size();
            }
        }
        return 0;
    }

    /**
     * {@code --rollbackSqlFile path:<file> [relativeToChangelog(File):true]}: the file becomes the
     * rollback of the changeset above it. A reference to another changeset in the same line is not a
     * file rollback.
     */
    private void handleRollbackSqlFile(DatabaseChangeLog changeLog, ChangeSet changeSet, String parameters)
            throws ChangeLogParseException {
        // A reference to another changeset yields no path, so that line fails below.
        String path = FormattedRollbackReferenceScanner.SQL.isReference(parameters)
                ? null : valueOf(PATH_PATTERN, parameters, changeLog);
        if (path == null || changeSet == null) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024",
                    "--rollbackSqlFile needs a path: and must follow a changeset: " + parameters));
        }
        SQLFileChange rollback = new SQLFileChange();
        rollback.setPath(path);
        // Null when the line gives neither relativeToChangelog key.
        rollback.setRelativeToChangelogFile(relativeToChangelog(parameters));
        rollback.setChangeSet(changeSet);
        changeSet.addRollbackChange(rollback);
    }

    /**
     * {@code --tagDatabase tag:<name>}: tags the database in the changeset above it.
     */
    private void handleTagDatabase(DatabaseChangeLog changeLog, ChangeSet changeSet, String parameters)
            throws ChangeLogParseException {
        String tag = valueOf(TAG_PATTERN, parameters, changeLog);
        if (tag == null || changeSet == null) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024",
                    "--tagDatabase needs a tag: and must follow a changeset: " + parameters));
        }
        TagDatabaseChange change = new TagDatabaseChange();
        change.setTag(tag);
        changeSet.addChange(change);
    }

    /**
     * The RELATIVE_TO_CHANGELOG pattern is tried before the _FILE one. Boolean.valueOf gives true
     * only for "true" in any case, so "yes" gives false.
     */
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
        // Quotes are stripped before changelog parameters are expanded in the value. Without
        // parameters the stripped value is returned as it is.
        String value = StringUtil.stripEnclosingQuotes(matcher.group(1));
        return changeLog.getChangeLogParameters() == null ? value
                : changeLog.getChangeLogParameters().expandExpressions(value, changeLog);
    }
}
