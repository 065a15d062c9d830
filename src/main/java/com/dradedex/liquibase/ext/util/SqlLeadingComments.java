package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;

/**
 * Classifies a SQL string's leading whitespace and comments so callers can
 * decide whether there is anything executable in it.
 *
 * <p>Block comment ends are found with {@link SqlScanSupport}, honoring the
 * nested-comments flag. Executable comments ({@code /*!} and {@code /*M!})
 * are treated as SQL when the executable-comments flag is set.
 *
 * <p>An unterminated block comment is reported as
 * {@link LeadingContent#UNTERMINATED_BLOCK_COMMENT}.
 */
public final class SqlLeadingComments {

    public enum LeadingContent {
        /** Whitespace and/or a comment preamble, never anything executable. */
        COMMENT_ONLY,
        /** The preamble contains an unterminated block comment. */
        UNTERMINATED_BLOCK_COMMENT,
        /** A real executable fragment begins after the comment preamble. */
        SQL
    }

    private static final int NOT_A_COMMENT = -1;
    private static final int UNTERMINATED_COMMENT = -2;

    private SqlLeadingComments() {
    }

    /**
     * @param executableComments whether {@code /*!...*&#47;} executable comments are
     *   in effect (MySQL family). They carry executable SQL, so they are not
     *   skipped and the fragment is treated as SQL.
     * @param nestedComments whether block comments may nest.
     */
    public static LeadingContent classify(String sql, boolean executableComments, boolean nestedComments) {
        // Null is classified as SQL, so callers do not drop it as comment-only.
        if (sql == null) {
            return LeadingContent.SQL;
        }
        int i = 0;
        // Loop ends when input is exhausted with only whitespace and comments seen; an empty
        // string is therefore COMMENT_ONLY.
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            int next = advancePastComment(sql, i, executableComments, nestedComments);
            if (next == NOT_A_COMMENT) {
                // Not whitespace and not a skippable comment -> real SQL token.
                return LeadingContent.SQL;
            }
            if (next == UNTERMINATED_COMMENT) {
                return LeadingContent.UNTERMINATED_BLOCK_COMMENT;
            }
            // next is always greater than i here, since a comment consumes at least its opening
            // marker, so the loop always advances.
            i = next;
        }
        return LeadingContent.COMMENT_ONLY;
    }

    /**
     * Offset of the first real (non-whitespace, non-comment) character in
     * {@code sql}, or {@code sql.length()} if there is none. Executable comments
     * are skipped like any other block comment.
     */
    public static int leadingSqlOffset(String sql, boolean nestedComments) {
        return leadingSqlOffset(sql, 0, nestedComments);
    }

    /**
     * Like {@link #leadingSqlOffset(String, boolean)} but starts the scan at
     * {@code from} rather than 0. {@code from} must lie outside any comment.
     */
    public static int leadingSqlOffset(String sql, int from, boolean nestedComments) {
        // Starting inside a comment would misread its body as SQL, hence the precondition on from.
        int i = from;
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            // Executable comments are passed as false so they are skipped, unlike in classify.
            int next = advancePastComment(sql, i, false, nestedComments);
            if (next == NOT_A_COMMENT) {
                return i;
            }
            if (next == UNTERMINATED_COMMENT) {
                // Everything after a dangling /* is commented out, so no SQL follows.
                return sql.length();
            }
            i = next;
        }
        // Reached only when input ends after whitespace or terminated comments; equals
        // sql.length().
        return i;
    }

    /**
     * If {@code sql} starts a comment at {@code i}, return the offset to resume
     * scanning from: just past a line comment's newline (or the end of input),
     * the position after a terminated block comment, or
     * {@link #UNTERMINATED_COMMENT}. Returns {@link #NOT_A_COMMENT} when there is
     * no skippable comment at {@code i}, including an executable block comment
     * when {@code executableComments} is set.
     */
    private static int advancePastComment(String sql, int i, boolean executableComments, boolean nestedComments) {
        if (sql.startsWith("--", i)) {
            // A "--" line comment with no newline runs to the end; e.g. "-- x" returns 4.
            int newline = sql.indexOf('\n', i + 2);
            return newline < 0 ? sql.length() : newline + 1;
        }
        if (sql.startsWith("/*", i)) {
            if (executableComments && isExecutableComment(sql, i)) {
                // Carries real SQL; report NOT_A_COMMENT so the caller treats the
                // remainder of the fragment as executable.
                return NOT_A_COMMENT;
            }
            int end = SqlScanSupport.blockCommentEnd(sql, i + 2, sql.length(), nestedComments);
            return end == -1 ? UNTERMINATED_COMMENT : end;
        }
        return NOT_A_COMMENT;
    }

    private static boolean isExecutableComment(String sql, int i) {
        return sql.startsWith("/*!", i) || sql.startsWith("/*M!", i);
    }
}
