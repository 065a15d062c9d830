package com.dradedex.liquibase.ext.rawsql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Quote- and comment-aware scan of raw SQL for terminator and batch signals
 * that belong to another dialect. Executable source only: comment text and
 * quoted runs are opaque, so a signal mentioned inside a comment or a quoted
 * literal does not trip the guard. Keywords match by token identity rather
 * than substring search, so "MY_GO_TABLE", "CREATED_OR_REPLACED_TS" or
 * "DECLARED_AT_VALUE" are not false positives.
 */
public final class DialectCounterSignalScanner {

    private static final Pattern GO_LINE = Pattern.compile("(?i)GO(?:[ \\t]+\\d+)?");

    // SQL*Plus/SQLcl client directives swallow the rest of their line even
    // when it starts with a quote ("PROMPT it's"); the same words are PL/SQL
    // identifiers, so the match is suppressed inside one.
    private static final Pattern SQLPLUS_TEXT_LINE = Pattern.compile(
        "(?i)\\s*(?:REM(?:A(?:R(?:K)?)?)?|PRO(?:M(?:P(?:T)?)?)?)(?:\\s.*)?"
    );

    // A use site of the word: an operator, brace or separator follows.
    private static final Pattern PLSQL_IDENTIFIER_USE =
        Pattern.compile("(?i)\\s*\\w+\\s*(?::=|[=(.%,;|]).*");

    // Start of a PL/SQL unit; inside one, REM/PROMPT words may be identifiers.
    private static final Pattern PLSQL_UNIT_START = Pattern.compile(
        "(?i)^\\s*(?:DECLARE|BEGIN|CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?"
            + "(?:PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|LIBRARY))\\b"
    );

    private static final char OPAQUE = '\u0001';

    public enum Signal {
        SLASH_TERMINATOR("a line holding only '/' (the SQL*Plus block terminator)", "oracle"),
        CREATE_OR_REPLACE("CREATE OR REPLACE", "oracle"),
        GO_SEPARATOR("a line holding only GO (the sqlcmd batch separator)", "mssql"),
        CREATE_OR_ALTER("CREATE OR ALTER", "mssql"),
        DECLARE_VARIABLE("DECLARE @variable", "mssql");

        private final String description;
        private final String dialect;

        Signal(String description, String dialect) {
            this.description = description;
            this.dialect = dialect;
        }

        public String description() {
            return description;
        }

        /** The dialect this signal is meant for; it is not reported against that dialect itself. */
        public String dialect() {
            return dialect;
        }
    }

    /**
     * One signal occurrence and the line it was found on.
     */
    public record Hit(Signal signal, int line) {
    }

    private final Set<Signal> wanted;
    private final Set<Hit> hits = new LinkedHashSet<>();
    private final boolean nestComments;

    private int commentDepth;
    private boolean inPlsqlUnit;
    // Closing delimiter of the quoted form being scanned through; '\0' while in code.
    private char openQuote;
    // True inside an Oracle q'[...]' literal.
    private boolean inQQuote;
    // Last three words, most recent last, for CREATE OR REPLACE/ALTER detection.
    private final String[] words = new String[3];
    private final int[] wordLines = new int[3];
    // Line of a DECLARE that was the last token seen; -1 otherwise.
    private int declareLine = -1;

    private DialectCounterSignalScanner(String resolvedDialect, boolean nestComments) {
        this.wanted = signalsAgainst(resolvedDialect);
        this.nestComments = nestComments;
    }

    /**
     * Scans executable SQL for signals of the counterpart of the execution
     * dialect; signals of the execution dialect itself are never reported.
     * For mssql the SQL is also read with nested block comments, and that
     * reading is kept when it ends outside comments.
     * @param reader the executable SQL
     * @param resolvedDialect the execution dialect
     * @return the qualifying hits in source order (empty: nothing qualifies)
     * @throws IOException unreadable input
     */
    public static List<Hit> scan(Reader reader, String resolvedDialect) throws IOException {
        DialectCounterSignalScanner flat = new DialectCounterSignalScanner(resolvedDialect, false);
        if (flat.wanted.isEmpty()) {
            return List.of();
        }
        // Nested block comments are only read for mssql.
        DialectCounterSignalScanner nested = "mssql".equals(normalize(resolvedDialect))
            ? new DialectCounterSignalScanner(resolvedDialect, true)
            : null;
        BufferedReader lines = new BufferedReader(reader);
        int lineNo = 0;
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            lineNo++;
            flat.scanLine(line, lineNo);
            if (nested != null) {
                nested.scanLine(line, lineNo);
            }
        }
        return List.copyOf(chooseReading(flat, nested).hits);
    }

    // The nesting reading wins when it reaches the end outside comments;
    // otherwise the flat reading is kept.
    private static DialectCounterSignalScanner chooseReading(
        DialectCounterSignalScanner flat,
        DialectCounterSignalScanner nested) {
        return (nested != null) && (nested.commentDepth == 0) ? nested : flat;
    }

    private static String normalize(String resolvedDialect) {
        return resolvedDialect == null ? "" : resolvedDialect.toLowerCase(Locale.ROOT);
    }

    private static Set<Signal> signalsAgainst(String resolvedDialect) {
        String dialect = normalize(resolvedDialect);
        Set<Signal> signals = EnumSet.noneOf(Signal.class);
        if ("oracle".equals(dialect) || "mssql".equals(dialect)) {
            for (Signal signal : Signal.values()) {
                if (!signal.dialect().equals(dialect)) {
                    signals.add(signal);
                }
            }
        }
        return signals;
    }

    private void scanLine(String line, int lineNo) {
        boolean startsInCode = (commentDepth == 0) && (openQuote == '\0');
        if (startsInCode
            && SQLPLUS_TEXT_LINE.matcher(line).matches()
            && !(inPlsqlUnit && PLSQL_IDENTIFIER_USE.matcher(line).matches())) {
            return;
        }
        StringBuilder code = new StringBuilder(line.length());
        for (int i = 0; i < line.length();) {
            i = step(line, i, code);
        }
        if (startsInCode) {
            String trimmedCode = code.toString().trim();
            checkWholeLine(line.trim(), trimmedCode, lineNo);
            trackPlsqlUnit(line.trim(), trimmedCode);
        }
        tokenize(code, lineNo);
    }

    // '/', '.' and GO lines close the unit.
    private void trackPlsqlUnit(String trimmedLine, String trimmedCode) {
        if (trimmedLine.equals("/") || trimmedLine.equals(".") || GO_LINE.matcher(trimmedCode).matches()) {
            inPlsqlUnit = false;
        } else if (!inPlsqlUnit && PLSQL_UNIT_START.matcher(trimmedCode).find()) {
            inPlsqlUnit = true;
        }
    }

    private int step(String line, int i, StringBuilder code) {
        if (commentDepth > 0) {
            return skipInComment(line, i, code);
        }
        if (openQuote != '\0') {
            return skipInQuote(line, i);
        }
        int afterComment = openComment(line, i, code);
        if (afterComment > i) {
            return afterComment;
        }
        int afterOpener = openQuotedForm(line, i);
        if (afterOpener > i) {
            code.append(OPAQUE);
            return afterOpener;
        }
        code.append(line.charAt(i));
        return i + 1;
    }

    // Opens an Oracle q-quote, a quoted literal or identifier, or a bracketed identifier.
    private int openQuotedForm(String line, int i) {
        if (i + 2 < line.length() && SqlScanSupport.isQQuoteStart(line, i)) {
            openQuote = mirror(line.charAt(i + 2));
            inQQuote = true;
            return i + 3;
        }
        char c = line.charAt(i);
        if (c != '\'' && c != '"' && c != '[') {
            return i;
        }
        openQuote = (c == '[') ? ']' : c;
        return i + 1;
    }

    private static char mirror(char delimiter) {
        return switch (delimiter) {
            case '[' -> ']';
            case '{' -> '}';
            case '(' -> ')';
            case '<' -> '>';
            default -> delimiter;
        };
    }

    private int openComment(String line, int i, StringBuilder code) {
        if (line.startsWith("--", i)) {
            return line.length();
        }
        if (line.startsWith("/*", i)) {
            commentDepth = 1;
            code.append(' ');
            return i + 2;
        }
        return i;
    }

    private int skipInComment(String line, int i, StringBuilder code) {
        if (nestComments && line.startsWith("/*", i)) {
            commentDepth++;
            return i + 2;
        }
        if (line.startsWith("*/", i)) {
            commentDepth--;
            if (commentDepth == 0) {
                code.append(' ');
            }
            return i + 2;
        }
        return i + 1;
    }

    private int skipInQuote(String line, int i) {
        if (inQQuote) {
            // Alternative quoting closes with the mirrored delimiter plus a
            // quote ("]'"); there is no '' escape.
            boolean closes = (line.charAt(i) == openQuote)
                && (i + 1 < line.length())
                && (line.charAt(i + 1) == '\'');
            if (closes) {
                openQuote = '\0';
                inQQuote = false;
                return i + 2;
            }
            return i + 1;
        }
        if (line.charAt(i) != openQuote) {
            return i + 1;
        }
        if (i + 1 < line.length() && line.charAt(i + 1) == openQuote) {
            return i + 2; // escaped quote ('' in ANSI, ]] in T-SQL)
        }
        openQuote = '\0';
        return i + 1;
    }


    // Records a slash-only line or a GO line.
    private void checkWholeLine(String trimmedLine, String trimmedCode, int lineNo) {
        if (trimmedLine.equals("/")) {
            record(Signal.SLASH_TERMINATOR, lineNo);
        } else if (GO_LINE.matcher(trimmedCode).matches()) {
            record(Signal.GO_SEPARATOR, lineNo);
        }
    }

    private void tokenize(CharSequence code, int lineNo) {
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#') {
                word.append(c);
            } else {
                flushWord(word, lineNo);
                if (!Character.isWhitespace(c)) {
                    onPunctuation(c);
                }
            }
        }
        flushWord(word, lineNo);
    }

    private void flushWord(StringBuilder word, int lineNo) {
        if (word.length() == 0) {
            return;
        }
        String upper = word.toString().toUpperCase(Locale.ROOT);
        word.setLength(0);
        declareLine = -1;
        shiftIn(upper, lineNo);
        if (upper.equals("DECLARE")) {
            declareLine = lineNo;
        }
        checkCreateOr();
    }

    private void shiftIn(String word, int lineNo) {
        words[0] = words[1];
        wordLines[0] = wordLines[1];
        words[1] = words[2];
        wordLines[1] = wordLines[2];
        words[2] = word;
        wordLines[2] = lineNo;
    }

    private void checkCreateOr() {
        if (!"CREATE".equals(words[0]) || !"OR".equals(words[1])) {
            return;
        }
        if ("REPLACE".equals(words[2])) {
            record(Signal.CREATE_OR_REPLACE, wordLines[0]);
        } else if ("ALTER".equals(words[2])) {
            record(Signal.CREATE_OR_ALTER, wordLines[0]);
        }
    }

    private void onPunctuation(char c) {
        if (c == '@' && declareLine > 0) {
            record(Signal.DECLARE_VARIABLE, declareLine);
        }
        declareLine = -1;
        words[0] = null;
        words[1] = null;
        words[2] = null;
    }

    private void record(Signal signal, int lineNo) {
        if (wanted.contains(signal)) {
            hits.add(new Hit(signal, lineNo));
        }
    }

}
