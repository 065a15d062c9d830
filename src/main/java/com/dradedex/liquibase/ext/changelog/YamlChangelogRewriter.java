/*
 * Rewrites a YAML changelog as plain text, line by line, so that each changeset's labels or
 * contexts match those of the ChangeSet returned by getChangeSet(author, id); the inherited
 * modType chooses which of the two is handled. handle tracks whether it is inside a changeSet
 * block, remembers the id and author values it passes, and rewrites an existing labels, context or
 * contextFilter line in place. If the block reaches its changes: line without a usable attribute
 * line, one is built and written just before that line. handleIncludes is given the original input
 * once the scan ends.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

public class YamlChangelogRewriter extends AbstractChangelogRewriter {

    /**
     * Markers are matched with contains, so they count wherever they appear in a line, including
     * after indentation or a list dash.
     */
    public static final String CHANGES = "changes:";
    public static final String LABELS = "labels";
    public static final String CONTEXT = "context";
    public static final String CONTEXT_FILTER = "contextFilter";

    public static final String CHANGE_SET = "changeSet:";
    public static final String INCLUDE = "include:";
    public static final String INCLUDE_ALL = "includeAll:";
    public static final String FILE = "file: ";
    public static final String PATH = "path: ";

        /**
         * Text that takes the place of changes: when a missing attribute line is built from the
         * changes line.
         */
        public static final String LABELS_REPLACEMENT_STRING = "labels: ";
    public static final String CONTEXT_REPLACEMENT_STRING = "context: ";

    @Override
    public boolean supports(String path) {
        return path.toLowerCase().endsWith(".yaml") || path.toLowerCase().endsWith(".yml");
    }

    @Override
    public String handle(String changelogString) throws LiquibaseException {

        StringBuilder newChangeLogString = new StringBuilder();

        // Windows line endings are normalized before splitting so no line keeps a trailing
        // carriage return; output is rejoined with the platform separator, so line endings can
        // change.
        String[] lines = changelogString.replace("\r\n", "\n").split("\n");

        boolean changeSetFound = false;
        String id = null;
        String author = null;
        boolean hasLabels = false;
        boolean hasContexts = false;
        String contextsLine = null;
        String labelsLine = null;

        for (String line : lines) {
            // Only fully empty lines skip parsing; a line holding spaces still goes through the
            // block logic below.
            if (line.isEmpty()) {
                newChangeLogString.append(line);
                newChangeLogString.append(System.lineSeparator());
                continue;
            }

            // Reaching changes: ends the attribute part of the block; any needed attribute line is
            // appended here, ahead of the changes line, which is appended at the bottom of the
            // loop.
            if (line.contains(CHANGES) && changeSetFound) {
                if (modType == ChangelogRewriter.MOD_TYPE.LABELS && !hasLabels) {
                    handleAddLabelsToYaml(newChangeLogString, id, author, line, labelsLine);
                } else if (modType == ChangelogRewriter.MOD_TYPE.CONTEXTS && !hasContexts) {
                    handleAddContextsToYaml(newChangeLogString, id, author, line, contextsLine);
                }
                changeSetFound = false;
                hasLabels = false;
                hasContexts = false;
            } else if (changeSetFound) {

                // Splitting on every colon means parts[1] holds only the text up to a second
                // colon, if there is one.
                String[] parts = line.split(":");
                AbstractChangelogRewriter.KeyValuePair kvp = parseKeyValuePair(parts);

                if (kvp.key.equals("id")) {
                    id = kvp.value;
                } else if (kvp.key.equals("author")) {
                    author = kvp.value;
                } else if (modType == ChangelogRewriter.MOD_TYPE.LABELS && kvp.key.equals(LABELS)) {
                    // The lookup uses the id and author seen so far, so those keys must come
                    // before labels in the block.
                    ChangeSet changeSet = getChangeSet(author, id);
                    //if we are not ignoring the changeset, rewrite the labels
                    if (changeSet != null) {
                        labelsLine = line;
                        // For an ignored changeset the block is dropped and id and author are
                        // cleared, so nothing is inserted at its changes line; the labels line
                        // itself is still written unchanged.
                        if (changeSet.isIgnore()) {
                            String message = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(message);
                            changeSetFound = false;
                            hasLabels = false;
                            id = null;
                            author = null;
                        } else {
                            // A bare 'labels:' splits into one part and is not written here;
                            // because hasLabels stays false, the captured line is rebuilt at the
                            // changes line, so '    labels:' becomes '    labels: "a,b"'.
                            if (!(parts.length > 1)) {
                                continue;
                            }
                            line = rewriteLabelsYaml(line, parts[1], kvp.value, changeSet);
                            hasLabels = true;
                        }
                    } else {
                        // With no matching changeset the block is abandoned: the line is kept as
                        // it is and nothing is inserted later.
                        changeSetFound = false;
                        hasLabels = false;
                        hasContexts = false;
                    }
                } else if (modType == ChangelogRewriter.MOD_TYPE.CONTEXTS && (kvp.key.equals(CONTEXT) || kvp.key.equals(CONTEXT_FILTER))) {
                    ChangeSet changeSet = getChangeSet(author, id);
                    //if we are not ignoring the changeset, rewrite the contexts
                    if (changeSet != null) {
                        contextsLine = line;
                        if (changeSet.isIgnore()) {
                            String message = "Ignoring changeset '" + changeSet + "'";
                            Scope.getCurrentScope().getUI().sendMessage(message);
                            changeSetFound = false;
                            hasContexts = false;
                            id = null;
                            author = null;
                        } else {
                            // A bare context or contextFilter key is dropped here and rebuilt at
                            // the changes line, as for labels.
                            if (!(parts.length > 1)) {
                                continue;
                            }
                            line = rewriteContextsYaml(line, parts[1], kvp.value, changeSet);
                            hasContexts = true;
                        }
                    } else {
                        changeSetFound = false;
                        hasLabels = false;
                        hasContexts = false;
                    }
                }
            } else if (line.contains(CHANGE_SET)) {
                changeSetFound = true;
                labelsLine = null;
                contextsLine = null;
            }
            newChangeLogString.append(line);
            newChangeLogString.append(System.lineSeparator());
        }

        // handleIncludes receives the original text, not the rewritten one.
        handleIncludes(changelogString);

        return newChangeLogString.toString();
    }

    /**
     * A captured but unused attribute line, such as a bare 'labels:', is preferred over the
     * changes line as the base for the new line.
     */
    private void handleAddLabelsToYaml(StringBuilder newChangeLogString, String id, String author, String line, String labelsLine) {
        if (labelsLine == null) {
            addNewLabelsLineToYaml(newChangeLogString, id, author, line);
        } else {
            addNewLabelsLineToYaml(newChangeLogString, id, author, labelsLine);
        }
    }

    private void handleAddContextsToYaml(StringBuilder newChangeLogString, String id, String author, String line, String contextsLine) {
        if (contextsLine == null) {
            addNewContextsLineToYaml(newChangeLogString, id, author, line);
        } else {
            addNewContextsLineToYaml(newChangeLogString, id, author, contextsLine);
        }
    }

    /**
     * The new line keeps the base line's prefix by replacing changes: in it, so '    changes:'
     * yields '    labels:  "a,b"'; nothing is written if the changeset is missing or its labels
     * text is empty.
     */
    private void addNewLabelsLineToYaml(StringBuilder newChangeLogString, String id, String author, String line) {
        ChangeSet changeSet = getChangeSet(author, id);
        if (changeSet != null && StringUtil.isNotEmpty(changeSet.getLabels().toString())) {
            String newLabelsLine = line.replace(CHANGES, LABELS_REPLACEMENT_STRING) + " \"" + changeSet.getLabels() + "\"";
            newChangeLogString.append(newLabelsLine);
            newChangeLogString.append(System.lineSeparator());
        }
    }

    /**
     * Built the same way as the labels line, from the text createContextStringForFile produces; an
     * empty result writes nothing.
     */
    private void addNewContextsLineToYaml(StringBuilder newChangeLogString, String id, String author, String line) {
        ChangeSet changeSet = getChangeSet(author, id);
        if (changeSet != null) {
            String contextStringForFile = createContextStringForFile(changeSet);
            if (StringUtil.isNotEmpty(contextStringForFile)) {
                String newContextsLine = line.replace(CHANGES, CONTEXT_REPLACEMENT_STRING) + " \"" + contextStringForFile + "\"";
                newChangeLogString.append(newContextsLine);
                newChangeLogString.append(System.lineSeparator());
            }
        }
    }

    private String rewriteContextsYaml(String line, String toReplace, String value, ChangeSet changeSet) {
        if ((changeSet != null) && (changeSet.getContextFilter() != null)) {
            String newContexts = createContextStringForFile(changeSet);
            line = replaceIfModified(line, toReplace, value, newContexts);
        }
        return line;
    }

    private String rewriteLabelsYaml(String line, String toReplace, String fileValue, ChangeSet changeSet) {
        if ((changeSet != null) && (changeSet.getLabels() != null)) {
            String newLabels = changeSet.getLabels().toString();
            line = replaceIfModified(line, toReplace, fileValue, newLabels);
        }
        return line;
    }

    /**
     * The line is rebuilt from the text before its first colon only when the new value is
     * non-empty and differs exactly from the file value, so '  labels: old' with a,b becomes '
     * labels: "a,b"'. When the raw text after the colon both starts and ends with a double quote,
     * a trailing comma is added.
     */
    private String replaceIfModified(String line, String toReplace, String fileValue, String newValue) {
        if (StringUtil.isNotEmpty(newValue)) {
            if (!fileValue.equals(newValue)) {
                if (toReplace.startsWith("\"") && toReplace.endsWith("\"")) {
                    line = line.substring(0, line.indexOf(':')) + ": \"" + newValue + "\",";
                } else {
                    line = line.substring(0, line.indexOf(':')) + ": \"" + newValue + "\"";
                }
            }
        }
        return line;
    }
}
