package com.dradedex.liquibase.ext.rawsql;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streaming filter and accumulator for the {@code -- rollbackSQL} marker. The downstream
 * {@link Reader} strips only single-line {@code rollbackSQL <tail>} comments, replacing each with
 * an empty line and queuing its body as a {@link RollbackMarker}. Bare {@code -- rollback:} header
 * lines, legacy {@code -- rollback: <sql>} single-line forms and {@code rollbackSQL} lines without
 * a usable body pass through unchanged while their line numbers are recorded as diagnostics, as
 * are explicit marker lines whose tail is not SQL-shaped. Reads line by line.
 */
public class RollbackMarkerExtractor {

    /**
     * The lookahead stops "rollbackSQLX" from counting as the marker, and \s+ demands whitespace
     * before the body, so "-- rollbackSQL;" is only malformed.
     */
    private static final Pattern SINGLE_LINE_PATTERN =
            Pattern.compile("^\\s*--\\s*rollbackSQL(?![A-Za-z0-9_])\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_HEADER_PATTERN =
            Pattern.compile("^\\s*--\\s*rollback\\s*:?\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * This matches every line that SINGLE_LINE_PATTERN could, so handleLine consults it only after
     * the single-line match fails; any such line is then malformed.
     */
    private static final Pattern MALFORMED_MARKER_PATTERN =
            Pattern.compile("^\\s*--\\s*rollbackSQL(?![A-Za-z0-9_]).*$", Pattern.CASE_INSENSITIVE);
    /**
     * A letter right after "rollback" fails the lookahead, so "-- rollbackSQL x" is never counted
     * as legacy here.
     */
    private static final Pattern LEGACY_SINGLE_LINE_PATTERN =
            Pattern.compile("^\\s*--\\s*rollback(?![A-Za-z0-9_])(?:\\s*:\\s*|\\s+)\\S.*$", Pattern.CASE_INSENSITIVE);
    /**
     * Skips leading non-letters, so "(SELECT 1)" yields SELECT and "1 DROP" yields DROP.
     */
    private static final Pattern LEADING_IDENTIFIER_PATTERN =
            Pattern.compile("[^A-Za-z_]*([A-Za-z_][A-Za-z0-9_]*)");
    // Statement-start vocabulary only (never clause keywords).
    static final Set<String> ROLLBACK_TAIL_VERBS = Set.of(
            "ALTER", "ANALYZE", "ASSOCIATE", "AUDIT", "BACKUP", "CALL", "COMMENT", "CREATE", "DBCC",
            "DENY", "DISABLE", "DISASSOCIATE", "DROP", "ENABLE", "FLASHBACK", "GRANT", "NOAUDIT",
            "PURGE", "RENAME", "RESTORE", "REVOKE", "TRUNCATE", "UNDROP", "USE",
            "BULK", "DELETE", "EXPLAIN", "INSERT", "LOCK", "MERGE", "SELECT", "UPDATE", "WITH",
            "COMMIT", "ROLLBACK", "SAVE", "SAVEPOINT",
            "BEGIN", "DECLARE", "SET", "EXEC", "EXECUTE");
    // Verbs that also open ordinary English prose: a tail led by one of these counts as SQL only
    // when it contains SQL punctuation.
    private static final Set<String> ENGLISH_OVERLAP_VERBS = Set.of(
            "SET", "USE", "WITH", "SELECT", "CALL", "COMMENT", "RESTORE", "SAVE");
    /**
     * Any one of these characters is enough, for example "SET x = 1" counts as SQL while "set it
     * aside" does not.
     */
    private static final String SQL_PUNCTUATION = ";()=";

    private final LineNumberReader upstream;
    private final Deque<RollbackMarker> ready = new ArrayDeque<>();
    private final StringBuilder downstreamBuffer = new StringBuilder();
    /**
     * Read position inside downstreamBuffer; everything before it has already been handed out.
     */
    private int downstreamPos;
    private boolean upstreamExhausted;
    /**
     * The four diagnostic lists hold 1-based numbers from LineNumberReader and grow only as lines
     * are pulled through the downstream reader.
     */
    private final List<Integer> nonSqlMarkerLines = new ArrayList<>();
    private final List<Integer> legacyHeaderLines = new ArrayList<>();
    private final List<Integer> legacyMarkerLines = new ArrayList<>();
    private final List<Integer> malformedMarkerLines = new ArrayList<>();
    private boolean nestedComments;

    public RollbackMarkerExtractor(LineNumberReader upstream) {
        this.upstream = upstream;
    }

    /** Honors nested block comments when stripping leading comments from a marker tail. */
    public RollbackMarkerExtractor enableNestedBlockComments() {
        this.nestedComments = true;
        return this;
    }

    /**
     * Lines carrying an explicit {@code rollbackSQL} marker whose tail is not SQL-shaped. The
     * marker body is still queued. Only final after the downstream reader has been drained.
     */
    public List<Integer> nonSqlMarkerLineNumbers() {
        return List.copyOf(nonSqlMarkerLines);
    }

    /**
     * Lines carrying a bare {@code -- rollback:} header, which stays embedded as a plain SQL
     * comment. Only final after the downstream reader has been drained.
     */
    public List<Integer> legacyHeaderLineNumbers() {
        return List.copyOf(legacyHeaderLines);
    }

    /**
     * Lines shaped like a {@code rollbackSQL} marker that did not yield a marker (for example no
     * whitespace or no body after the introducer). They pass through unchanged. Only final after
     * the downstream reader has been drained.
     */
    public List<Integer> malformedMarkerLineNumbers() {
        return List.copyOf(malformedMarkerLines);
    }

    /**
     * Lines carrying a legacy single-line {@code -- rollback <sql>} marker, which passes through
     * unchanged. Only final after the downstream reader has been drained.
     */
    public List<Integer> legacyMarkerLineNumbers() {
        return List.copyOf(legacyMarkerLines);
    }

    /**
     * Line numbers of marker-shaped comments in a text: the first component holds lines shaped
     * like a {@code rollbackSQL} marker, the second holds bare {@code -- rollback} headers and
     * legacy single-line markers.
     */
    public record MarkerShapedLines(List<Integer> explicitMarkerLines, List<Integer> legacyMarkerLines) {
        public static final MarkerShapedLines NONE = new MarkerShapedLines(List.of(), List.of());
    }

    /**
     * Classifies the lines of a complete SQL text by the same patterns the downstream reader
     * uses, for text that never passes through an extractor.
     */
    public static MarkerShapedLines markerShapedLinesIn(String sql) {
        if (sql == null || sql.isEmpty()) return MarkerShapedLines.NONE;
        List<Integer> explicit = new ArrayList<>();
        List<Integer> legacy = new ArrayList<>();
        // The -1 limit keeps trailing empty lines so numbering matches the source; "a\r\nb" gives
        // lines 1 and 2.
        String[] lines = sql.split("\\r\\n|\\r|\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // Explicit shapes win, so a line is never counted in both lists.
            if (MALFORMED_MARKER_PATTERN.matcher(lines[i]).matches()) {
                explicit.add(i + 1);
            } else if (BARE_HEADER_PATTERN.matcher(lines[i]).matches()
                    || LEGACY_SINGLE_LINE_PATTERN.matcher(lines[i]).matches()) {
                legacy.add(i + 1);
            }
        }
        return new MarkerShapedLines(List.copyOf(explicit), List.copyOf(legacy));
    }

    public Reader downstreamReader() {
        return new Reader() {
            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                return readDownstream(cbuf, off, len);
            }

            @Override
            public void close() {
                // no-op; upstream supplied by caller
            }
        };
    }

    /** Returns and clears the markers accumulated so far, in encounter order. */
    public List<RollbackMarker> drainMarkers() {
        List<RollbackMarker> out = new ArrayList<>(ready);
        ready.clear();
        return out;
    }

    private int readDownstream(char[] cbuf, int off, int len) throws IOException {
        ensureBuffered();
        int available = downstreamBuffer.length() - downstreamPos;
        if (available <= 0) {
            return -1;
        }
        int n = Math.min(available, len);
        downstreamBuffer.getChars(downstreamPos, downstreamPos + n, cbuf, off);
        downstreamPos += n;
        compactIfMostlyConsumed();
        return n;
    }

    private void ensureBuffered() throws IOException {
        // Pulls whole lines until at least one character is buffered; a marker line still
        // contributes its newline, so the loop never spins on empty output.
        while (downstreamPos >= downstreamBuffer.length() && !upstreamExhausted) {
            String line = upstream.readLine();
            if (line == null) {
                upstreamExhausted = true;
                return;
            }
            // Called after readLine, so getLineNumber is the number of the line just read.
            handleLine(line, upstream.getLineNumber());
        }
    }

    private void handleLine(String line, int lineNumber) {
        if (matchesSingleLine(line, lineNumber)) {
            // Marker absorbed; emit an empty line so downstream line numbers stay aligned.
            downstreamBuffer.append('\n');
            return;
        }
        // Other marker-shaped lines pass through unchanged and are only recorded.
        boolean malformed = MALFORMED_MARKER_PATTERN.matcher(line).matches();
        if (malformed) malformedMarkerLines.add(lineNumber);
        if (LEGACY_SINGLE_LINE_PATTERN.matcher(line).matches()) legacyMarkerLines.add(lineNumber);
        if (BARE_HEADER_PATTERN.matcher(line).matches()) {
            legacyHeaderLines.add(lineNumber);
        }
        // readLine drops the terminator, so "\r\n" sources come out as "\n" and a final line
        // without a newline gains one.
        downstreamBuffer.append(line).append('\n');
    }

    private boolean matchesSingleLine(String line, int lineNumber) {
        Matcher m = SINGLE_LINE_PATTERN.matcher(line);
        if (!m.matches()) return false;
        // An all-whitespace body cannot occur after \s+(.+) once trimmed to nonempty, but the
        // check keeps empty bodies out of the queue.
        String body = m.group(1).trim();
        if (body.isEmpty()) return false;
        if (!tailIsSqlLike(body, nestedComments)) nonSqlMarkerLines.add(lineNumber);
        // The body is queued even when its tail is not SQL-shaped; such lines are only flagged.
        ready.add(new RollbackMarker(body, lineNumber));
        return true;
    }

    /**
     * Whether {@code tail}, after its leading comments, starts with a word from the rollback
     * vocabulary. A tail that is only comments is not SQL-like.
     *
     * @param nestedComments whether a block comment closes only at its matching depth
     */
    static boolean tailIsSqlLike(String tail, boolean nestedComments) {
        if (tail == null) return false;
        String effective = stripLeadingComments(tail, nestedComments);
        if (effective.isEmpty()) return false;
        Matcher m = LEADING_IDENTIFIER_PATTERN.matcher(effective);
        // Fails when no letter or underscore appears at all, for example "123;".
        if (!m.lookingAt()) return false;
        String verb = m.group(1).toUpperCase(Locale.ROOT);
        if (!ROLLBACK_TAIL_VERBS.contains(verb)) return false;
        // English overlaps (`SET NAMES 'owner';`, `SET ROLE reporting_user`) classify by SQL
        // punctuation alone.
        return !ENGLISH_OVERLAP_VERBS.contains(verb) || containsSqlPunctuation(effective);
    }

    /** Whether the tail contains ; ( ) = anywhere; SQL literals may still spoof. */
    private static boolean containsSqlPunctuation(String tail) {
        for (int i = 0; i < tail.length(); i++) {
            if (SQL_PUNCTUATION.indexOf(tail.charAt(i)) >= 0) return true;
        }
        return false;
    }

    /**
     * The tail after any leading run of block comments and {@code --} line comments.
     */
    private static String stripLeadingComments(String tail, boolean nestedComments) {
        // A "--" comment ends only at a newline; marker bodies come from one line, so such a body
        // strips to empty and is not SQL-like.
        String rest = tail.trim();
        while (!rest.isEmpty()) {
            if (rest.startsWith("--")) {
                int nl = rest.indexOf('\n');
                rest = nl < 0 ? "" : rest.substring(nl + 1).trim();
            } else if (rest.startsWith("/*")) {
                rest = rest.substring(SqlScanSupport.skipBlockComment(rest, 2, rest.length(), nestedComments))
                        .trim();
            } else {
                return rest;
            }
        }
        return rest;
    }

    private void compactIfMostlyConsumed() {
        // Deletes only once more than 1024 characters are consumed, bounding memory without
        // shifting the buffer on every read.
        if (downstreamPos > 1024) {
            downstreamBuffer.delete(0, downstreamPos);
            downstreamPos = 0;
        }
    }
}
