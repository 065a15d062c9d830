/*
 * Parses the attribute text of formatted-changelog include and includeAll directives into
 * Liquibase ParsedNode trees, hands them to the DatabaseChangeLog, and also joins multi-line
 * rollback bodies. Each case-insensitive regex below targets one attribute and captures its value
 * in group 1. The createChildNode overloads wrap a captured value, or a parsed depth, in a named
 * child node and return null when the attribute is absent; addNode then drops those nulls.
 * ParsedNode failures are rethrown as ChangeLogParseException with a coded message, and every
 * member is static with no mutable state.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.SetupException;
import liquibase.parser.AbstractFormattedChangeLogParser;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for formatted changelog parsers, covering the parsing of
 * includes, context, and labels.
 */
public class ProFormattedChangelogParserUtil {

    /**
     * Anchored at the start, so a marker only counts when it opens the rollback text; any text may
     * follow, e.g. "Not required for this change".
     */
    private static final Pattern EMPTY_ROLLBACK_MARKER =
            Pattern.compile("^(not required|empty).*",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Joins the lines of a multi-line rollback tag body. If the joined text
     * starts with an empty-rollback marker ("not required" or "empty"), the
     * lines are concatenated directly; otherwise they are joined with the
     * system line separator.
     *
     * @param lines the lines to be joined.
     * @return the joined lines as a single String
     */
    public static String joinMultiLineRollbackLines(List<String> lines) {
        final String endToEnd = String.join("", lines);
        // The test runs on the lines concatenated with no separator and then trimmed, so lines ["
        // empty", ""] give "  empty", which matches and is returned as is, while ["DROP TABLE a;",
        // "DROP TABLE b;"] fails the test and keeps one statement per line.
        if (EMPTY_ROLLBACK_MARKER.matcher(endToEnd.trim()).matches()) {
            return endToEnd;
        }
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * Requires whitespace before filter:, so the Filter inside resourceFilter: or endsWithFilter:
     * does not match here. Group 1, as in the other value patterns below, is either a whole
     * double-quoted string with its quotes, or the run of non-space characters that follows, which
     * may be empty.
     */
    static final String FILTER_REGEX = ".*\\s+filter:\\s*(\"[^\"]*+\"|\\S*).*";

    static final Pattern FILTER_PATTERN =
            Pattern.compile(FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Unlike FILTER_REGEX, needs no leading whitespace; for "endsWithFilter: .sql" group 1 is
     * ".sql".
     */
    static final String ENDS_WITH_FILTER_REGEX =
            ".*endsWithFilter:\\s*(\"[^\"]*+\"|\\S*).*";

    static final Pattern ENDS_WITH_FILTER_PATTERN =
            Pattern.compile(ENDS_WITH_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    static final String RESOURCE_FILTER_REGEX
            = ".*resourceFilter:\\s*(\"[^\"]*+\"|\\S*).*";

    static final Pattern RESOURCE_FILTER_PATTERN = Pattern.compile(
            RESOURCE_FILTER_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * For "minDepth: 2" group 1 is "2"; a quoted value keeps its quotes and then fails integer
     * parsing in determineMinDepth.
     */
    final static String MIN_DEPTH_REGEX =
            ".*minDepth:\\s*(\"[^\"]*+\"|\\S*).*";

    final static Pattern MIN_DEPTH_PATTERN =
            Pattern.compile(MIN_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    final static String MAX_DEPTH_REGEX =
            ".*maxDepth:\\s*(\"[^\"]*+\"|\\S*).*";

    final static Pattern MAX_DEPTH_PATTERN =
            Pattern.compile(MAX_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 drops optional quotes and stops at the first space or quote, so path: "db/changes"
     * gives db/changes; the lazy prefix takes the first path: in the text.
     */
    static final String INCLUDE_ALL_PATH_REGEX = ".*?path:\\s*\"?([^\\s\"]+)\"?.*";
    static final Pattern INCLUDE_ALL_PATH_PATTERN =
            Pattern.compile(INCLUDE_ALL_PATH_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * The colon must follow Changelog directly, so this does not match relativeToChangelogFile:,
     * which the next pattern handles.
     */
    static final String RELATIVE_TO_CHANGELOG_REGEX =
            ".*relativeToChangelog:\\s*(\"[^\"]*+\"|\\S*).*";
    static final Pattern RELATIVE_TO_CHANGELOG_PATTERN =
            Pattern.compile(RELATIVE_TO_CHANGELOG_REGEX, Pattern.CASE_INSENSITIVE);
    static final String RELATIVE_TO_CHANGELOG_FILE_REGEX =
            ".*relativeToChangelogFile:\\s*(\"[^\"]*+\"|\\S*).*";
    static final Pattern RELATIVE_TO_CHANGELOG_FILE_PATTERN =
            Pattern.compile(RELATIVE_TO_CHANGELOG_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Allows no space after the colon and captures only word characters, e.g.
     * errorIfMissingOrEmpty:false gives false.
     */
    static final String ERROR_IF_MISSING_OR_EMPTY_REGEX =
            ".*errorIfMissingOrEmpty:(\\w+).*";
    static final Pattern ERROR_IF_MISSING_OR_EMPTY_PATTERN =
            Pattern.compile(ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Like FILTER_REGEX, needs whitespace before the attribute name.
     */
    static final String RESOURCE_COMPARATOR_DEF_REGEX =
            ".*\\s+resourceComparator:\\s*(\"[^\"]*+\"|\\S*).*";
    static final Pattern RESOURCE_COMPARATOR_DEF_PATTERN =
            Pattern.compile(RESOURCE_COMPARATOR_DEF_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The value is the word characters after ignore:, but the negative lookahead refuses one that
     * is another attribute name plus colon, so ignore:true gives true while ignore:context:dev has
     * no match and yields no ignore node.
     */
    static final Pattern IGNORE_CHANGESET_PATTERN =
            Pattern.compile(".*ignore:\\s*((?!(?:context|contextFilter|labels|dbms|runWith|"
                    + "runAlways|runOnChange|failOnError|ignore|logicalFilePath|"
                    + "endDelimiter|runInTransaction|runWithSpoolFile|splitStatements|"
                    + "stripComments|rollbackSplitStatements|rollbackEndDelimiter)\\s*:)\\w*).*",
            Pattern.CASE_INSENSITIVE);

    /**
     * The lazy prefix stops at the first file: in the text; the value drops optional quotes, stops
     * at a space or quote, and may be empty, so a bare file: still matches.
     */
    static final String INCLUDE_FILE_REGEX = ".*?file:\\s*\"?([^\"\\s]*)\"?.*";
    static final Pattern INCLUDE_FILE_PATTERN =
            Pattern.compile(INCLUDE_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Needs the colon right after errorIfMissing, so an errorIfMissingOrEmpty: attribute is not
     * read as this one.
     */
    static final String ERROR_IF_MISSING_REGEX = ".*errorIfMissing:(\\w+).*";
    static final Pattern ERROR_IF_MISSING_PATTERN =
            Pattern.compile(ERROR_IF_MISSING_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Builds the <code>include</code> parse node from the matched
     * <code>includeMatcher</code>'s parameters.
     *
     * @param changeLog the Liquibase change log to which the include should
     *                 be added to
     * @param resourceAccessor the ResourceAccessor to use to look for other
     *                         confs.
     * @param includeMatcher including the parameters to use for the include
     *                       parse node.
     * @return false if the <code>includeMatcher</code> was not an include
     *         statement, true if it was.
     * @throws ChangeLogParseException if there's a problem finding the
     *                                 correct parse nodes attached to the
     *                                 <code>DatabaseChangeLog changeLog</code>.
     */
    public static boolean handleInclude(
            final DatabaseChangeLog changeLog,
            final ResourceAccessor resourceAccessor,
            final Matcher includeMatcher) throws ChangeLogParseException {
        final ParsedNode includeNode =
                new ParsedNode(null, "include");
        // Group 0 is the whole text the caller's matcher matched, so that matcher must already
        // have matched or group throws IllegalStateException; handleIncludeAll reads group 1
        // instead.
        final String includeParameters = includeMatcher.group(0);
        final Matcher matcher = INCLUDE_FILE_PATTERN.matcher(includeParameters);
        // Without a file: attribute the directive is not treated as an include and nothing is
        // added to the change log.
        if (! matcher.matches()) {
            return false;
        }
        Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched include tag");
        // createChildNode gets a new matcher on the same text and no change log, so the file value
        // skips parameter expansion.
        addNode(includeNode, createChildNode("file", INCLUDE_FILE_PATTERN.matcher(includeParameters)));
        final Matcher contextMatcher = determineContextMatcher(includeParameters);
        final String contextDescription = determineContextDescription(contextMatcher);
        // When neither context form appears, the description and matcher are both null and
        // createChildNode returns null, so no context node is added.
        addNode(includeNode, createChildNode(contextDescription, contextMatcher, changeLog));
        addNode(includeNode, createChildNode("labels", AbstractFormattedChangeLogParser.LABELS_PATTERN.matcher(includeParameters), changeLog));
        addNode(includeNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        addNode(includeNode, createChildNode("errorIfMissing", ERROR_IF_MISSING_PATTERN.matcher(includeParameters)));
        final ParsedNode childNode = handleRelativeToChangelogAttributeInInclude(includeParameters);
        addNode(includeNode, childNode);

        try {
            // The finished node goes to the change log's handleChildNodeHelper with an empty map;
            // parse and setup failures are rethrown with the original exception as cause.
            changeLog.handleChildNodeHelper(includeNode, resourceAccessor, new HashMap<>());
            return true;
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024", causeDetail(e)), e);
        }
    }

    private static ParsedNode handleRelativeToChangelogAttributeInInclude(String includeParameters) throws ChangeLogParseException {
        // Both spellings produce a child named relativeToChangelogFile; relativeToChangelog: wins
        // when both are present.
        ParsedNode childNode = createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_PATTERN.matcher(includeParameters));
        // Fall back to the 'relativeToChangelogFile' attribute
        if (childNode == null) {
            childNode = createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_FILE_PATTERN.matcher(includeParameters));
        }
        return childNode;
    }

    /**
     * Builds the <code>includeAll</code> parse node from the matched
     * <code>includeAllMatcher</code>'s parameters.
     *
     * @param changeLog the Liquibase change log to which the includeAll should
     *                 be added to
     * @param resourceAccessor the ResourceAccessor to use to look for other
     *                         confs.
     * @param includeAllMatcher including the parameters to use for the includeAll
     *                       parse node.
     * @return false if the <code>includeAllMatcher</code> was not an includeAll
     *         statement, true if it was.
     * @throws ChangeLogParseException if there's a problem finding the
     *                                 correct parse nodes attached to the
     *                                 <code>DatabaseChangeLog changeLog</code>.
     */
    public static boolean handleIncludeAll(final DatabaseChangeLog changeLog,
                                           final ResourceAccessor resourceAccessor,
                                           final Matcher includeAllMatcher)
            throws ChangeLogParseException {
        final ParsedNode includeAllNode =
                new ParsedNode(null, "includeAll");
        // Reads group 1, so the caller's pattern must capture the includeAll parameters in its
        // first group.
        final String includeParameters = includeAllMatcher.group(1);
        final Matcher matcher = INCLUDE_ALL_PATH_PATTERN.matcher(includeParameters);
        // A directive with no path: attribute returns false and adds nothing.
        if (! matcher.matches()) {
            return false;
        }
        Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogParser.class).fine("Matched includeAll tag");
        addNode(includeAllNode, createChildNode("path", INCLUDE_ALL_PATH_PATTERN.matcher(includeParameters)));
        final ParsedNode childNode = handleRelativeToChangelogAttributeInInclude(includeParameters);
        addNode(includeAllNode, childNode);
        // Prefers filter: over resourceFilter:; either way the node is named resourceFilter and
        // its value keeps any quotes, since no change log is passed.
        addNode(includeAllNode, createChildNode("resourceFilter", determineResourceFilterMatcher(includeParameters)));
        addNode(includeAllNode, createChildNode("errorIfMissingOrEmpty", ERROR_IF_MISSING_OR_EMPTY_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("resourceComparator", RESOURCE_COMPARATOR_DEF_PATTERN.matcher(includeParameters)));
        final Matcher contextMatcher = determineContextMatcher(includeParameters);
        final String contextDescription = determineContextDescription(contextMatcher);
        addNode(includeAllNode, createChildNode(contextDescription, contextMatcher, changeLog));
        addNode(includeAllNode, createChildNode("labels", AbstractFormattedChangeLogParser.LABELS_PATTERN.matcher(includeParameters), changeLog));
        addNode(includeAllNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        // Depths are parsed to Integer first, so a bad value throws before the node is handed on.
        addNode(includeAllNode, createChildNode("minDepth", determineMinDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("maxDepth", determineMaxDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("endsWithFilter", ENDS_WITH_FILTER_PATTERN.matcher(includeParameters)));

        try {
            changeLog.handleChildNodeHelper(includeAllNode, resourceAccessor, new HashMap<>());
            return true;
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024", causeDetail(e)), e);
        }
    }

    /**
     * The filter form is tried first, so when both patterns match the contextFilter matcher wins;
     * the returned matcher has already matched, and null means neither attribute is present.
     */
    public static Matcher determineContextMatcher(final String line) {
        final Matcher contextFilterPatternMatcher =
                AbstractFormattedChangeLogParser.CONTEXT_FILTER_PATTERN.matcher(line);
        if (contextFilterPatternMatcher.matches()) {
            return contextFilterPatternMatcher;
        }
        final Matcher contextPatternMatcher =
                AbstractFormattedChangeLogParser.CONTEXT_PATTERN.matcher(line);
        if (contextPatternMatcher.matches()) {
            return contextPatternMatcher;
        }
        return null;
    }

    public static String getValueFromMatcher(final Matcher matcher) {
        // Calls matches() itself, so a fresh matcher works; a null or non-matching matcher gives
        // null, which callers read as an absent attribute.
        if (matcher != null && matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    public static Integer determineMinDepth(final String line) throws ChangeLogParseException {
        Integer minDepth = null;
        final Matcher minDepthMatcher = MIN_DEPTH_PATTERN.matcher(line);
        // Absent minDepth leaves null. minDepth:3 gives 3, minDepth:-1 throws as illegal, and an
        // empty, quoted or non-numeric value fails parseInt and throws as invalid; the
        // negative-value exception is not a NumberFormatException, so it passes the catch
        // untouched.
        if (minDepthMatcher.matches()) {
            final String minDepthString = minDepthMatcher.group(1);
            try {
                minDepth = Integer.parseInt(minDepthString);
                if (minDepth < 0) {
                    throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0023", "Illegal min depth value of '"
                            + minDepthString + "'.  The value must be > 0."));
                }
            } catch (final NumberFormatException nfe) {
                throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0023", "Invalid min depth value of '"
                        + minDepthString + "'.  The value must be a valid integer > 0"));
            }
        }
        return minDepth;
    }

    public static Integer determineMaxDepth(final String line) throws ChangeLogParseException {
        Integer maxDepth = null;
        final Matcher maxDepthMatcher = MAX_DEPTH_PATTERN.matcher(line);
        // Same rules as determineMinDepth: null when absent, negatives rejected, and non-integers,
        // including values beyond int range, rethrown as invalid.
        if (maxDepthMatcher.matches()) {
            final String maxDepthString = maxDepthMatcher.group(1);
            try {
                maxDepth = Integer.parseInt(maxDepthString);
                if (maxDepth < 0) {
                    throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0023", "Illegal max depth value of '"
                            + maxDepthString + "'.  The value must be > 0."));
                }
            } catch (final NumberFormatException nfe) {
                throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0023", "Invalid max depth value of '"
                        + maxDepthString + "'.  The value must be a valid integer < MAX_VALUE"));
            }
        }
        return maxDepth;
    }

    public static Matcher determineResourceFilterMatcher(final String line) {
        // This is for the 'filter:' attribute of includeAll tag
        final Matcher filterMatcher =
                FILTER_PATTERN.matcher(line);
        // Because FILTER_PATTERN needs whitespace before filter:, a line holding only
        // resourceFilter: falls through to the second pattern.
        if (filterMatcher.matches()) {
            return filterMatcher;
        }
        final Matcher resourceFilterMatcher =
                RESOURCE_FILTER_PATTERN.matcher(line);
        if (resourceFilterMatcher.matches()) {
            return resourceFilterMatcher;
        }
        return null;
    }

    public static String determineContextDescription(final Matcher contextMatcher) {
        String contextDescription = null;
        if (contextMatcher != null) {
            // Compares pattern identity, not text, so only a matcher built from CONTEXT_PATTERN
            // itself counts as context; any other non-null matcher is named contextFilter.
            if (contextMatcher.pattern() == AbstractFormattedChangeLogParser.CONTEXT_PATTERN) {
                contextDescription = "context";
            } else {
                contextDescription = "contextFilter";
            }
        }
        return contextDescription;
    }

    public static ParsedNode createChildNode(String name, Integer intValue)
            throws ChangeLogParseException {
        try {
            // A null value means the attribute was absent and gives no node; zero is kept as a
            // value.
            if (intValue == null) {
                return null;
            }
            logMatch(name, intValue.toString());
            final ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(intValue);
            return parsedNode;
        } catch (final ParsedNodeException pne) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024", causeDetail(pne)), pne);
        }
    }

    public static void addNode(ParsedNode parent, ParsedNode child) throws ChangeLogParseException {
        try {
            // Null children are skipped, which lets callers pass createChildNode results straight
            // through.
            if (child != null) {
                parent.addChild(child);
            }
        } catch (final ParsedNodeException pne) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024", causeDetail(pne)), pne);
        }

    }

    public static ParsedNode createChildNode(String name, Matcher matcher) throws ChangeLogParseException {
        return createChildNode(name, matcher, null);
    }

    public static ParsedNode createChildNode(String name, Matcher matcher, DatabaseChangeLog changeLog) throws ChangeLogParseException {
        try {
            String value = getValueFromMatcher(matcher);
            if (value == null) {
                return null;
            }

            // Only with a change log are enclosing quotes stripped and parameter expressions
            // expanded, so the two-argument overload keeps a quoted value exactly as captured.
            if (changeLog != null) {
                value = changeLog.getChangeLogParameters()
                        .expandExpressions(StringUtil.stripEnclosingQuotes(value), changeLog);
            }
            logMatch(name, value);
            final ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(value);
            return parsedNode;
        } catch (final ParsedNodeException pne) {
            throw new ChangeLogParseException(LiquibaseErrors.message("LB-CHG-0024", causeDetail(pne)), pne);
        }
    }

    private static void logMatch(final String attribute, final String value) {
        // A null or empty attribute name is not logged; matches are logged at fine level.
        if (StringUtils.isEmpty(attribute)) {
            return;
        }
        Scope.getCurrentScope().getLog(ProFormattedChangelogParserUtil.class).fine("Matched attribute '" +
                attribute + "' = '" + value + "'");
    }

    private static String causeDetail(final Throwable cause) {
        // Falls back to toString when the exception has no message, so the coded error text is
        // never built from null.
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

}
