/*
 * Reports the lines of a SQL text that the formatted-SQL parser's own directive patterns would
 * take as structure, so the scan and the parser rely on the very same regular expressions. scan
 * splits the text with splitLines, strips each line's terminator with contentOf, skips lines whose
 * first non-blank character is not '-' or '/', and tests the rest against DIRECTIVE_PATTERNS. The
 * pattern list is built once, when the class initializes, through a private parser subclass that
 * exposes its inherited constants. The first pattern that matches the whole line supplies the
 * directive name in the resulting Hit.
 */
package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.parser.ProFormattedSqlChangeLogParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds formatted-SQL directive lines.
 *
 * The patterns are reused from the proprietary formatted-SQL parser so the
 * scan cannot disagree with what the parser takes for structure. Only lines
 * whose first non-blank character is '-' or '/' are matched against them.
 */
public final class FormattedSqlDirectiveScanner {

    /**
     * @param lineOffset zero-based index of the line
     * @param directive  the directive the line matched
     * @param line       the line without its terminator
     */
    public record Hit(int lineOffset, String directive, String line) {
    }

    // Subclass of the parser only to reach its pattern constants.
    private static final class PatternSource extends ProFormattedSqlChangeLogParser {

        /**
         * List order decides which name a line gets when several patterns match it: the
         * proDirectives patterns come first, then the ossDirectives ones, then the one-character
         * marker forms, and firstMatchingDirective stops at the first match. The returned list is
         * unmodifiable.
         */
        List<NamedPattern> directivePatterns() {
            List<NamedPattern> all = new ArrayList<>(proDirectives());
            all.addAll(ossDirectives());
            all.addAll(oneCharacterMarkerVariants());
            return List.copyOf(all);
        }

        private List<NamedPattern> proDirectives() {
            return List.of(
                new NamedPattern("rollbackSqlFile", ROLLBACK_SQL_FILE_PATTERN),
                new NamedPattern("tagDatabase", TAG_DATABASE_PATTERN),
                new NamedPattern("includeAll", INCLUDE_ALL_PATTERN),
                new NamedPattern("include", INCLUDE_PATTERN),
                new NamedPattern("file", FILE_PATTERN)
            );
        }

        /**
         * Several patterns share one directive name, such as the two changeset forms, so a Hit
         * names the directive rather than the pattern that matched.
         */
        private List<NamedPattern> ossDirectives() {
            return List.of(
                new NamedPattern("changeset", CHANGE_SET_PATTERN),
                new NamedPattern("changeset", ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN),
                new NamedPattern("rollback", ROLLBACK_PATTERN),
                new NamedPattern("liquibase rollback", ROLLBACK_MULTI_LINE_START_PATTERN),
                new NamedPattern("precondition", PRECONDITION_PATTERN),
                new NamedPattern("precondition", INVALID_EMPTY_PRECONDITION_PATTERN),
                new NamedPattern("preconditions", PRECONDITIONS_PATTERN),
                new NamedPattern("property", PROPERTY_PATTERN),
                new NamedPattern("comments", ALT_COMMENT_PLURAL_PATTERN),
                new NamedPattern("comment", COMMENT_PATTERN),
                new NamedPattern("validCheckSum", VALID_CHECK_SUM_PATTERN),
                new NamedPattern("ignoreLines", IGNORE_LINES_PATTERN),
                new NamedPattern("ignore", ALT_IGNORE_PATTERN)
            );
        }

        private List<NamedPattern> oneCharacterMarkerVariants() {
            return List.of(

                new NamedPattern("changeset", ALT_CHANGE_SET_ONE_CHARACTER_PATTERN),
                new NamedPattern("rollback", ALT_ROLLBACK_ONE_CHARACTER_PATTERN),
                new NamedPattern("preconditions", ALT_PRECONDITIONS_ONE_CHARACTER_PATTERN),
                new NamedPattern("precondition", ALT_PRECONDITION_ONE_CHARACTER_PATTERN),
                new NamedPattern("property", ALT_PROPERTY_ONE_CHARACTER_PATTERN),

                new NamedPattern("comment", ALT_COMMENT_ONE_CHARACTER_PATTERN),

                new NamedPattern("validCheckSum", ALT_VALID_CHECK_SUM_ONE_CHARACTER_PATTERN),
                new NamedPattern("ignoreLines", ALT_IGNORE_LINES_ONE_CHARACTER_PATTERN)
            );
        }
    }

    private record NamedPattern(String directive, Pattern pattern) {
    }

    // Line terminators: \r\n, \r or \n.
    private static final Pattern LINE_TERMINATOR = Pattern.compile("\\r\\n|\\r|\\n");

    /**
     * Computed once at class initialization, so each scan reuses the same compiled patterns.
     */
    private static final List<NamedPattern> DIRECTIVE_PATTERNS =
        new PatternSource().directivePatterns();

    private FormattedSqlDirectiveScanner() {
    }

    /**
     * Returns a new mutable list, empty for null or empty input. Each hit's lineOffset is an index
     * into the splitLines result for the same text.
     */
    public static List<Hit> scan(String sql) {
        List<Hit> hits = new ArrayList<>();
        if (sql == null || sql.isEmpty()) {
            return hits;
        }
        List<String> lines = splitLines(sql);
        for (int i = 0; i < lines.size(); i++) {
            String line = contentOf(lines.get(i));
            if (!couldOpenWithCommentMarker(line)) {
                continue;
            }
            NamedPattern match = firstMatchingDirective(line);
            if (match != null) {
                hits.add(new Hit(i, match.directive(), line));
            }
        }
        return hits;
    }

    /**
     * The physical lines, terminators attached (a \r\n pair ends one line).
     */
    public static List<String> splitLines(String sql) {
        // Terminators stay attached, so joining the lines gives back the input. The \r\n
        // alternative is tried first, so "x\r\ny" yields "x\r\n" and "y" rather than an extra
        // empty line between them.
        List<String> lines = new ArrayList<>();
        if (sql == null || sql.isEmpty()) {
            return lines;
        }
        Matcher terminator = LINE_TERMINATOR.matcher(sql);
        int start = 0;
        while (terminator.find()) {
            lines.add(sql.substring(start, terminator.end()));
            start = terminator.end();
        }
        // The remainder after the last terminator is always added, so "a\n" yields "a\n" and then
        // an empty final line.
        lines.add(sql.substring(start));
        return lines;
    }

    /**
     * The line's body with one trailing terminator removed.
     */
    public static String contentOf(String line) {
        // Only the first terminator found is tested, and it is removed only when it ends the
        // string: "x\r\n" gives "x", while "a\nb\n" comes back unchanged because its first
        // terminator ends at index 2, not 4.
        Matcher terminator = LINE_TERMINATOR.matcher(line);
        if (terminator.find() && terminator.end() == line.length()) {
            return line.substring(0, terminator.start());
        }
        return line;
    }

    // First directive pattern matching the whole line, or null.
    private static NamedPattern firstMatchingDirective(String line) {
        for (NamedPattern candidate : DIRECTIVE_PATTERNS) {
            if (candidate.pattern().matcher(line).matches()) {
                return candidate;
            }
        }
        return null;
    }

    // Cheap pre-check: the first non-blank character is '-' or '/'.
    private static boolean couldOpenWithCommentMarker(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (!Character.isWhitespace(c)) {
                return c == '-' || c == '/';
            }
        }
        // An empty or all-whitespace line never reaches the patterns.
        return false;
    }
}
