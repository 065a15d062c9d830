package com.dradedex.liquibase.ext.rawsql;

/**
 * Character-level helpers shared by the SQL scanners: each skip method takes the index just after an opening
 * mark and returns the index just after the matching close, or {@code end} when the text ends first.
 */
public final class SqlScanSupport {

    private SqlScanSupport() {
    }

    /**
     * The index just after the "*&#47;" that closes a block comment whose body starts at {@code from}, or -1
     * when it is not closed before {@code end}. With {@code nested}, each inner "/*" needs its own close.
     */
    public static int blockCommentEnd(String sql, int from, int end, boolean nested) {
        int depth = 1;
        int i = from;
        while (i < end - 1) {
            if (sql.charAt(i) == '*' && sql.charAt(i + 1) == '/') {
                depth--;
                i += 2;
                if (depth == 0) {
                    return i;
                }
            } else if (nested && sql.charAt(i) == '/' && sql.charAt(i + 1) == '*') {
                depth++;
                i += 2;
            } else {
                i++;
            }
        }
        return -1;
    }

    /**
     * Skips a block comment; an unclosed one runs to {@code end}.
     */
    public static int skipBlockComment(String sql, int from, int end, boolean nested) {
        int close = blockCommentEnd(sql, from, end, nested);
        return close == -1 ? end : close;
    }

    /**
     * Skips a block comment without nesting.
     */
    public static int skipBlockComment(String sql, int from, int end) {
        return skipBlockComment(sql, from, end, false);
    }

    /**
     * Skips a line comment through its newline.
     */
    public static int skipLineComment(String sql, int from, int end) {
        for (int i = from; i < end; i++) {
            if (sql.charAt(i) == '\n') {
                return i + 1;
            }
        }
        return end;
    }

    /**
     * Skips a '...' literal; a doubled quote stays inside it.
     */
    public static int skipSingleQuoted(String sql, int from, int end) {
        return skipQuoted(sql, from, end, '\'');
    }

    /**
     * Skips a "..." identifier; a doubled quote stays inside it.
     */
    public static int skipDoubleQuoted(String sql, int from, int end) {
        return skipQuoted(sql, from, end, '"');
    }

    /**
     * Skips a [...] identifier; a doubled ] stays inside it.
     */
    public static int skipBracketed(String sql, int from, int end) {
        return skipQuoted(sql, from, end, ']');
    }

    private static int skipQuoted(String sql, int from, int end, char close) {
        int i = from;
        while (i < end) {
            if (sql.charAt(i) == close) {
                if (i + 1 < end && sql.charAt(i + 1) == close) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return end;
    }

    /**
     * Whether an Oracle q-quote starts at {@code i}: q or Q, a quote, and a delimiter character.
     */
    public static boolean isQQuoteStart(String sql, int i) {
        return i + 2 < sql.length()
                && Character.toUpperCase(sql.charAt(i)) == 'Q'
                && sql.charAt(i + 1) == '\''
                && !Character.isWhitespace(sql.charAt(i + 2));
    }

    /**
     * Skips an Oracle q-quoted literal from its delimiter at {@code from}: it ends at the closing delimiter
     * ([ ] { } ( ) &lt; &gt; pair up, any other character closes itself) followed by a quote.
     */
    public static int skipQQuoted(String sql, int from, int end) {
        if (from >= end) {
            return end;
        }
        char close = mirror(sql.charAt(from));
        for (int i = from + 1; i < end - 1; i++) {
            if (sql.charAt(i) == close && sql.charAt(i + 1) == '\'') {
                return i + 2;
            }
        }
        return end;
    }

    private static char mirror(char open) {
        switch (open) {
            case '[': return ']';
            case '{': return '}';
            case '(': return ')';
            case '<': return '>';
            default: return open;
        }
    }

    /** A letter or underscore. */
    public static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    /** A letter, digit or underscore. */
    public static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** The characters Oracle allows in unquoted identifiers beyond word characters. */
    public static boolean isOracleIdentifierExtension(char c) {
        return c == '$' || c == '#';
    }

    /** The characters T-SQL allows in unquoted identifiers beyond word characters. */
    public static boolean isTsqlIdentifierExtension(char c) {
        return c == '@' || c == '#' || c == '$';
    }

    /** Whether sql[start, end) is {@code word}, ignoring case. */
    public static boolean matchesIgnoreCase(String sql, int start, int end, String word) {
        return end - start == word.length() && sql.regionMatches(true, start, word, 0, word.length());
    }
}
