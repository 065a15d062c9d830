package com.dradedex.liquibase.ext.rawsql;

/**
 * Compact SQL tokenizer that skips whitespace and comments. SQL Server's {@code N'...'} literal
 * is read as one string token rather than a word followed by a string.
 */
final class SqlTokenScanner {

    /**
     * PUNCTUATION tokens are always one character long, and VARIABLE is an @ followed by any run
     * of word characters, so a lone @ is a VARIABLE token.
     */
    enum Kind { WORD, VARIABLE, DELIMITED_IDENTIFIER, STRING, NUMBER, PUNCTUATION }

    /**
     * @param precededByNewline whether the whitespace and comments skipped before the token
     *        contained a newline
     */
    record Token(String text, int start, int end, Kind kind, boolean precededByNewline) {
        /**
         * Only WORD tokens can match, so a quoted string or delimited identifier that spells the
         * keyword never does.
         */
        boolean isWord(String keyword) {
            return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
        }

        boolean isAnyWord(String... keywords) {
            for (String keyword : keywords) {
                if (isWord(keyword)) {
                    return true;
                }
            }
            return false;
        }

        boolean isPunctuation(char c) {
            return kind == Kind.PUNCTUATION && text.length() == 1 && text.charAt(0) == c;
        }
    }

    private final String sql;
    private final int len;
    private final boolean nestedComments;
    private int pos;
    /**
     * Set at the start of every next() call and read by finish within that same call, so it never
     * carries over from an earlier token.
     */
    private boolean pendingNewlineBefore;

    SqlTokenScanner(String sql, boolean nestedComments) {
        this.sql = sql == null ? "" : sql;
        this.len = this.sql.length();
        this.nestedComments = nestedComments;
        this.pos = 0;
    }

    int position() {
        return pos;
    }

    void reset(int position) {
        pos = position;
    }

    /**
     * At end of text pos is pinned to len, so later calls keep returning null. Example: for "  --
     * x\nSELECT" the spaces and comment are skipped, the newline lies inside the skipped range,
     * and SELECT comes back as a WORD with precededByNewline true.
     */
    Token next() {
        int triviaStart = pos;
        int i = skipTrivia(pos);
        pendingNewlineBefore = containsNewline(triviaStart, i);
        if (i >= len) {
            pos = len;
            return null;
        }
        char c = sql.charAt(i);
        if (c == '\'') {
            return finish(i, SqlScanSupport.skipSingleQuoted(sql, i + 1, len), Kind.STRING);
        }
        if (c == '"') {
            return finish(i, SqlScanSupport.skipDoubleQuoted(sql, i + 1, len), Kind.DELIMITED_IDENTIFIER);
        }
        if (c == '[') {
            return finish(i, SqlScanSupport.skipBracketed(sql, i + 1, len), Kind.DELIMITED_IDENTIFIER);
        }
        if (c == '@') {
            return finish(i, scanWordChars(i + 1), Kind.VARIABLE);
        }
        // scanNumber accepts digits and dots, so "1.2.3" becomes a single NUMBER token.
        if (Character.isDigit(c)) {
            return finish(i, scanNumber(i), Kind.NUMBER);
        }
        if (SqlScanSupport.isWordStart(c)) {
            return scanWordOrNationalString(i);
        }
        return finish(i, i + 1, Kind.PUNCTUATION);
    }

    /**
     * The N'...' form is taken only when the word is exactly one N or n and a quote follows at
     * once. "N'abc'" becomes one STRING token, while "AN'x'" gives the word AN and then a separate
     * string.
     */
    private Token scanWordOrNationalString(int i) {
        int end = scanWordChars(i);
        if (end == i + 1
                && Character.toUpperCase(sql.charAt(i)) == 'N'
                && end < len
                && sql.charAt(end) == '\'') {
            return finish(i, SqlScanSupport.skipSingleQuoted(sql, end + 1, len), Kind.STRING);
        }
        return finish(i, end, Kind.WORD);
    }

    private int scanWordChars(int i) {
        while (i < len && SqlScanSupport.isWordChar(sql.charAt(i))) i++;
        return i;
    }

    private int scanNumber(int i) {
        while (i < len) {
            char c = sql.charAt(i);
            if (!Character.isDigit(c) && c != '.') break;
            i++;
        }
        return i;
    }

    /**
     * Moves pos to end, so the next call resumes right after this token, and stamps the token with
     * the newline flag computed in this call.
     */
    private Token finish(int start, int end, Kind kind) {
        pos = end;
        return new Token(sql.substring(start, end), start, end, kind, pendingNewlineBefore);
    }

    private boolean containsNewline(int from, int to) {
        for (int i = from; i < to; i++) {
            if (sql.charAt(i) == '\n') return true;
        }
        return false;
    }

    /**
     * Returns the first index that is neither whitespace nor the start of a comment, so a lone -
     * or / stops the skip and later becomes a PUNCTUATION token.
     */
    private int skipTrivia(int i) {
        while (i < len) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
                i = SqlScanSupport.skipLineComment(sql, i + 2, len);
            } else if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                i = SqlScanSupport.skipBlockComment(sql, i + 2, len, nestedComments);
            } else {
                return i;
            }
        }
        return i;
    }
}
