/*
 * Rewrites the text of an XML Liquibase changelog so that each changeSet's labels or context
 * attribute matches the value held in the parsed changelog, then walks its include and includeAll
 * tags. It works on raw text with regular expressions rather than an XML parser. Comment spans are
 * recorded first so that tags inside <!-- --> are skipped. Each changeSet opening line is then
 * checked for ignore and dbms, and any new value is spliced into a working copy of the text. The
 * inherited modType and databaseChangelog decide which attribute is written and where its value
 * comes from, and includes are resolved from the unmodified input.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.IncludeAllFilter;
import liquibase.exception.LiquibaseException;
import liquibase.exception.SetupException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

public class XMLChangelogRewriter extends AbstractChangelogRewriter {

    /**
     * Matches from "<changeSet " through the end of the line holding the opening tag: the
     * possessive class stops at the first '>' and the lazy ".*?$" under MULTILINE ends at the
     * first line break. For example, `<changeSet id="1" author="a"> <!-- x -->` is captured whole,
     * so every later attribute lookup and the splice in handle work on this one-line span.
     */
    private static final String XML_CHANGE_SET_REGEX = "(<changeSet [^>]*+>.*?$)";
    private static final Pattern XML_CHANGE_SET_PATTERN = Pattern.compile(XML_CHANGE_SET_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_CHANGE_SET_IGNORE_REGEX = ".*?<changeSet.*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_CHANGE_SET_IGNORE_PATTERN = Pattern.compile(XML_CHANGE_SET_IGNORE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_CHANGE_SET_DBMS_REGEX = ".*?<changeSet.*?dbms=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_CHANGE_SET_DBMS_PATTERN = Pattern.compile(XML_CHANGE_SET_DBMS_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The leading space means the attribute name must follow whitespace, so an attribute whose
     * name only ends in "id", "author" or "labels" is not picked up.
     */
    private static final String XML_CHANGE_SET_ID_REGEX = " id=\"(.*?)\"";
    private static final Pattern XML_CHANGE_SET_ID_PATTERN = Pattern.compile(XML_CHANGE_SET_ID_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_CHANGE_SET_AUTHOR_REGEX = " author=\"(.*?)\"";
    private static final Pattern XML_CHANGE_SET_AUTHOR_PATTERN = Pattern.compile(XML_CHANGE_SET_AUTHOR_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_LABELS_REGEX = " labels=\"(.*?)\"";
    private static final Pattern XML_LABELS_PATTERN = Pattern.compile(XML_LABELS_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The context patterns are case-insensitive and have no DOTALL, so they match only within one
     * line, which is enough for the one-line changeSet span.
     */
    private static final String XML_CONTEXT_REGEX = " context=\"(.*?)\"";
    private static final Pattern XML_CONTEXT_PATTERN = Pattern.compile(XML_CONTEXT_REGEX, Pattern.CASE_INSENSITIVE);
    private static final String XML_CONTEXT_FILTER_REGEX = " contextFilter=\"(.*?)\"";
    private static final Pattern XML_CONTEXT_FILTER_PATTERN = Pattern.compile(XML_CONTEXT_FILTER_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Reads logicalFilePath from the root databaseChangeLog tag, and only when that attribute
     * appears on it.
     */
    private static final String XML_DATABASECHANGELOG_REGEX = ".*?<databaseChangeLog.*?logicalFilePath=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_DATABASECHANGELOG_PATTERN = Pattern.compile(XML_DATABASECHANGELOG_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * The space after "include" keeps this from matching "<includeAll", which
     * XML_INCLUDE_ALL_PATTERN handles.
     */
    private static final String XML_INCLUDE_REGEX = "(<include .*?[^>]*+>)";
    private static final Pattern XML_INCLUDE_PATTERN = Pattern.compile(XML_INCLUDE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_FILE_REGEX = ".*?file=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_FILE_PATTERN = Pattern.compile(XML_INCLUDE_FILE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_IGNORE_REGEX = "<include .*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_IGNORE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_IGNORE_REGEX = "<includeAll .*?ignore=\"(.*?)\"[^>]*+>";
    private static final Pattern XML_INCLUDE_ALL_IGNORE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_IGNORE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Group 1 is the attribute text up to the first '>', without the closing bracket, so the
     * includeAll attribute patterns below end in "[^>]*+" instead of ">".
     */
    private static final String XML_INCLUDE_ALL_REGEX = "<includeAll (.*?)>";
    private static final Pattern XML_INCLUDE_ALL_PATTERN = Pattern.compile(XML_INCLUDE_ALL_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_PATH_REGEX = ".*?path=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_PATH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_PATH_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_FILTER_REGEX = ".*?filter=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_FILTER_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX = ".*?relativeToChangelogFile=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX = ".*?errorIfMissingOrEmpty=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN = Pattern.compile(XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_MIN_DEPTH_REGEX = ".*?minDepth=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_MIN_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MIN_DEPTH_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_MAX_DEPTH_REGEX = ".*?maxDepth=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_MAX_DEPTH_PATTERN = Pattern.compile(XML_INCLUDE_ALL_MAX_DEPTH_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX = ".*?resourceFilter=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_FILTER_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    private static final String XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX = ".*?resourceComparator=\"(.*?)\"[^>]*+";
    private static final Pattern XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN = Pattern.compile(XML_INCLUDE_ALL_RESOURCE_COMPARATOR_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * These literal prefixes, each with a leading space and an opening quote, are what
     * rewriteValueInXML searches for and writes when it replaces or adds an attribute.
     */
    public static final String LABELS_TAG = " labels=\"";
    public static final String CONTEXT_TAG = " context=\"";
    public static final String CONTEXT_FILTER_TAG = " contextFilter=\"";
    /**
     * The lazy body makes each match end at the nearest "-->", so back-to-back comments are
     * recorded as separate spans.
     */
    public static final String XML_COMMENT_REGEX = "(?s)<!--.*?-->";
    public static final Pattern XML_COMMENT_PATTERN = Pattern.compile(XML_COMMENT_REGEX, Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Maps each XML comment's start offset to its end offset in the input text. handle fills it
     * and isComment reads it.
     */
    private final Map<Integer, Integer> commentPositions = new HashMap<>();

    @Override
    public boolean supports(final String path) {
        // The check ignores case, so "CHANGELOG.XML" is also accepted.
        return path.toLowerCase().endsWith(".xml");
    }

    @Override
    public String handle(final String changelogString) throws LiquibaseException {
        // Matches are found in the original text, while edits go into this copy, so every offset
        // must be shifted before it is used here.
        String newChangeLogString = changelogString;
        final Matcher commentMatcher = XML_COMMENT_PATTERN.matcher(changelogString);
        while (commentMatcher.find()) {
            commentPositions.put(commentMatcher.start(), commentMatcher.end());
        }
        final Matcher changesetMatcher = XML_CHANGE_SET_PATTERN.matcher(changelogString);
        while (changesetMatcher.find()) {
            final String changeSetString = changesetMatcher.group(1);
            final String id = getFirstGroupValue(changeSetString, XML_CHANGE_SET_ID_PATTERN);
            final String author = getFirstGroupValue(changeSetString, XML_CHANGE_SET_AUTHOR_PATTERN);
            // The path is combined with id and author to name the changeSet in the log messages.
            // modifyValueInXML computes it again to look the changeSet up.
            final String path = determinePath(newChangeLogString);
            final String ignoreMessage = "Ignoring changeset '" + id + "::" + author + "::" + path + "'";
            final String dbmsMessage = "Mismatched dbms for changeset '" + id + "::" + author + "::" + path + "'";
            final Matcher changesetIgnoreMatcher = XML_CHANGE_SET_IGNORE_PATTERN.matcher(changeSetString);
            final Matcher changesetDbmsMatcher = XML_CHANGE_SET_DBMS_PATTERN.matcher(changeSetString);
            // Each check runs only if the one before it passed. A changeSet that lies inside a
            // comment, has ignore="true", or names a dbms the changelog does not accept is left
            // untouched.
            if (!isComment(changesetMatcher.start(), changesetMatcher.end(), ignoreMessage)
                    && !isIgnored(changeSetString, changesetIgnoreMatcher, ignoreMessage)
                    && isDbmsMatch(changeSetString, changesetDbmsMatcher, dbmsMessage)) {
                // fileValue stays null when the attribute is absent, which makes rewriteValueInXML
                // insert the attribute instead of replacing it.
                final Matcher matcher = modType == ChangelogRewriter.MOD_TYPE.LABELS ? XML_LABELS_PATTERN.matcher(changeSetString) : getContextMatcher(changeSetString);
                String fileValue = null;
                if (matcher.find()) {
                    fileValue = matcher.group(1);
                }
                // offsets were found in the original string, shift them by the length already added or removed
                final int delta = newChangeLogString.length() - changelogString.length();
                newChangeLogString = modifyValueInXML(newChangeLogString,
                        changeSetString, fileValue, changesetMatcher.start() + delta, changesetMatcher.end() + delta);
            }
        }
        // Both include passes scan the unmodified input, so rewrites made above do not affect
        // which includes are found.
        handleInclude(changelogString);
        handleIncludes(changelogString);
        return newChangeLogString;
    }

    /**
     * Returns true only when the whole match span lies inside one recorded comment span. The
     * message is logged at info level, not sent to the UI.
     */
    private boolean isComment(final int start, final int end, final String message) {
        for (final Map.Entry<Integer, Integer> entry : commentPositions.entrySet()) {
            if ((start >= entry.getKey()) && (end <= entry.getValue())) {
                Scope.getCurrentScope().getLog(XMLChangelogRewriter.class).info(message);
                return true;
            }
        }
        return false;
    }

    private Matcher getContextMatcher(final String changeSetString) {
        // If a contextFilter attribute is present it takes precedence, and the plain context
        // pattern is used only when it is absent.
        if (changeSetString.contains(CONTEXT_FILTER_TAG.trim())) {
            return XML_CONTEXT_FILTER_PATTERN.matcher(changeSetString);
        }
        return XML_CONTEXT_PATTERN.matcher(changeSetString);
    }

    /**
     * Each "<include " tag that has a file attribute, is not inside a comment and is not marked
     * ignore="true" is passed to handleIncludedFile. Tags without a file attribute are skipped
     * silently.
     */
    private void handleInclude(final String changelogString) throws LiquibaseException {
        final Matcher includeTagMatcher = XML_INCLUDE_PATTERN.matcher(changelogString);
        while (includeTagMatcher.find()) {
            final String includeString = includeTagMatcher.group(1);
            final Matcher includeFileMatcher = XML_INCLUDE_FILE_PATTERN.matcher(includeString);
            if (includeFileMatcher.find()) {
                final String includePath = includeFileMatcher.group(1);
                if (includePath != null) {
                    final Matcher includeIgnoreMatcher = XML_INCLUDE_IGNORE_PATTERN.matcher(includeString);
                    if (!isComment(includeTagMatcher.start(), includeTagMatcher.end(), "Ignoring commented include file '" + includePath + "'")
                            && !isIgnored(includeString, includeIgnoreMatcher, "Ignoring include file '" + includePath + "'")) {
                        handleIncludedFile(includePath);
                    }
                }
            }
        }
    }

    private boolean isIgnored(final String stringToMatchOn, final Matcher ignoreMatcher, final String message) {
        // This cheap substring test skips the regex for strings with no ignore attribute at all.
        if (!stringToMatchOn.contains(" ignore")) {
            return false;
        }
        if (ignoreMatcher.find()) {
            final String ignoreString = ignoreMatcher.group(1);
            // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" do
            // not cause an ignore.
            if (Boolean.parseBoolean(ignoreString)) {
                Scope.getCurrentScope().getUI().sendMessage(message);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when there is no dbms attribute, or when the attribute cannot be parsed, so
     * only a dbms value that databaseChangelog rejects excludes the changeSet.
     */
    private boolean isDbmsMatch(final String stringToMatchOn, final Matcher dbmsMatcher, final String message) {
        if (!stringToMatchOn.contains(" dbms")) {
            return true;
        }
        if (dbmsMatcher.find()) {
            final String dbmsString = dbmsMatcher.group(1);
            if (!databaseChangelog.isDbmsMatch(dbmsString)) {
                Scope.getCurrentScope().getUI().sendMessage(message);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void handleIncludes(final String changelogString) throws SetupException {
        final Matcher includeAllTagMatcher = XML_INCLUDE_ALL_PATTERN.matcher(changelogString);
        while (includeAllTagMatcher.find()) {
            final String includeAllString = includeAllTagMatcher.group(1);
            final String includeAllPath = getFirstGroupValue(includeAllString, XML_INCLUDE_ALL_PATH_PATTERN);
            final String message = "Ignoring commented includeAll path '" + includeAllPath + "'";
            final Matcher includeAllIgnoreMatcher = XML_INCLUDE_ALL_IGNORE_PATTERN.matcher(includeAllString);
            if (!isComment(includeAllTagMatcher.start(), includeAllTagMatcher.end(), message)
                    && !isIgnored(includeAllString, includeAllIgnoreMatcher, message)) {
                boolean errorIfMissingOrEmpty = false;
                final String errorIfMissingOrEmptyString = getFirstGroupValue(includeAllString, XML_INCLUDE_ALL_ERROR_IF_MISSING_OR_EMPTY_PATTERN);
                if (errorIfMissingOrEmptyString != null) {
                    errorIfMissingOrEmpty = Boolean.parseBoolean(errorIfMissingOrEmptyString);
                }
                final SortedSet<Resource> resources = findResources(includeAllString, includeAllPath, errorIfMissingOrEmpty);
                handleFoundResources(includeAllPath, errorIfMissingOrEmpty, resources);
            }
        }
    }

    /**
     * Builds the includeAll search settings from the tag's attributes and delegates the lookup to
     * databaseChangelog with the resource accessor of the current Scope.
     */
    private SortedSet<Resource> findResources(final String includeAllTagString, final String includeAllPath, final boolean errorIfMissingOrEmpty) throws SetupException {
        // "filter" is tried first and "resourceFilter" only when "filter" is absent. The pattern
        // is case-sensitive, so "resourceFilter" is not mistaken for "filter".
        String resourceFilterDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_FILTER_PATTERN);
        if (resourceFilterDef == null) {
            resourceFilterDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RESOURCE_FILTER_PATTERN);
        }
        final IncludeAllFilter resourceFilter = getIncludeAllFilter(resourceFilterDef);
        final String resourceComparatorDef = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RESOURCE_COMPARATOR_PATTERN);
        final Comparator<String> resourceComparator = getResourceComparator(resourceComparatorDef);
        // minDepth defaults to 1 and maxDepth to Integer.MAX_VALUE. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        int minDepth = 1;
        final String minDepthString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_MIN_DEPTH_PATTERN);
        if (minDepthString != null) {
            minDepth = Integer.parseInt(minDepthString);
        }
        int maxDepth = Integer.MAX_VALUE;
        final String maxDepthString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_MAX_DEPTH_PATTERN);
        if (maxDepthString != null) {
            maxDepth = Integer.parseInt(maxDepthString);
        }
        boolean isRelativeToChangelogFile = false;
        final String isRelativeToChangelogFileString = getFirstGroupValue(includeAllTagString, XML_INCLUDE_ALL_RELATIVE_TO_CHANGELOG_FILE_PATTERN);
        if (isRelativeToChangelogFileString != null) {
            isRelativeToChangelogFile = Boolean.parseBoolean(isRelativeToChangelogFileString);
        }
        final ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        return databaseChangelog.findResources(includeAllPath, isRelativeToChangelogFile, resourceFilter, errorIfMissingOrEmpty,
            resourceComparator, resourceAccessor, minDepth, maxDepth);
    }

    /**
     * Looks up the changeSet by path, author and id, and replaces the text between start and end
     * with the rewritten span. If no changeSet is found, the new value is empty, or it already
     * equals fileValue, the input is returned unchanged.
     */
    private String modifyValueInXML(String newChangeLogString, final String changeSetString,
                                    final String fileValue, final int start, final int end) {
        final String id = getFirstGroupValue(changeSetString, XML_CHANGE_SET_ID_PATTERN);
        final String author = getFirstGroupValue(changeSetString, XML_CHANGE_SET_AUTHOR_PATTERN);
        final String path = determinePath(newChangeLogString);
        final ChangeSet changeSet = databaseChangelog.getChangeSet(path, author, id);
        if (changeSet != null) {
            // Labels are written in the form given by the labels' toString. Contexts come from the
            // inherited createContextStringForFile.
            final String newValue = modType == ChangelogRewriter.MOD_TYPE.LABELS ? changeSet.getLabels().toString() : createContextStringForFile(changeSet);
            if (StringUtil.isNotEmpty(newValue) && ((fileValue == null) || (!fileValue.equals(newValue)))) {
                final String newChangeSetString = rewriteValueInXML(changeSetString, fileValue, newValue);
                newChangeLogString = newChangeLogString.substring(0, start) + newChangeSetString + newChangeLogString.substring(end);
            }
        }
        return newChangeLogString;
    }

    @Override
    protected String determinePath(final String newChangeLogString) {
        String path;
        if (includedPath != null) {
            final String logicalFilePath = getFirstGroupValue(newChangeLogString, XML_DATABASECHANGELOG_PATTERN);
            path = (logicalFilePath != null) ? logicalFilePath : includedPath;
        } else {
            path = getPath(databaseChangelog);
        }
        return path;
    }

    /**
     * When fileValue is null, the attribute is inserted before the first '>', which in this span
     * closes the opening tag. For example, `<changeSet id="1" author="a">` becomes `<changeSet
     * id="1" author="a" labels="x">`. quoteReplacement keeps any '$' or '\' in the value literal.
     */
    private String rewriteValueInXML(final String changeSetString, final String fileValue, final String newValue) {
        String newChangeSetString;
        if (modType == ChangelogRewriter.MOD_TYPE.LABELS) {
            if (fileValue == null) {
                newChangeSetString = changeSetString.replaceFirst(">", Matcher.quoteReplacement(LABELS_TAG + newValue + "\">"));
            } else {
                // String.replace swaps every exact occurrence of ` labels="old"` in the one-line
                // span, so only text already carrying that old value changes.
                newChangeSetString = changeSetString.replace(LABELS_TAG + fileValue + "\"",
                        LABELS_TAG + newValue + "\"");
            }
        } else {
            if (fileValue == null) {
                newChangeSetString = changeSetString.replaceFirst(">", Matcher.quoteReplacement(CONTEXT_TAG + newValue + "\">"));
            } else {
                // This mirrors getContextMatcher: when a contextFilter attribute exists, fileValue
                // came from it, so that attribute is the one rewritten.
                if (changeSetString.contains(CONTEXT_FILTER_TAG)) {
                    newChangeSetString = changeSetString.replace(CONTEXT_FILTER_TAG + fileValue + "\"",
                            CONTEXT_FILTER_TAG + newValue + "\"");
                } else {
                    newChangeSetString = changeSetString.replace(CONTEXT_TAG + fileValue + "\"",
                            CONTEXT_TAG + newValue + "\"");
                }
            }
        }
        return newChangeSetString;
    }
}
