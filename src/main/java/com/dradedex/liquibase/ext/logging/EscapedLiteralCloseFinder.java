package com.dradedex.liquibase.ext.logging;

/** Finds the latest close of an escape-aware literal (doubled quote or backslash) after the open quote. */
final class EscapedLiteralCloseFinder {

    private EscapedLiteralCloseFinder() {
    }

    /**
     * Takes the later of the two readings, so an uncertain literal is treated as running as far as
     * either escape style allows.
     */
    static int latestClose(final String text, final int quoteAt) {
        return Math.max(close(text, quoteAt, false), close(text, quoteAt, true));
    }

    /** Close of the literal opened at {@code quoteAt}, treating doubled quotes (and optionally backslashes) as escapes, or -1 if unterminated. */
    private static int close(final String text, final int quoteAt, final boolean backslashEscapes) {
        char quote = text.charAt(quoteAt);
        int length = text.length();
        int i = quoteAt + 1;
        while (i < length) {
            char c = text.charAt(i);
            if (backslashEscapes && c == '\\') {
                // Skips the backslash and the escaped character; at the text's end this may step
                // past length, which still ends the loop.
                i += 2;
            } else if (c != quote) {
                i++;
            } else if (i + 1 < length && text.charAt(i + 1) == quote) {
                // A doubled quote is an escaped quote, not the close.
                i += 2;
            } else {
                return i;
            }
        }
        // Unterminated under this escape style.
        return -1;
    }
}
