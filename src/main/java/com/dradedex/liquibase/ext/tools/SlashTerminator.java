package com.dradedex.liquibase.ext.tools;

/**
 * Helpers for the {@code /} statement terminator.
 */
public final class SlashTerminator {

    private SlashTerminator() {
    }

    /**
     * End-delimiter matching a {@code /} alone at the end of a line.
     */
    public static final String PLSQL_BLOCK_SENTINEL = "\n/$";

    /**
     * Checks whether the given end-delimiter is a {@code /} terminator. A trailing
     * {@code $} anchor is stripped before the trimmed value is compared with
     * {@code /}, so {@code \n/$} resolves and {@code //$} does not.
     *
     * @param endDelimiter the end-delimiter to check; may be null.
     * @return true when the delimiter is a {@code /} terminator.
     */
    public static boolean isSlash(final String endDelimiter) {
        // A null delimiter is never a slash terminator.
        if (endDelimiter == null) {
            return false;
        }
        // Only one trailing $ is removed, so "/$$" becomes "/$" and is rejected.
        String withoutAnchor = endDelimiter.endsWith("$")
                ? endDelimiter.substring(0, endDelimiter.length() - 1)
                : endDelimiter;
        // Trimming lets leading newlines and spaces pass, so "\n/" and " / " both count as slash.
        return "/".equals(withoutAnchor.trim());
    }
}
