/*
 * Rewrites a JSON changelog line by line, setting the labels or contexts of each changeSet header
 * (depending on modType) to the values held by the matching parsed ChangeSet. A header runs from a
 * line containing the changeSet key to the line starting with the changes key, and id and author
 * are collected as it is scanned. An existing labels or context line is rewritten in place;
 * otherwise a new one is inserted before the changes line. Ignored, DBMS-mismatched or unknown
 * changeSets are left untouched.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class JsonChangelogRewriter extends AbstractChangelogRewriter {

    public final static String CONTEXT = "context";
    public final static String CONTEXT_FILTER = "contextFilter";
    public final static String LABELS = "labels";
    public final static String AUTHOR = "author";
    public final static String ID = "id";
    public final static String CHANGES = "changes";
    /**
     * Holds the quoted key and its colon, so only the key form of the word marks the start of a
     * header.
     */
    public final static String CHANGE_SET = "\"changeSet\":";
    public final static String LABELS_REPLACEMENT = "\"labels\": ";
    public final static String CONTEXT_REPLACEMENT = "\"context\": ";

    @Override
    public boolean supports(String path) {
        return path.toLowerCase().endsWith(".json");
    }

    @Override
    public String handle(String changelogString) throws LiquibaseException {
        final StringBuilder newChangeLogString = new StringBuilder();
        // CRLF is normalised first so the split works on either line ending; output lines are
        // rejoined with the platform separator, so line endings may change.
        final String[] lines = changelogString.replace("\r\n", "\n").split("\n");
        boolean changeSetFound = false;
        String id = null;
        String author = null;
        boolean hasLabels = false;
        boolean hasContexts = false;
        String previousLine = null;
        for (String line : lines) {
            // Blank lines are copied but never become previousLine, so an inserted line never
            // takes its indentation from an empty line.
            if (line.isEmpty()) {
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
            } else {
                // The "changes" key closes the changeSet header. If no labels or context line was
                // kept, one is inserted just before it. The match is on the quoted key at the start of the line.
                if (line.trim().startsWith("\"" + CHANGES + "\"") && changeSetFound) {
                    // previousLine, the last non-blank header line, provides the indentation and
                    // key position for any inserted line.
                    handleAddToJson(newChangeLogString, id, author, hasLabels, hasContexts, previousLine);
                    // Only the flags are reset here; id and author keep their values until the
                    // next header overwrites them or a labels/context key clears them.
                    changeSetFound = false;
                    hasLabels = false;
                    hasContexts = false;
                } else if (changeSetFound) {
                    final String[] parts = line.split(":");
                    final KeyValuePair kvp = parseKeyValuePair(parts);
                    if (kvp.key.equals(ID)) {
                        id = kvp.value;
                    } else if (kvp.key.equals(AUTHOR)) {
                        author = kvp.value;
                    } else if (modType == MOD_TYPE.LABELS && kvp.key.equals(LABELS)) {
                        // The lookup uses the id and author read so far, so both must appear
                        // before the labels key within the header.
                        ChangeSet changeSet = getChangeSet(author, id);
                        if (changeSet != null) {
                            if (changeSet.isIgnore()) {
                                final String message = String.format("Ignoring changeset '%s'", changeSet);
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                // Tracking stops, so the changes line inserts nothing and this
                                // labels line is emitted unchanged.
                                changeSetFound = false;
                                hasLabels = false;
                            } else if (!databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                                final String message = String.format("Mismatched DBMS for changeset '%s'", changeSet);
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                changeSetFound = false;
                                hasLabels = false;
                            } else if (parts.length > 1) { //if we get to here, the changeSet needs to be included in the labels or context, so rewrite the line.
                                line = rewriteLabelsJSON(line, kvp.value, changeSet);
                                hasLabels = true;
                            }
                        } else {
                            // No ChangeSet matched the id and author, so the header is left as
                            // written.
                            changeSetFound = false;
                            hasLabels = false;
                        }
                        // Cleared after each labels or context key so a later header cannot reuse
                        // this header's identity.
                        id = null;
                        author = null;
                    } else if (modType == MOD_TYPE.CONTEXTS && (kvp.key.startsWith(CONTEXT) || kvp.key.startsWith(CONTEXT_FILTER))) {
                        ChangeSet changeSet = getChangeSet(author, id);
                        if (changeSet != null) {
                            if (changeSet.isIgnore()) {
                                final String message = String.format("Ignoring changeset '%s'", changeSet);
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                changeSetFound = false;
                                hasContexts = false;
                            } else if (!databaseChangelog.isDbmsMatch(changeSet.getDbmsSet())) {
                                final String message = String.format("Mismatched DBMS for changeset '%s'", changeSet);
                                Scope.getCurrentScope().getUI().sendMessage(message);
                                changeSetFound = false;
                                hasContexts = false;
                            } else if (parts.length > 1) { //if we get to here, the changeSet needs to be included in the labels or context, so rewrite the line.
                                line = rewriteContextsJSON(line, kvp.value, changeSet);
                                hasContexts = true;
                            }
                        } else {
                            changeSetFound = false;
                            hasContexts = false;
                        }
                        id = null;
                        author = null;
                    }
                } else if (line.contains(CHANGE_SET)) {
                    // Matches anywhere on the line; every following line up to the changes key is
                    // treated as part of this header.
                    changeSetFound = true;
                }
                // Every non-blank line is emitted, rewritten or not, so the output keeps the
                // input's order and content apart from these edits.
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
                previousLine = line;
            }
        }
        handleIncludes(newChangeLogString.toString());
        return newChangeLogString.toString();
    }

    private void handleAddToJson(final StringBuilder newChangeLogString, final String id, final String author,
                                 final boolean hasLabels, final boolean hasContexts, final String line) {
        // Only the key for the current modType is considered, and nothing is inserted when the
        // header already had such a line that was kept.
        if (modType == MOD_TYPE.LABELS && !hasLabels) {
            addNewLabelsLineToJson(newChangeLogString, id, author, line);
        } else if (modType == MOD_TYPE.CONTEXTS && !hasContexts) {
            addNewContextsLineToJson(newChangeLogString, id, author, line);
        }
    }

    private void addNewLabelsLineToJson(final StringBuilder newChangeLogString, final String id, final String author, final String line) {
        ChangeSet changeSet = getChangeSet(author, id);
        // No line is added when the ChangeSet is unknown or its labels are null.
        if (changeSet != null && changeSet.getLabels() != null) {
            //really want leading whitespace in this case, so act on the original line instead of just author.
            final String[] parts = line.split(":");
            // For a previous line of `    "author": "bob",`, parts[0] is `    "author"`, which
            // becomes `    "labels": `; appending the labels a,b gives `    "labels": "a,b",`.
            final String newLabelsLine = parts[0].replaceFirst("\"(.*)\"", LABELS_REPLACEMENT) + "\"" + changeSet.getLabels() + "\",";
            newChangeLogString.append(newLabelsLine);
            newChangeLogString.append(System.lineSeparator());
        }
    }

    private void addNewContextsLineToJson(final StringBuilder newChangeLogString, final String id, final String author, final String line) {
        ChangeSet changeSet = getChangeSet(author, id);
        String contextStringForFile = createContextStringForFile(changeSet);
        // A line is added only for a known ChangeSet whose context string for the file is
        // non-empty.
        if (changeSet != null && StringUtil.isNotEmpty(contextStringForFile)) {
            //really want leading whitespace in this case, so act on the original line instead of just author.
            final String[] parts = line.split(":");
            final String newContextsLine = parts[0].replaceFirst("\"(.*)\"", CONTEXT_REPLACEMENT) + "\"" + contextStringForFile + "\",";
            newChangeLogString.append(newContextsLine);
            newChangeLogString.append(System.lineSeparator());
        }

    }

    private String rewriteContextsJSON(final String line, final String existingValue, final ChangeSet changeSet) {
        String contextStringForFile = createContextStringForFile(changeSet);
        if (changeSet != null && StringUtil.isNotEmpty(contextStringForFile) && !existingValue.equals(contextStringForFile)) {
            // Everything after the first colon is replaced: `"context": "dev"` with context string
            // test becomes `"context": "test",`. The comma always fits because only header lines
            // before the changes key reach here.
            return line.substring(0, line.indexOf(':')) + ": \"" + contextStringForFile + "\",";
        }
        return line;
    }

    private String rewriteLabelsJSON(final String line, final String existingValue, final ChangeSet changeSet) {
        if (changeSet != null && changeSet.getLabels() != null) {
            final String newLabels = changeSet.getLabels().toString();
            // The line is kept as is when the new labels are empty or equal the existing value, so
            // rerunning produces no change.
            if (StringUtil.isNotEmpty(newLabels) && !existingValue.equals(newLabels)) {
                return line.substring(0, line.indexOf(':')) + ": \"" + newLabels + "\",";
            }
        }
        return line;
    }

}
