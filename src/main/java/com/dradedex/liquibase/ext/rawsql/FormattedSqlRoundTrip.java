package com.dradedex.liquibase.ext.rawsql;

import java.util.List;

import liquibase.util.StringUtil;

/**
 * Checks that statements read back as written when their generated body is
 * split again by Liquibase's StringUtil.processMultiLineSQL.
 */
final class FormattedSqlRoundTrip {

    // Bodies at or above this length are only re-read when mayBeMisread
    // finds a character that could make the reading differ.
    static final int FULL_CHECK_LIMIT = 1024 * 1024;

    private FormattedSqlRoundTrip() {
    }

    /**
     * Index of the earliest statement whose part misreads, or -1 when every
     * part reads back as written. When only the count differs, the last
     * statement's index is returned.
     */
    static int firstMisreadStatement(List<String> parts) {
        // Rebuilds the body exactly as generated, so the reread sees what will run.
        String body = body(parts);
        // Above the limit, a body the screen passes is taken as reading back without being split
        // again.
        if ((body.length() >= FULL_CHECK_LIMIT) && !mayBeMisread(body)) {
            return -1;
        }
        // The reread splits on ';' and strips comments; the same arguments must match how the
        // generated body is later split, or this check says nothing about it.
        String[] reread = StringUtil.processMultiLineSQL(body, false, true, null, null);
        for (int i = 0; i < parts.size(); i++) {
            // A reread shorter than the parts misreads at the first missing index.
            if ((i >= reread.length)
                    || !readsBackAsWritten(reread[i], parts.get(i))) {
                return i;
            }
        }
        // Extra reread statements with every part matching are blamed on the last part; two parts
        // reread as three give 1.
        return (reread.length == parts.size()) ? -1 : (parts.size() - 1);
    }

    private static String body(List<String> parts) {
        StringBuilder body = new StringBuilder();
        for (String part : parts) {
            // Each part as generated, ending in ";\n".
            body.append(asGenerated(part)).append(";\n");
        }
        return body.toString();
    }

    /**
     * The part trimmed, with one trailing ';' removed.
     */
    private static String asGenerated(String part) {
        String trimmed = part.trim();
        if (!trimmed.endsWith(";")) {
            return trimmed;
        }
        // Trimmed again after the ';' is removed, so "x ;" becomes "x".
        return trimmed.substring(0, trimmed.length() - 1).trim();
    }

    private static boolean readsBackAsWritten(String single, String part) {
        String generated = asGenerated(part);
        // A reread that kept the appended ';' still matches when the part
        // ends inside a line comment that swallowed it.
        return single.equals(generated)
            || (single.equals(generated + ";") && endsInsideLineComment(generated));
    }

    // True when the trimmed part ends inside a '--' line comment.
    private static boolean endsInsideLineComment(String trimmed) {
        int len = trimmed.length();
        // Scanning starts after the last significant text, so a '--' inside earlier code or
        // literals is not taken for the final comment.
        int i = ChangeSetSynthesizer.lastSignificantEnd(trimmed, true, false);
        boolean inLineComment = false;
        while (i < len) {
            if (trimmed.startsWith("--", i)) {
                i = SqlScanSupport.skipLineComment(trimmed, i + 2, len);
                // A line comment counts only when it runs to the end; anything after it resets the
                // flag.
                inLineComment = (i == len); // the comment reaches the end
                continue;
            }
            if (trimmed.startsWith("/*", i)) {
                i = SqlScanSupport.skipBlockComment(trimmed, i + 2, len, false);
                inLineComment = false;
                continue;
            }
            i++;
            inLineComment = false;
        }
        return inLineComment;
    }

    /**
     * Cheap screen for characters and words that could make the reread
     * differ from the statements.
     */
    static boolean mayBeMisread(String body) {
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Any one hit returns true; a false negative here would skip the reread for a large
            // body that does misread.
            if ((c == '\\')
                    || (c == '`')
                    || ((c == '/') && (next(body, i) == '*'))
                    || ((c == '-') && (next(body, i) == '-'))
                    || ((c == '[')
                        && bracketMayDiffer(body, i))
                    || ((c == '\'') && closesQQuoteOpener(body, i))
                    || (isWordStart(body, i) && wordAt(body, i, "begin"))
                    || (startsLine(body, i) && ((c == '/') || wordAt(body, i, "go")))) {
                return true;
            }
        }
        return false;
    }

    // Only a single ']' found before any quote, ';' or line end is safe.
    private static boolean bracketMayDiffer(String body, int open) {
        for (int i = open + 1; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == ']') {
                // "[x]" is harmless, while "[x]]" holds an escaped bracket.
                return next(body, i) == ']';
            }
            if ((c == '\'') || (c == '"') || (c == ';') || (c == '\n') || (c == '\r')) {
                return true;
            }
        }
        // An unclosed bracket at the end of the body counts as possibly misread.
        return true;
    }

    // True when the quote follows a q or nq prefix that starts a word.
    private static boolean closesQQuoteOpener(String body, int quote) {
        int q = quote - 1;
        if ((q < 0) || (Character.toLowerCase(body.charAt(q)) != 'q')) {
            return false;
        }
        // An "nq'" opener is checked from its 'n', so "nq'" counts but "xq'" does not.
        int start = ((q > 0) && (Character.toLowerCase(body.charAt(q - 1)) == 'n')) ? (q - 1) : q;
        return isWordStart(body, start);
    }

    // A case-insensitive word at the position that is not followed by a word character.
    private static boolean wordAt(String body, int at, String word) {
        int end = at + word.length();
        return body.regionMatches(true, at, word, 0, word.length())
            && ((end >= body.length()) || !isWordChar(body.charAt(end)));
    }

    // True when no word character precedes the position, or the preceding run starts with a digit.
    private static boolean isWordStart(String body, int i) {
        int j = i;
        while ((j > 0) && isWordChar(body.charAt(j - 1))) {
            j--;
        }
        // A run that starts with a digit is not an identifier, so "1q'" still opens a q-quote.
        return (j == i) || Character.isDigit(body.charAt(j));
    }

    // At the start of the body or right after a line break.
    private static boolean startsLine(String body, int i) {
        return (i == 0) || (body.charAt(i - 1) == '\n') || (body.charAt(i - 1) == '\r');
    }

    private static char next(String body, int i) {
        return ((i + 1) < body.length()) ? body.charAt(i + 1) : '\0';
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || (c == '$') || (c == '_') || (c == '@') || (c == '#');
    }
}
