package com.dradedex.liquibase.ext.rawsql;

/**
 * Character-level scanning shared by the SQL splitters, classifiers and detectors: skipping quoted spans and
 * comments, and telling word characters apart. Every skip method takes the index just past the opening marker and
 * returns the index just past the closing one, or {@code len} when the span is never closed.
 */
public final class SqlScanSupport {

    private SqlScanSupport() {
    }

    /** Skips a block comment whose body starts at {@code from}; block comments do not nest. */
    public static int skipBlockComment(String sql, int from, int len) {
        return skipBlockComment(sql, from, len, false);
    }

    /** Skips a block comment whose body starts at {@code from}; an unterminated comment runs to {@code len}. */
    public static int skipBlockComment(String sql, int from, int len, boolean nested) {
        int end = blockCommentEnd(sql, from, len, nested);
        return end == -1 ? len : end;
    }

    /** The index just past the "*&#47;" closing a block comment whose body starts at {@code from}, or -1. */
    public static int blockCommentEnd(String sql, int from, int len, boolean nested) {
        int depth = 1;
        int i = from;
        // i + 1 < len keeps both characters of a two-character marker in range, so a lone '*' at
        // the end cannot close.
        while (i + 1 < len) {
            if (sql.charAt(i) == '*' && sql.charAt(i + 1) == '/') {
                if (--depth == 0) {
                    return i + 2;
                }
                i += 2;
            } else if (nested && sql.charAt(i) == '/' && sql.charAt(i + 1) == '*') {
                depth++;
                i += 2;
            } else {
                i++;
            }
        }
        return -1;
    }

    /** Skips a line comment whose body starts at {@code from}, up to its line break. */
    public static int skipLineComment(String sql, int from, int len) {
        int i = from;
        // Returns the index of the line break itself, leaving it to the caller, or len when there
        // is none.
        while (i < len && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    /** Skips a single-quoted literal whose body starts at {@code from}; '' is an escaped quote. */
    public static int skipSingleQuoted(String sql, int from, int len) {
        return skipDoubledClose(sql, from, len, '\'');
    }

    /** Skips a double-quoted identifier whose body starts at {@code from}; "" is an escaped quote. */
    public static int skipDoubleQuoted(String sql, int from, int len) {
        return skipDoubledClose(sql, from, len, '"');
    }

    /** Skips a T-SQL bracketed identifier whose body starts at {@code from}; ]] is an escaped bracket. */
    public static int skipBracketed(String sql, int from, int len) {
        return skipDoubledClose(sql, from, len, ']');
    }

    /**
     * For "'a''b' x" from 1: the doubled quote at 2–3 is skipped, and the quote at 5 closes,
     * returning 6.
     */
    private static int skipDoubledClose(String sql, int from, int len, char close) {
        int i = from;
        while (i < len) {
            if (sql.charAt(i) == close) {
                // A close character that is the last in range closes the span.
                if (i + 1 < len && sql.charAt(i + 1) == close) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return len;
    }

    /** Whether an Oracle q-quoted literal q'&lt;delimiter&gt;...&lt;delimiter&gt;' starts at {@code i}. */
    public static boolean isQQuoteStart(String sql, int i) {
        // i + 2 must be in range so the delimiter exists. Whitespace after q' is not a delimiter.
        return i >= 0 && i + 2 < sql.length()
                && (sql.charAt(i) == 'q' || sql.charAt(i) == 'Q')
                && sql.charAt(i + 1) == '\''
                && !Character.isWhitespace(sql.charAt(i + 2));
    }

    /**
     * Skips an Oracle q-quoted literal whose opening delimiter is at {@code from}: it closes at the matching
     * delimiter followed by a quote.
     */
    public static int skipQQuoted(String sql, int from, int len) {
        if (from >= len) {
            return len;
        }
        // Opening brackets close with their partner, and any other character closes with itself.
        // For example, q'[it's]' closes at "]'", and q'!a!' at "!'".
        char close = switch (sql.charAt(from)) {
            case '[' -> ']';
            case '{' -> '}';
            case '(' -> ')';
            case '<' -> '>';
            default -> sql.charAt(from);
        };
        // Starts past the opening delimiter so it cannot close the literal at once.
        for (int i = from + 1; i + 1 < len; i++) {
            if (sql.charAt(i) == close && sql.charAt(i + 1) == '\'') {
                return i + 2;
            }
        }
        return len;
    }

    public static boolean isWordStart(char c) {
        // A digit cannot start a word.
        return Character.isLetter(c) || c == '_';
    }

    public static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Characters Oracle allows inside unquoted identifiers besides letters, digits and '_'. */
    public static boolean isOracleIdentifierExtension(char c) {
        return c == '$' || c == '#';
    }

    /** Characters T-SQL allows inside unquoted identifiers besides letters, digits and '_'. */
    public static boolean isTsqlIdentifierExtension(char c) {
        return c == '@' || c == '#' || c == '$';
    }

    /** Whether {@code sql[from, to)} is {@code word}, ignoring case. */
    public static boolean matchesIgnoreCase(String sql, int from, int to, String word) {
        // The length check comes first, so a region longer or shorter than word never matches on a
        // prefix.
        return to - from == word.length() && sql.regionMatches(true, from, word, 0, word.length());
    }
}
