package com.dradedex.liquibase.ext.logging;

import java.util.Arrays;

/**
 * Masks password values in SQL and similar text: {@code IDENTIFIED [WITH x] BY/AS}
 * clauses (with an optional {@code REPLACE} value), words ending in a password
 * keyword such as {@code PASSWORD} or {@code SECRET}, assignments such as
 * {@code SECRET_STRING = ...} or {@code PWD=...}, and quoted object fields such as
 * {@code "pwd": "..."}. Quoted, dollar-quoted and unquoted values are handled;
 * when the close of a literal is uncertain, the mask runs to the end of the line.
 */
final class SqlPasswordClauseScrubber {

    /** Replacement text for a masked value. */
    static final String MASK = "*****";

    /** Word suffixes after which a password value may follow. */
    private static final String[] PASSWORD_KEYWORD_SUFFIXES = {
            "PASSWORD", "SECRET", "SECRET_KEY"
    };

    /** Word suffixes whose value follows an {@code =}. */
    private static final String[] ASSIGNMENT_KEYWORD_SUFFIXES = {
            "SECRET_STRING", "MASTER_KEY", "_TOKEN", "PWD"
    };

    /**
     * Order matters: indexes into this string select the slots of the per-kind arrays.
     */
    private static final String QUOTES = "'\"`";

    private final String text;
    private final int length;
    private StringBuilder out;
    private int copied;

    /** Kind of keyword, deciding how its value is found. */
    private enum Keyword {
        NONE, IDENTIFIED, PASSWORD, ASSIGNMENT
    }

    /** Per quote kind: the line end scanned so far for doubled quotes, and the last doubled quote found on it. */
    private final int[] scannedLineEnd = {-1, -1, -1};
    /**
     * Caches one line scan per quote kind, so repeated checks on one line cost one pass.
     */
    private final int[] lastDoubledQuote = {-1, -1, -1};
    /** Per quote kind: whether an odd number of such quotes precede {@code parityPos} on its line. */
    private final boolean[] oddQuotes = new boolean[QUOTES.length()];
    /**
     * Parity is only ever advanced, so callers must ask about offsets in increasing order.
     */
    private int parityPos;
    /** Sorted index of dollar tags: hash code in the high 32 bits, start offset in the low 32. */
    private long[] dollarTags;
    /**
     * End of the span being masked to a line end, or -1; values found inside it only extend it.
     */
    private int hiddenEnd = -1;

    private SqlPasswordClauseScrubber(final String text) {
        this.text = text;
        this.length = text.length();
    }

    static String scrub(final String text) {
        return new SqlPasswordClauseScrubber(text).run();
    }

    private String run() {
        int i = 0;
        while (i < length) {
            // Only whole words are classified; a letter inside a word, such as the S in PASS,
            // never starts a match.
            i = isWordStart(i) ? afterWord(i, wordEnd(i)) : i + 1;
        }
        if (out == null) {
            return text;
        }
        return out.append(text, copied, length).toString();
    }

    /** Masks one keyword-led clause and returns where scanning may resume. */
    private int afterWord(final int start, final int end) {
        // Order of checks matters: IDENTIFIED must match exactly, while password and assignment
        // keywords match by suffix, so DB_PASSWORD counts.
        Keyword keyword = classify(start, end);
        if (keyword == Keyword.PASSWORD || keyword == Keyword.ASSIGNMENT) {
            // An object-field form such as "password": "x" is tried first, since its key also ends
            // in a keyword.
            int afterKey = afterObjectKey(start, end);
            if (afterKey >= 0) {
                return afterKey;
            }
        }
        return switch (keyword) {
            case IDENTIFIED -> afterIdentified(end);
            case PASSWORD -> afterPasswordKeyword(end);
            case ASSIGNMENT -> afterAssignmentKeyword(end);
            case NONE -> end;
        };
    }

    private Keyword classify(final int start, final int end) {
        if (isWord(start, end, "IDENTIFIED")) {
            return Keyword.IDENTIFIED;
        } else if (endsWithAny(start, end, PASSWORD_KEYWORD_SUFFIXES)) {
            return Keyword.PASSWORD;
        } else if (endsWithAny(start, end, ASSIGNMENT_KEYWORD_SUFFIXES)) {
            return Keyword.ASSIGNMENT;
        } else {
            return Keyword.NONE;
        }
    }

    /** Masks an {@code IDENTIFIED ...} clause and returns where scanning may resume. */
    private int afterIdentified(final int from) {
        int i = skipWhitespace(from);
        if (wordIs(i, "WITH")) {
            // skip the token naming the authentication plugin
            i = skipWhitespace(skipToken(skipWhitespace(wordEnd(i))));
        }
        // Returning from, not i, lets the word after IDENTIFIED be scanned again as a possible
        // keyword.
        if (!wordIs(i, "BY") && !wordIs(i, "AS")) {
            return from;    // 'IDENTIFIED' without a value keyword is not a credential
        }
        int value = skipValueKeyword(skipWhitespace(wordEnd(i)));
        i = maskValue(value, true);
        // A value that hid its line may have a REPLACE value beyond that line, which must be
        // hidden too.
        if (hiddenEnd >= 0) {
            hideReplaceAfter(value);  // a REPLACE value after a hidden value is hidden too
        }
        int next = skipWhitespace(i);
        // If escapes could push the first value's close onto a later line, the REPLACE seen here
        // may sit inside that value and is not treated as a clause.
        if (wordIs(next, "REPLACE") && !escapeMovesClose(value)) {
            // 'IDENTIFIED BY new REPLACE old'
            i = maskValue(skipWhitespace(wordEnd(next)), true);
        }
        return i;
    }

    private void hideReplaceAfter(final int value) {
        // 'IDENTIFIED BY new REPLACE old': extend the hidden span over the old value
        int next = skipWhitespace(valueEnd(value));
        if (wordIs(next, "REPLACE")) {
            extendHidden(next);
        }
    }

    /** Where a quoted, dollar-quoted, or unquoted value ends, masked or not. */
    private int valueEnd(final int start) {
        if (isDollarQuote(start)) {
            int tagEnd = dollarTagEnd(start);
            int close = indexedDollarTag(text.substring(start, tagEnd), tagEnd);
            // The close offset is shifted by the tag length, so the result lies just past the
            // closing tag.
            return close < 0 ? lineEnd(tagEnd) : close + tagEnd - start;
        }
        if (isQuoteStart(start)) {
            int quoteAt = isQuote(start) ? start : start + 1;
            int close = latestClose(quoteAt, text.indexOf(text.charAt(quoteAt), quoteAt + 1));
            // Without a close the value is taken to run to its line end.
            return close < 0 ? lineEnd(quoteAt) : close + 1;
        }
        int end = start;
        while (end < length && !endsUnquotedValue(text.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * Whether an escape-aware scan puts the value's close on a later line than its first matching quote.
     */
    private boolean escapeMovesClose(final int value) {
        if (!isQuoteStart(value)) {
            return false;
        }
        int quoteAt = isQuote(value) ? value : value + 1;
        int close = text.indexOf(text.charAt(quoteAt), quoteAt + 1);
        // True only when the latest close lies on a later line than the first matching quote.
        return close >= 0 && lineEnd(latestClose(quoteAt, close)) > lineEnd(close);
    }

    /** Skips a {@code VALUES} or {@code PASSWORD} keyword directly followed by a quoted value. */
    private int skipValueKeyword(final int i) {
        if (wordIs(i, "VALUES") || wordIs(i, "PASSWORD")) {
            int afterKeyword = skipWhitespace(wordEnd(i));
            if (isQuoteStart(afterKeyword)) {
                return afterKeyword;
            }
        }
        return i;
    }

    /**
     * Masks a quoted object-field value after a password key, as in {@code "password": "..."};
     * returns -1 when the key is not followed by one.
     */
    private int afterObjectKey(final int start, final int end) {
        // A quoted key needs the same quote on both sides, as in "pwd"; a bare key is also
        // accepted.
        boolean quotedKey = start > 0 && end < length && isQuote(start - 1)
                && text.charAt(end) == text.charAt(start - 1);
        int i = skipWhitespace(quotedKey ? end + 1 : end);
        if (i >= length || text.charAt(i) != ':') {
            return -1;
        }
        i = skipWhitespace(i + 1);
        int close = i < length && isQuote(i) ? objectValueClose(i) : -1;
        // A value that itself holds a keyword clause is left for the normal scan, so its inner
        // secret is still found.
        if (close < 0 || containsValueKeyword(i + 1, close)) {
            return -1;
        }
        if (hiddenEnd >= 0) {
            extendHidden(close);
            // Inside a hidden span, scanning resumes just after the opening quote so nested
            // clauses are still seen.
            return i + 1;
        }
        // Parity must reach the close before masking, since mask skips parity over the masked
        // span.
        countQuotesUpTo(close);
        mask(i + 1, close);
        return close + 1;
    }

    /** The close of a single-line object-field value, or {@code -1} for a malformed tail. */
    private int objectValueClose(final int open) {
        char quote = text.charAt(open);
        for (int i = open + 1; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                return -1;
            }
            if (c == '\\') {
                if (i + 1 < length && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
                    return -1;  // escaped line break: not a single-line value
                }
                i++;            // skip the escaped character
            } else if (c == quote) {
                int next = skipWhitespace(i + 1);
                // the value must be followed by ',', '}' or the end of the text
                return next < length && text.charAt(next) != ',' && text.charAt(next) != '}' ? -1 : i;
            }
        }
        return -1;
    }

    /** Masks the value of {@code ... = value} after an assignment keyword. */
    private int afterAssignmentKeyword(final int from) {
        int i = skipWhitespace(from);
        if (i < length && text.charAt(i) == '=') {
            return maskValue(skipWhitespace(i + 1), true);
        }
        return from;
    }

    /** Masks the value after a standalone password keyword and returns where scanning may resume. */
    private int afterPasswordKeyword(final int from) {
        if (from < length && isQuote(from)) {
            // For example PASSWORD"col" is a quoted name, so nothing is masked.
            return from;    // keyword directly followed by a quote: a quoted name, not a clause
        }
        int i = skipWhitespace(from);
        if (wordIs(i, "FOR")) {
            // 'PASSWORD FOR account = value'
            i = skipWhitespace(skipAccountName(skipWhitespace(wordEnd(i))));
            // Without an = after the account name, this is not a password clause.
            if (i >= length || text.charAt(i) != '=') {
                return from;
            }
        }
        if (i < length && text.charAt(i) == '=') {
            return maskValue(skipWhitespace(i + 1), true);
        }
        if (i < length && text.charAt(i) == '(') {
            i = skipWhitespace(i + 1);  // 'PASSWORD ('value')'
        }
        // only a quoted or dollar-quoted value is masked here; an unquoted word is left alone
        return isQuoteStart(i) || isDollarQuote(i) ? maskValue(i, false) : from;
    }

    /**
     * Masks the secret starting at {@code start} (whitespace already skipped),
     * returning the index just after it, or {@code start} when there is no secret to mask.
     *
     * @param allowUnquoted whether the value may be unquoted up to its delimiter
     */
    private int maskValue(final int start, final boolean allowUnquoted) {
        if (start >= length) {
            return start;
        }
        if (hiddenEnd >= 0) {
            // Within a hidden span nothing is masked on its own; the span only grows over the
            // value's reach.
            return reachOfValue(start, allowUnquoted);  // inside a hidden span, only extend it
        }
        if (isDollarQuote(start)) {
            return maskDollarQuoted(start);
        }
        if (isQuoteStart(start)) {
            // An N or E prefix stays visible; only the text between the quotes is masked.
            return maskQuoted(isQuote(start) ? start : start + 1);  // skip the N/E prefix
        }
        return allowUnquoted ? maskUnquoted(start) : start;
    }

    /** Inside a hidden span, extends it over the value's reach and returns where scanning may resume. */
    private int reachOfValue(final int start, final boolean allowUnquoted) {
        if (isDollarQuote(start)) {
            int tagEnd = dollarTagEnd(start);
            extendHidden(Math.max(start, indexedDollarTag(text.substring(start, tagEnd), tagEnd)));
            return tagEnd;
        }
        if (isQuoteStart(start)) {
            int quoteAt = isQuote(start) ? start : start + 1;  // skip the N/E prefix
            extendHidden(Math.max(quoteAt, latestClose(quoteAt, text.indexOf(text.charAt(quoteAt), quoteAt + 1))));
            return quoteAt + 1;
        }
        if (allowUnquoted) {
            int end = start;
            while (end < length && !endsUnquotedValue(text.charAt(end))) {
                end++;
            }
            extendHidden(end);
        }
        return start;
    }

    /** Masks an unquoted value up to its delimiter. */
    private int maskUnquoted(final int start) {
        int leadingWordEnd = wordEnd(start);
        // For example PASSWORD = f(x) is left as is.
        if (leadingWordEnd > start && leadingWordEnd < length && text.charAt(leadingWordEnd) == '(') {
            // a function call is not a bareword secret
            return start;
        }
        int end = start;
        while (end < length && !endsUnquotedValue(text.charAt(end))) {
            end++;
        }
        // An empty value leaves the output unchanged.
        if (end > start) {
            mask(start, end);
        }
        return end;
    }

    /** Masks a quoted literal, keeping both quotes and returning the index just after it. */
    private int maskQuoted(final int quoteAt) {
        char quote = text.charAt(quoteAt);
        String closer = String.valueOf(quote);
        int close = text.indexOf(quote, quoteAt + 1);
        if (close < 0) {
            // unbalanced: mask to end of line
            return maskToLineEnd(quoteAt + 1, quoteAt + 1, closer);
        }
        // A nonnegative result means the literal's real close is uncertain, so the mask runs to a
        // line end.
        int lineOf = lineEndingMask(quoteAt, close);
        if (lineOf >= 0) {
            return maskToLineEnd(quoteAt + 1, lineOf, closer);
        }
        mask(quoteAt + 1, close);
        return close + 1;
    }

    /** The offset whose line end the mask must reach, or -1 when the literal can be masked up to {@code close}. */
    private int lineEndingMask(final int quoteAt, final int close) {
        char quote = text.charAt(quoteAt);
        if (isInsideLiteral(quoteAt)) {
            // the quote may itself sit inside another literal: use the latest possible close
            return latestClose(quoteAt, close);
        }
        boolean doubled = close + 1 < length && text.charAt(close + 1) == quote;
        // A plain literal with no escapes inside is masked up to its close unless it looks like an
        // escaped opening or holds a keyword clause.
        if (!doubled && !containsBackslash(quoteAt + 1, close)) {
            // an empty literal followed by doubled quotes on the line may be an escaped opening
            boolean escapedOpening = close == quoteAt + 1 && hasDoubledQuoteOnLine(close + 1, quote);
            // In both cases the mask runs to the line end of the first close.
            return escapedOpening || containsValueKeyword(quoteAt + 1, close) ? close : -1;
        }
        // an escaped close (doubled quote or backslash): use the literal's latest possible close
        return latestClose(quoteAt, close);
    }

    private int latestClose(final int quoteAt, final int close) {
        return Math.max(close, EscapedLiteralCloseFinder.latestClose(text, quoteAt));
    }

    /** Whether an open literal of {@code text.charAt(quoteAt)}'s kind precedes the quote on its line. */
    private boolean isInsideLiteral(final int quoteAt) {
        countQuotesUpTo(quoteAt);
        return oddQuotes[QUOTES.indexOf(text.charAt(quoteAt))];
    }

    /**
     * Advances per-kind quote parity to {@code to}, resetting it at each newline.
     */
    private void countQuotesUpTo(final int to) {
        while (parityPos < to) {
            char c = text.charAt(parityPos);
            int kind = QUOTES.indexOf(c);
            if (c == '\n') {
                // Parity is per line, so an unmatched quote on one line does not affect the next.
                Arrays.fill(oddQuotes, false);
            } else if (kind >= 0) {
                oddQuotes[kind] = !oddQuotes[kind];
            }
            parityPos++;
        }
    }

    /** Whether the span contains a keyword followed by a character that may introduce its value. */
    private boolean containsValueKeyword(final int start, final int end) {
        int i = start;
        while (i < end) {
            // The first character counts as a word start even when the previous one, outside the
            // span, is a word character.
            if (i == start ? Character.isLetter(text.charAt(i)) : isWordStart(i)) {
                // A word is clipped at the span end, and a keyword ending exactly there does not
                // count.
                int wordEnd = Math.min(wordEnd(i), end);
                if (wordEnd < end && opensValue(text.charAt(wordEnd)) && classify(i, wordEnd) != Keyword.NONE) {
                    return true;
                }
                i = wordEnd;
            } else {
                i++;
            }
        }
        return false;
    }

    /** Per quote kind: whether a doubled quote lies between {@code from} and its line end, scanned once per line. */
    private boolean hasDoubledQuoteOnLine(final int from, final char quote) {
        int kind = QUOTES.indexOf(quote);
        // Rescans only past the cached line end; earlier lookups reuse the last doubled quote
        // found.
        if (from >= scannedLineEnd[kind]) {
            scannedLineEnd[kind] = lineEnd(from);
            lastDoubledQuote[kind] = -1;
            for (int i = from; i + 1 < scannedLineEnd[kind]; i++) {
                if (text.charAt(i) == quote && text.charAt(i + 1) == quote) {
                    lastDoubledQuote[kind] = i;
                }
            }
        }
        return lastDoubledQuote[kind] >= from;
    }

    /** Whether the span contains a backslash. */
    private boolean containsBackslash(final int start, final int end) {
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == '\\') {
                return true;
            }
        }
        return false;
    }

    /**
     * Masks a dollar-quoted value, keeping its tags. Without a clean close the
     * mask runs to the end of the line.
     */
    private int maskDollarQuoted(final int start) {
        int tagEnd = dollarTagEnd(start);
        String tag = text.substring(start, tagEnd);
        int close = nextDollarTag(tag, tagEnd);
        // A missing close or an inner keyword clause makes the extent uncertain, so the mask runs
        // to the line end.
        if (close < 0 || containsValueKeyword(tagEnd, close)) {
            return maskToLineEnd(tagEnd, close < 0 ? tagEnd : close, tag);
        }
        mask(tagEnd, close);
        return close + tag.length();
    }

    /** Next occurrence of {@code tag} at or after {@code from}, or -1. */
    private int nextDollarTag(final String tag, final int from) {
        if (dollarTags == null) {
            // search directly; the index is built only when that finds nothing
            int at = text.indexOf(tag, from);
            if (at >= 0) {
                return at;
            }
        }
        return indexedDollarTag(tag, from);
    }

    /** First occurrence of {@code tag} at or after {@code from}, by binary search on the hash-then-start index. */
    private int indexedDollarTag(final String tag, final int from) {
        if (dollarTags == null) {
            dollarTags = indexDollarTags();
        }
        long hash = tag.hashCode();
        // Searching for hash<<32|from finds the first entry of this hash at or after from; a hash
        // collision is ruled out by startsWith.
        int i = Arrays.binarySearch(dollarTags, hash << 32 | from); // start offsets are nonnegative
        // A miss gives -(insertion point)-1, which is turned into the insertion point.
        for (i = i < 0 ? -i - 1 : i; i < dollarTags.length && dollarTags[i] >> 32 == hash; i++) {
            int at = (int) dollarTags[i];
            if (text.startsWith(tag, at)) {
                return at;
            }
        }
        return -1;
    }

    /** All dollar tags in one text pass, sorted so {@link #indexedDollarTag} can binary search. */
    private long[] indexDollarTags() {
        long[] tags = new long[16];
        int count = 0;
        for (int i = text.indexOf('$'); i >= 0; i = text.indexOf('$', i + 1)) {
            int tagEnd = dollarTagEnd(i);
            // A '$' without a well-formed closing '$' is not indexed.
            if (tagEnd > 0) {
                if (count == tags.length) {
                    tags = Arrays.copyOf(tags, count * 2);
                }
                // Start offsets are nonnegative ints, so OR into the low 32 bits keeps the sort
                // order by hash, then start.
                tags[count++] = (long) text.substring(i, tagEnd).hashCode() << 32 | i;
            }
        }
        tags = Arrays.copyOf(tags, count);
        Arrays.sort(tags);
        return tags;
    }

    /** Masks to the end of the line at {@code lineOf} (or further if extended), emitting {@code closer} there. */
    private int maskToLineEnd(final int start, final int lineOf, final String closer) {
        // values found in the hidden span extend it instead of being masked on their own
        hiddenEnd = lineEnd(lineOf);
        // A nested clause found while scanning can extend hiddenEnd, so the end is read only after
        // the scan.
        scanHidden(start);
        int end = hiddenEnd;
        // Clearing hiddenEnd ends hidden mode, so later values are masked on their own again.
        hiddenEnd = -1;
        if (end > start && text.charAt(end - 1) == '\r') {
            end--;  // keep the line's CR outside the mask
        }
        mask(start, end);
        // The closing quote or tag is emitted after the mask so the output stays balanced, for
        // example '*****'.
        out.append(closer);
        return end;
    }

    /** Scans a hidden span for clauses and {@code REPLACE} values that extend it. */
    private void scanHidden(final int start) {
        int i = start;
        while (i < hiddenEnd) {
            if (!isWordStart(i)) {
                i++;
                continue;
            }
            int end = wordEnd(i);
            // After REPLACE, scanning resumes at the later of the word end and the value's reach.
            i = isWord(i, end, "REPLACE") ? Math.max(end, maskValue(skipWhitespace(end), true)) : afterWord(i, end);
        }
    }

    private void extendHidden(final int at) {
        if (at > hiddenEnd) {
            // Extension always reaches the end of the line containing at.
            hiddenEnd = lineEnd(at);
        }
    }

    private int lineEnd(final int from) {
        int newline = text.indexOf('\n', from);
        return newline < 0 ? length : newline;
    }

    private void mask(final int start, final int end) {
        if (out == null) {
            out = new StringBuilder(length);
        }
        countQuotesUpTo(start);
        // Quotes inside masked text are not counted, so parity stays tied to what remains visible.
        parityPos = Math.max(parityPos, end);   // quotes inside the masked span are not counted
        out.append(text, copied, start).append(MASK);
        copied = end;
    }

    private boolean isQuoteStart(final int i) {
        if (i >= length) {
            return false;
        }
        if (isQuote(i)) {
            return true;
        }
        // N'...' national and E'...' escape string prefixes
        char c = Character.toUpperCase(text.charAt(i));
        return (c == 'N' || c == 'E') && i + 1 < length && isQuote(i + 1)
                && (i == 0 || !isWordChar(text.charAt(i - 1)));
    }

    private boolean isQuote(final int i) {
        char c = text.charAt(i);
        return c == '\'' || c == '"' || c == '`';
    }

    private boolean isDollarQuote(final int i) {
        return dollarTagEnd(i) > 0;
    }

    /** Index after a {@code $tag$} opener at {@code i}, or -1 if none. */
    private int dollarTagEnd(final int i) {
        if (i >= length || text.charAt(i) != '$') {
            return -1;
        }
        int j = i + 1;
        while (j < length && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
            j++;
        }
        // For example $$ and $ab$ are openers, while a lone $ is not.
        return j < length && text.charAt(j) == '$' ? j + 1 : -1;
    }

    private int skipAccountName(final int i) {
        int j = i;
        while (j < length) {
            char c = text.charAt(j);
            if (isQuote(j)) {
                int close = text.indexOf(c, j + 1);
                // An unterminated quoted name takes the rest of the text.
                j = close < 0 ? length : close + 1;
            } else if (isWordChar(c) || c == '@' || c == '.' || c == '%' || c == '-') {
                j++;
            } else {
                return j;
            }
        }
        return j;
    }

    /** Index after one token: a quoted literal, or a run of non-whitespace characters. */
    private int skipToken(final int i) {
        if (i < length && isQuote(i)) {
            int close = text.indexOf(text.charAt(i), i + 1);
            return close < 0 ? length : close + 1;
        }
        int j = i;
        while (j < length && !Character.isWhitespace(text.charAt(j))) {
            j++;
        }
        return j;
    }

    private int skipWhitespace(final int i) {
        int j = i;
        while (j < length && Character.isWhitespace(text.charAt(j))) {
            j++;
        }
        return j;
    }

    private boolean isWordStart(final int i) {
        return Character.isLetter(text.charAt(i)) && (i == 0 || !isWordChar(text.charAt(i - 1)));
    }

    private int wordEnd(final int i) {
        int j = i;
        while (j < length && isWordChar(text.charAt(j))) {
            j++;
        }
        return j;
    }

    private boolean wordIs(final int i, final String keyword) {
        return i < length && isWordStart(i) && isWord(i, wordEnd(i), keyword);
    }

    private boolean isWord(final int start, final int end, final String keyword) {
        return end - start == keyword.length() && text.regionMatches(true, start, keyword, 0, keyword.length());
    }

    private boolean endsWithAny(final int start, final int end, final String[] suffixes) {
        for (String suffix : suffixes) {
            if (end - start >= suffix.length()
                    && text.regionMatches(true, end - suffix.length(), suffix, 0, suffix.length())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWordChar(final char c) {
        // '$' and '#' count as word characters, so a keyword suffix can sit inside identifiers
        // such as A$PASSWORD.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** Whether a keyword followed by this character may introduce a value. */
    private static boolean opensValue(final char c) {
        return Character.isWhitespace(c) || c == '=' || c == '(';
    }

    private static boolean endsUnquotedValue(final char c) {
        // Backticks do not end an unquoted value, while single and double quotes do.
        return Character.isWhitespace(c) || c == ';' || c == ',' || c == ')'
                || c == ']' || c == '\'' || c == '"';
    }
}
