package liquibase.command.pro.ignore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;

/**
 * One line from {@code --ignore} or {@code --ignoreFile} - either
 * {@code path::id::author} or a changelog file path, plus an optional reason.
 * <p>
 * {@code *} is the only wildcard and matches any text.
 */
final class IgnoreEntry {

    /**
     * Its presence in the text marks a changeset identifier rather than a file path.
     */
    private static final String SEPARATOR = "::";

    static final String ARGUMENT = "--ignore";

    private final String text;
    private final String source;
    private final String reason;
    private final Pattern id;            // null => whole changelog file
    private final Pattern author;
    private final Pattern path;

    private IgnoreEntry(final String text, final String source, final String reason, final Pattern id,
            final Pattern author, final Pattern path) {
        this.text = text;
        this.source = source;
        this.reason = reason;
        this.id = id;
        this.author = author;
        this.path = path;
    }

    /**
     * Parses the {@code --ignore} value: a comma-separated list of identifiers
     * (either {@code path::id::author} or a changelog file path).
     */
    static List<IgnoreEntry> parseAll(final String ignore) throws CommandValidationException {
        final List<IgnoreEntry> entries = new ArrayList<>();
        if (ignore == null) {
            return entries;
        }
        // Empty items such as in "a,,b" are skipped; a comma inside a path cannot be escaped.
        for (final String text : ignore.split(",")) {
            if (!text.trim().isEmpty()) {
                entries.add(parse(text.trim(), ARGUMENT, null));
            }
        }
        return entries;
    }

    /** Parses one entry - {@code path::id::author} or a changelog file path. */
    static IgnoreEntry parse(final String text, final String source, final String reason)
            throws CommandValidationException {
        if (!isChangeSetIdentifier(text)) {
            return new IgnoreEntry(text, source, reason, null, null, pathPattern(text));
        }

        // A limit of -1 keeps trailing empty segments, so "a::b::" fails the empty check instead
        // of looking like two segments.
        final String[] segments = text.split(SEPARATOR, -1);
        if (segments.length != 3 || Arrays.stream(segments).anyMatch(s -> s.trim().isEmpty())) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0057", text, source));
        }
        // Only the segments are trimmed, so spaces around "::" are allowed.
        return new IgnoreEntry(text, source, reason, glob(segments[1].trim()), glob(segments[2].trim()),
                pathPattern(segments[0].trim()));
    }

    /** {@code true} when the entry is a {@code path::id::author} identifier, not a file path. */
    static boolean isChangeSetIdentifier(final String text) {
        return text.contains(SEPARATOR);
    }

    boolean matches(final ChangeSet changeSet) {
        return isFile() ? matchesFile(changeSet) : matchesChangeSet(changeSet);
    }

    String text() {
        return text;
    }

    String source() {
        return source;
    }

    String reason() {
        return reason;
    }

    private boolean isFile() {
        return id == null;
    }

    /**
     * {@code path::id::author}: id/author match the changeset, path matches the changeset's file
     * or the physical file of its changelog.
     */
    private boolean matchesChangeSet(final ChangeSet changeSet) {
        // The path can match the changeset's logical file or the physical file of its changelog.
        return matches(id, changeSet.getId())
                && matches(author, changeSet.getAuthor())
                && (matchesPath(changeSet.getFilePath()) || matchesPhysicalPath(changeSet.getChangeLog()));
    }

    /** A changelog {@code path}: matches the changeset's file or any changelog that includes it. */
    private boolean matchesFile(final ChangeSet changeSet) {
        if (matchesPath(changeSet.getFilePath())) {
            return true;
        }
        // Walk up the include chain, so a pattern can target an include at any depth.
        for (DatabaseChangeLog log = changeSet.getChangeLog(); log != null; log = log.getParentChangeLog()) {
            if (matchesPath(log.getFilePath()) || matchesPhysicalPath(log)) {
                return true;
            }
        }
        return false;
    }

    /** Matches the physical file behind a changelog, if there is one. */
    private boolean matchesPhysicalPath(final DatabaseChangeLog log) {
        return log != null && matchesPath(log.getPhysicalFilePath());
    }

    private boolean matchesPath(final String filePath) {
        return filePath != null && matches(path, normalize(filePath));
    }

    private static boolean matches(final Pattern pattern, final String value) {
        // A null value never matches, even when the pattern is just "*".
        return value != null && pattern.matcher(value).matches();
    }

    private static Pattern pathPattern(final String pattern) {
        return glob(normalize(pattern));
    }

    /**
     * Normalizes separators and a leading slash so paths compare equal.
     */
    private static String normalize(final String path) {
        final String normalized = DatabaseChangeLog.normalizePath(path);
        if (normalized != null) {
            return normalized;
        }

        // fallback when normalizePath gives no result
        final String slashed = path.replace('\\', '/');
        return slashed.startsWith("/") ? slashed.substring(1) : slashed;
    }

    /** Turns a {@code *}-only glob into a regex that matches the whole value. */
    private static Pattern glob(final String pattern) {
        return Pattern.compile(Arrays.stream(pattern.split("\\*", -1))
                .map(Pattern::quote).collect(Collectors.joining(".*")));
    }

}
