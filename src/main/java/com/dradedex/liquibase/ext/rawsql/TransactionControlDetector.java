/*
 * Scans SQL from left to right for the first code word that is COMMIT or ROLLBACK. Quoted strings,
 * double-quoted identifiers, line and block comments, and optionally q-quoted literals are skipped
 * as whole regions. Each word is compared over its full span, and a ROLLBACK whose next word is TO
 * is passed over so scanning goes on. Null, empty or keyword-free text gives null.
 */
package com.dradedex.liquibase.ext.rawsql;

/**
 * Finds the first COMMIT or ROLLBACK keyword in SQL text. Comments, quoted strings and
 * double-quoted identifiers do not count as code.
 */
public final class TransactionControlDetector {

    /** The transaction-control keywords detected. */
    public enum Keyword { COMMIT, ROLLBACK }

    private TransactionControlDetector() {}

    public static Keyword firstMatch(String sql) {
        return firstMatch(sql, false);
    }

    /**
     * @param alternativeQuoting whether {@code q'...'} quoting (optionally {@code N}-prefixed)
     *        also counts as a quoted region
     */
    public static Keyword firstMatch(String sql, boolean alternativeQuoting) {
        if (sql == null || sql.isEmpty()) {
            return null;
        }
        int len = sql.length();
        int i = 0;
        while (i < len) {
            char c = sql.charAt(i);
            // Quoted regions and comments are consumed before any word test, so a keyword inside
            // them is never seen. A return value greater than i means a region was skipped.
            int skipped = skipQuotedOrComment(sql, i, len, alternativeQuoting);
            if (skipped > i) {
                i = skipped;
                continue;
            }
            if (!SqlScanSupport.isWordStart(c)) {
                i++;
                continue;
            }
            // Finds the whole word first so the comparison covers all of it. "COMMITTED" ends
            // after its D and so does not match COMMIT.
            int end = i + 1;
            while (end < len && SqlScanSupport.isWordChar(sql.charAt(end))) {
                end++;
            }
            if (SqlScanSupport.matchesIgnoreCase(sql, i, end, "COMMIT")) {
                return Keyword.COMMIT;
            }
            // ROLLBACK TO <savepoint> does not end the transaction.
            if (SqlScanSupport.matchesIgnoreCase(sql, i, end, "ROLLBACK") && !nextWordIsTo(sql, end, len)) {
                return Keyword.ROLLBACK;
            }
            // Jumps past the whole word, so a keyword buried in a longer identifier such as
            // XCOMMIT is never tested mid-word.
            i = end;
        }
        return null;
    }

    private static int skipQuotedOrComment(String sql, int i, int len, boolean alternativeQuoting) {
        char c = sql.charAt(i);
        if (alternativeQuoting) {
            // An optional N or n prefix moves the q-quote check one character to the right, and q
            // + 2 starts past the q and its quote.
            int q = Character.toUpperCase(c) == 'N' ? i + 1 : i;
            if (SqlScanSupport.isQQuoteStart(sql, q)) return SqlScanSupport.skipQQuoted(sql, q + 2, len);
        }
        if (c == '\'') {
            return SqlScanSupport.skipSingleQuoted(sql, i + 1, len);
        }
        if (c == '"') {
            return SqlScanSupport.skipDoubleQuoted(sql, i + 1, len);
        }
        if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
            return SqlScanSupport.skipLineComment(sql, i + 2, len);
        }
        if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
            return SqlScanSupport.skipBlockComment(sql, i + 2, len);
        }
        return i;
    }

    /**
     * Steps over whitespace and comments after the keyword. End of text or any character that
     * cannot start a word, such as ';', gives false, so "ROLLBACK;" is still reported.
     */
    private static boolean nextWordIsTo(String sql, int from, int len) {
        int i = from;
        while (i < len) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '-' && i + 1 < len && sql.charAt(i + 1) == '-') {
                i = SqlScanSupport.skipLineComment(sql, i + 2, len);
                continue;
            }
            if (c == '/' && i + 1 < len && sql.charAt(i + 1) == '*') {
                i = SqlScanSupport.skipBlockComment(sql, i + 2, len);
                continue;
            }
            if (!SqlScanSupport.isWordStart(c)) {
                return false;
            }
            int end = i + 1;
            while (end < len && SqlScanSupport.isWordChar(sql.charAt(end))) {
                end++;
            }
            return SqlScanSupport.matchesIgnoreCase(sql, i, end, "TO");
        }
        return false;
    }

}
