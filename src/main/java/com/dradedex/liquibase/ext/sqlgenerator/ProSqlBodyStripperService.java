/*
 * Trims trailing SQL comments and whitespace from a statement. The public method keeps an
 * exclusive end index and alternately asks tailWithoutBlockComment and tailWithoutLineComment to
 * move it back past a trailing block or line comment. It repeats until neither moves it, then
 * drops trailing whitespace. Both helpers take the current end, never modify the string, and
 * return that end unchanged when there is nothing to remove.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import liquibase.sqlgenerator.SqlBodyStripperService;

public class ProSqlBodyStripperService implements SqlBodyStripperService {

    private static final int PRIORITY = 6;

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public String stripSqlCommentsAndWhitespacesFromTheEnd(String sql) {
        if ((sql == null) || sql.isEmpty()) {
            return sql;
        }

        int end = sql.length();

        boolean modified = true;
        while (modified) {
            modified = false;

            int afterBlock = tailWithoutBlockComment(sql, end);
            if (afterBlock != end) {
                end = afterBlock;
                modified = true;
            }

            int afterLine = tailWithoutLineComment(sql, end);
            if (afterLine != end) {
                end = afterLine;
                modified = true;
            }
        }

        while ((end > 0) && Character.isWhitespace(sql.charAt(end - 1))) {
            --end;
        }

        return (end == sql.length()) ? sql : sql.substring(0, end);
    }

    private static int tailWithoutBlockComment(String sql, int endExclusive) {
        if (endExclusive < 4) {
            return endExclusive;
        }

        // Walk backward over whitespace to find a potential '/'
        int i = endExclusive;
        while (i > 0) {
            char c = sql.charAt(i - 1);
            if (Character.isWhitespace(c)) {
                i--;
            } else if (c == '/') {
                if (i - 2 < 0) {
                    return endExclusive;
                }
                if (sql.charAt(i - 2) == '*') {
                    break;
                }
                i--; // continue scanning; not our comment
            } else {
                return endExclusive; // non-whitespace, non-'/' before any comment close
            }
        }

        // No '*/' found before we ran out
        if (i < 2 || sql.charAt(i - 1) != '/' || sql.charAt(i - 2) != '*') {
            return endExclusive;
        }

        // Found the closing '*/' at positions (i-2, i-1). Scan backward for matching '/*'.
        for (int p = i - 2; p >= 1; p--) {
            if ((sql.charAt(p) == '*') && (sql.charAt(p - 1) == '/')) {
                // A backslash immediately preceding the '/' cancels this as an opening token.
                if ((p >= 3) && (sql.charAt(p - 2) == '\\')) {
                    continue;
                }
                return p - 1; // start of the opening `/`
            }
        }

        return endExclusive;
    }

    private static int tailWithoutLineComment(String sql, int endExclusive) {
        if (endExclusive < 2) {
            return endExclusive;
        }

        int leadWs = 0;
        while ((leadWs < endExclusive) && Character.isWhitespace(sql.charAt(leadWs))) {
            ++leadWs;
        }
        if (leadWs == endExclusive) {
            return endExclusive;
        }

        int trailWs = 0;
        while ((trailWs < (endExclusive - leadWs))
                && Character.isWhitespace(sql.charAt(endExclusive - 1 - trailWs))) {
            ++trailWs;
        }

        // effEnd is the index of the last non-whitespace character; the scan below checks each i
        // together with i+1 up to effEnd, so a "--" at the very end is still seen.
        final int effEnd = (endExclusive - trailWs) - 1;

        if (effEnd < 1) {
            return endExclusive;
        }

        boolean startOfNewLine = false;
        int idxOfDoubleDash = -1;

        // A line break clears any "--" seen so far, so only a "--" on the line holding the last
        // non-whitespace character counts, and the first one on that line is kept. Thus "SELECT 1
        // -- a -- b" is cut at the first "--", while "a -- x\nb" is left alone.
        for (int i = 0; i < effEnd; ++i) {
            char c = sql.charAt(i);

            if (c == '-') {
                if (sql.charAt(i + 1) == '-') {
                    if (idxOfDoubleDash < 0) {
                        idxOfDoubleDash = i;
                    }
                    startOfNewLine = false;
                }
            } else if (!Character.isWhitespace(c)) {
                if (startOfNewLine) {
                    idxOfDoubleDash = -1;
                }
            } else if ((c == '\r') || (c == '\n')) {
                startOfNewLine = true;
                idxOfDoubleDash = -1;
            }
        }

        return (idxOfDoubleDash < 0) ? endExclusive : idxOfDoubleDash;
    }
}
