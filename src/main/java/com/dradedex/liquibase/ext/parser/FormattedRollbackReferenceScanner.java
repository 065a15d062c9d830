package com.dradedex.liquibase.ext.parser;

import org.apache.commons.lang3.Strings;

/**
 * Scans a formatted rollback body for a Liquibase rollback reference
 * ({@code changesetId: …}) and reads its attributes, ignoring occurrences inside string
 * literals.
 */
public final class FormattedRollbackReferenceScanner {

    /** Scanner for formatted SQL: single-quoted literals and {@code --} line comments. */
    public static final FormattedRollbackReferenceScanner SQL =
        new FormattedRollbackReferenceScanner("'", false, "--", false);

    /**
     * Scanner for mongosh JavaScript: single-, double- and backtick-quoted literals with backslash
     * escapes, {@code //} line comments, and text inside braces masked.
     */
    public static final FormattedRollbackReferenceScanner MONGOSH =
        new FormattedRollbackReferenceScanner("'\"`", true, "//", true);

    private static final String CHANGE_SET_ID_KEY = "changesetId";
    /**
     * The trailing colons matter: a value that begins with one of these keys is treated as the
     * next attribute, not a value.
     */
    private static final String[] ATTRIBUTE_KEYS = {"changesetId:", "changesetAuthor:", "changesetPath:"};
    /**
     * Letters that may directly precede a quote as a literal prefix, as in N'…'.
     */
    private static final String LITERAL_PREFIXES = "NnEeXxBbQq";
    private static final String BLOCK_COMMENT_START = "/*";
    private static final String BLOCK_COMMENT_END = "*/";

    private final String literalQuotes;
    private final boolean backslashEscapes;
    private final String lineComment;
    private final boolean maskBraces;

    private FormattedRollbackReferenceScanner(
        final String literalQuotes,
        final boolean backslashEscapes,
        final String lineComment,
        final boolean maskBraces
    ) {
        this.literalQuotes = literalQuotes;
        this.backslashEscapes = backslashEscapes;
        this.lineComment = lineComment;
        this.maskBraces = maskBraces;
    }

    public boolean isReference(String rollbackBody) {
        // Matches case-insensitively, and the key needs no following colon here.
        return lastIndexOutsideLiterals(rollbackBody, CHANGE_SET_ID_KEY) >= 0;
    }

    public String attribute(String rollbackBody, String attributeName) {
        // When the key occurs more than once outside literals, the last occurrence wins.
        final int keyStart = lastIndexOutsideLiterals(rollbackBody, attributeName + ":");
        if (keyStart < 0) {
            return null;
        }
        // The +1 skips the colon. For example, "changesetId:" found at index 3 puts the value
        // search at index 15.
        int start = keyStart + attributeName.length() + 1;
        while (start < rollbackBody.length() && Character.isWhitespace(rollbackBody.charAt(start))) {
            start++;
        }
        final String value = readValue(rollbackBody, start);

        // An empty value, or one that is really the next attribute's key, counts as absent.
        return (value.isEmpty() || startsWithAttributeKey(value)) ? null : value;
    }

    private static boolean startsWithAttributeKey(String value) {
        for (String key : ATTRIBUTE_KEYS) {
            if (value.regionMatches(true, 0, key, 0, key.length())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Last index (case-insensitive) where {@code key} occurs in the masked text; -1 if none.
     */
    private int lastIndexOutsideLiterals(String rollbackBody, String key) {
        // Cheap pre-check on the raw text: if the key is absent, the masking pass is skipped.
        if (!Strings.CI.contains(rollbackBody, key)) {
            return -1;
        }
        final String masked = maskLiterals(rollbackBody);
        // Scans from the end so the last match is found first. Indices are valid in the original
        // text because masking keeps its length.
        for (int i = masked.length() - key.length(); i >= 0; i--) {
            if (masked.regionMatches(true, i, key, 0, key.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns {@code text} with literal interiors replaced by spaces (quotes kept), preserving
     * length so match indices line up with the original. Comments are skipped so that quotes in
     * them open no literal. When braces are masked, text inside braces is blanked as well; braces
     * inside comments and literals do not change the depth.
     */
    private String maskLiterals(final String text) {
        final StringBuilder masked = new StringBuilder(text);
        int braceDepth = 0;
        for (int i = 0; i < text.length(); ) {
            int next = skipCommentOrLiteral(text, masked, i);
            // Brace depth changes only on characters outside comments and literals. Comments are
            // left unmasked, but their span still goes through blankWhileInBraces.
            if (next < 0) {
                braceDepth = braceDepth(text.charAt(i), braceDepth);
                next = i + 1;
            }
            blankWhileInBraces(masked, i, next, braceDepth);
            i = next;
        }
        return masked.toString();
    }

    /**
     * Returns the index just past a comment or literal starting at {@code i}, blanking a literal's
     * interior; -1 if none starts there.
     */
    private int skipCommentOrLiteral(final String text, final StringBuilder masked, final int i) {
        if (text.startsWith(lineComment, i)) {
            // Ends just past the newline, or at the end of text if the comment is never closed.
            return indexOrEnd(text, "\n", i);
        }
        if (text.startsWith(BLOCK_COMMENT_START, i)) {
            return indexOrEnd(text, BLOCK_COMMENT_END, i + BLOCK_COMMENT_START.length());
        }
        if (literalQuotes.indexOf(text.charAt(i)) >= 0 && opensLiteral(text, i)) {
            return maskLiteral(text, masked, i);
        }
        return -1;
    }

    /**
     * True if the quote at {@code i} opens a literal: it is not preceded by a word character,
     * unless that character is a lone {@link #LITERAL_PREFIXES} prefix such as {@code N'…'}.
     */
    private static boolean opensLiteral(final String text, final int i) {
        if (i == 0 || !isWordChar(text.charAt(i - 1))) {
            return true;
        }
        return LITERAL_PREFIXES.indexOf(text.charAt(i - 1)) >= 0
            && (i == 1 || !isWordChar(text.charAt(i - 2)));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Brace depth after {@code c}; always 0 when braces are not masked. */
    private int braceDepth(final char c, final int depth) {
        if (!maskBraces) {
            return 0;
        }
        if (c == '{') {
            return depth + 1;
        }
        return c == '}' ? Math.max(0, depth - 1) : depth;
    }

    private static void blankWhileInBraces(
        final StringBuilder masked,
        final int from,
        final int to,
        final int depth
    ) {
        if (depth > 0) {
            for (int i = from; i < to; i++) {
                masked.setCharAt(i, ' ');
            }
        }
    }

    private int maskLiteral(final String text, final StringBuilder masked, final int start) {
        final int end = literalEnd(text, start);
        // An unterminated quote masks nothing and is treated as one plain character, so the text
        // after it is still searched.
        if (end < 0) {
            return start + 1;
        }
        for (int i = start + 1; i < end; i++) {
            masked.setCharAt(i, ' ');
        }
        return end + 1;
    }

    private int literalEnd(final String text, final int start) {
        final char quote = text.charAt(start);
        for (int i = start + 1; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (backslashEscapes && c == '\\') {
                // Skips the escaped character so an escaped quote does not close the literal.
                i++;
            } else if (c == quote) {
                return i;
            }
        }
        return -1;
    }

    private static String readValue(String text, int start) {
        final String quoted = quotedValue(text, start);
        return quoted != null ? quoted : bareValue(text, start);
    }

    private static String quotedValue(String text, int start) {
        if (start >= text.length() || (text.charAt(start) != '"' && text.charAt(start) != '\'')) {
            return null;
        }
        final int close = text.indexOf(text.charAt(start), start + 1);
        // An unclosed quote makes the value be read as bare text from the quote character on. The
        // quoted value is trimmed.
        return close > 0 ? text.substring(start + 1, close).trim() : null;
    }

    /**
     * Reads a bare attribute value up to the next space or tab. Line breaks are skipped unless the
     * following line starts another Liquibase attribute or the text ends.
     */
    private static String bareValue(String text, int start) {
        final StringBuilder value = new StringBuilder();
        int i = start;
        while (i < text.length() && !isHorizontalSpace(text.charAt(i))) {
            char c = text.charAt(i);
            if (c != '\n' && c != '\r') {
                value.append(c);
                i++;
                continue;
            }
            final int next = afterLineBreaks(text, i);
            // A line break ends the value only at end of text or before another attribute key.
            // Otherwise the next line continues the value, joined without a separator.
            if (next >= text.length() || startsWithAttributeKey(text.substring(next))) {
                break;
            }
            i = next;
        }
        return value.toString();
    }

    private static int afterLineBreaks(String text, int i) {
        while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
            i++;
        }
        return i;
    }

    private static int indexOrEnd(String text, String target, int from) {
        final int index = text.indexOf(target, from);
        return index < 0 ? text.length() : index + target.length();
    }

    private static boolean isHorizontalSpace(char c) {
        return c == ' ' || c == '\t';
    }
}
