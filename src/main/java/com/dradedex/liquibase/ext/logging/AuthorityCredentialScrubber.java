package com.dradedex.liquibase.ext.logging;

/**
 * Masks the credentials of a URI authority ({@code user:password@host}) in any
 * text. Only {@code :...@} sequences inside one run of characters without
 * {@code /} or whitespace are matched.
 */
final class AuthorityCredentialScrubber {

    /** Replacement text for masked credentials, e.g. {@code *****:*****@host}. */
    static final String MASKED_AUTHORITY = "*****:*****@";

    private AuthorityCredentialScrubber() {
    }

    /** Returns {@code text} with any URI authority credentials hidden. */
    static String scrub(final String text) {
        StringBuilder out = null;
        int copied = 0;
        int i = 0;
        while (i < text.length()) {
            if (!isRunChar(text.charAt(i))) {
                i++;
                continue;
            }
            int runEnd = runEnd(text, i);
            int[] span = findInRun(text, i, runEnd);
            if (span != null) {
                if (out == null) {
                    out = new StringBuilder(text.length());
                }
                out.append(text, copied, span[0]).append(MASKED_AUTHORITY);
                copied = span[1];
            }
            i = runEnd;
        }
        if (out == null) {
            return text;
        }
        return out.append(text, copied, text.length()).toString();
    }

    private static int runEnd(final String text, final int start) {
        int end = start;
        while (end < text.length() && isRunChar(text.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * Finds the {@code user:password@} span within one token run.
     *
     * @return the span as {@code {start, end}}, or {@code null}
     */
    private static int[] findInRun(final String text, final int start, final int end) {
        int lastAt = lastAtInRun(text, start, end);
        if (lastAt < start) {
            return null;       // no '@' at all, so no URI authority
        }
        int userStart = start;
        for (int p = start; p < end; p++) {
            char c = text.charAt(p);
            if (c == '@' || (c == ':' && p == userStart)) {
                userStart = p + 1;      // the user info can only begin after this character
            } else if (c == ':') {
                return lastAt >= p + 2 ? new int[] { userStart, lastAt + 1 } : null;
            }
        }
        return null;
    }

    /** Finds the last {@code @} in one token run, or {@code start - 1} if none. */
    private static int lastAtInRun(final String text, final int start, final int end) {
        int lastAt = end - 1;
        while (lastAt >= start && text.charAt(lastAt) != '@') {
            lastAt--;
        }
        return lastAt;
    }

    /** Characters that belong to one token run: anything but {@code /} and whitespace. */
    private static boolean isRunChar(final char c) {
        return c != '/' && c != ' ' && c != '\t' && c != '\n'
            && c != '\u000B' && c != '\f' && c != '\r';
    }
}
