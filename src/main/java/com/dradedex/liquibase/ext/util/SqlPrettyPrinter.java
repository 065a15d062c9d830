package com.dradedex.liquibase.ext.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight, dependency-free SQL pretty-printer shared across the Liquibase
 * extensions. Given SQL text, it returns a human-readable multi-line
 * rendering: breaking column and parameter lists onto their own lines, and
 * top-level clause keywords onto their own lines for readability.
 *
 * <p>The class is intentionally minimal:</p>
 * <ul>
 *   <li>No external parser or utility dependencies (regex + small character
 *       scanners only).</li>
 *   <li>Language-aware only where structure demands it: parenthesis-aware
 *       column splitting (requires SQL knowledge) and a handful of
 *       DDL shapers (CREATE TABLE, CREATE INDEX,
 *       ALTER TABLE ... ADD CONSTRAINT, CREATE VIEW, CREATE SEQUENCE,
 *       CREATE TYPE). Everything else is a shallow regex pattern
 *       (paren-depth-aware for the view/sequence shapers) that tolerates
 *       oddball SQL without breaking.</li>
 *   <li>Tolerant: on any input it cannot understand, it returns the original
 *       SQL string unchanged.</li>
 * </ul>
 *
 * <p>The API is static; the class is not instantiable.</p>
 */
public final class SqlPrettyPrinter {

    /**
     * Indentation used before each column inside a multi-line column list.
     */
    private static final String COLUMN_LIST_INDENT = "  ";

    /**
     * Indentation of extended-property parameters and of the lines of the
     * {@code IF EXISTS(...)} sub-query.
     */
    private static final String EXTPROP_INDENT = "    ";

    /**
     * Indentation of the statement following {@code BEGIN}, also used as the
     * indent of clause keywords broken onto their own lines.
     */
    private static final String EXTPROP_BEGIN_CONTINUATION = "  ";

    /**
     * Matches the head of a {@code CREATE [OR REPLACE] [GLOBAL|LOCAL]
     * [TEMP|TEMPORARY|UNLOGGED|FOREIGN|STREAMING|DYNAMIC|TRANSIENT|HYBRID|EXTERNAL|ICEBERG|EVENT|MULTISET]
     * TABLE [IF NOT EXISTS] <name>} statement. The qualified-name capture class {@code [^\s(]+}
     * greedily swallows any dot-, quote- and bracket-qualified name in a single token, so no
     * per-engine name-shape alternation is needed.
     */
    private static final Pattern CREATE_TABLE_RX = Pattern.compile(
        "\\s*CREATE\\s+"                            // CREATE keyword
        + "(?:OR\\s+REPLACE\\s+)?"                  // optional OR REPLACE
        + "(?:(?:GLOBAL|LOCAL)\\s+)?"               // optional GLOBAL/LOCAL qualifier
        + "(?:(?:TEMPORARY|TEMP|UNLOGGED|FOREIGN|STREAMING|DYNAMIC|TRANSIENT|HYBRID|EXTERNAL|ICEBERG|EVENT|MULTISET)\\s+)?" // optional table kind modifier
        + "TABLE\\s+"                               // TABLE keyword
        + "(?:IF\\s+NOT\\s+EXISTS\\s+)?"            // optional IF NOT EXISTS
        + "[^\\s(]+\\s*",                            // qualified name (delimited identifiers included)
        Pattern.CASE_INSENSITIVE);

    /**
     * Matches the head, through {@code ON <table>}, of a {@code CREATE [UNIQUE] [modifier...]
     * INDEX} statement. The qualified name after {@code ON} deliberately uses the same
     * greedy no-whitespace capture class as {@link #CREATE_TABLE_RX} so schema- or
     * quote-qualified tables are consumed as one token before the column list.
     */
    private static final Pattern CREATE_INDEX_RX = Pattern.compile(
        "\\s*CREATE\\s+"
        + "(?:(?:UNIQUE|BITMAP|CLUSTERED|NONCLUSTERED|HASH|SPATIAL|FULLTEXT|COLUMNSTORE)\\s+)*"
        + "INDEX\\s+"
        + "(?:CONCURRENTLY\\s+)?"
        + "(?:IF\\s+NOT\\s+EXISTS\\s+)?"
        + "[^\\s(]+\\s+ON\\s+[^\\s(]+\\s*",
        Pattern.CASE_INSENSITIVE);

    /**
     * Matches the head of an {@code ALTER TABLE <table> ADD [CONSTRAINT <name>]
     * (PRIMARY KEY | FOREIGN KEY | UNIQUE)} statement.
     */
    private static final Pattern ALTER_ADD_CONSTRAINT_RX = Pattern.compile(
        "\\s*ALTER\\s+TABLE\\s+"
        + "[^\\s(]+\\s+"                            // qualified table name
        + "ADD\\s+"
        + "(?:CONSTRAINT\\s+[^\\s(]+\\s+)?"         // optional CONSTRAINT name
        + "(?:PRIMARY\\s+KEY|FOREIGN\\s+KEY|UNIQUE)\\s*",
        Pattern.CASE_INSENSITIVE);

    /** Top-level {@code REFERENCES} keyword of a foreign-key constraint body. */
    private static final Pattern FK_REFERENCES = Pattern.compile("\\s+(REFERENCES)\\s+", Pattern.CASE_INSENSITIVE);
    /** Top-level {@code ON UPDATE} keyword of a foreign-key constraint body. */
    private static final Pattern FK_ON_UPDATE = Pattern.compile("\\s+(ON\\s+UPDATE)\\s+", Pattern.CASE_INSENSITIVE);
    /** Top-level {@code ON DELETE} keyword of a foreign-key constraint body. */
    private static final Pattern FK_ON_DELETE = Pattern.compile("\\s+(ON\\s+DELETE)\\s+", Pattern.CASE_INSENSITIVE);

    // --- CREATE VIEW ---------------------------------------------------
    /**
     * Matches the head of a {@code {CREATE|RECREATE} [OR {REPLACE|ALTER}] [FORCE|NO FORCE]
     * [EDITIONABLE|NONEDITIONABLE] [TEMP|TEMPORARY] [SECURE] [RECURSIVE]
     * [MATERIALIZED] VIEW} statement. All qualifiers are optional but must
     * appear in this order.
     */
    private static final Pattern CREATE_VIEW_RX = Pattern.compile(
        "\\s*(?:CREATE|RECREATE)\\s+"
        + "(?:OR\\s+(?:REPLACE|ALTER)\\s+)?"
        + "(?:(?:NO\\s+)?FORCE\\s+)?"                // optional FORCE / NO FORCE
        + "(?:(?:NON)?EDITIONABLE\\s+)?"             // optional EDITIONABLE / NONEDITIONABLE
        + "(?:(?:TEMPORARY|TEMP)\\s+)?"              // optional TEMP / TEMPORARY
        + "(?:SECURE\\s+)?"                          // optional SECURE
        + "(?:RECURSIVE\\s+)?"                       // optional RECURSIVE
        + "(?:MATERIALIZED\\s+)?"
        + "VIEW\\s+",
        Pattern.CASE_INSENSITIVE);
    /** Top-level {@code AS SELECT} keyword pair of a view body. */
    private static final Pattern VIEW_AS_SELECT = Pattern.compile(
        "\\s+(AS)\\s+(SELECT)\\s+", Pattern.CASE_INSENSITIVE);
    /** Top-level view clause keywords broken onto their own lines. */
    private static final Pattern VIEW_FROM = Pattern.compile("\\s+(FROM)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_WHERE = Pattern.compile("\\s+(WHERE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_GROUP_BY = Pattern.compile("\\s+(GROUP\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_ORDER_BY = Pattern.compile("\\s+(ORDER\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_HAVING = Pattern.compile("\\s+(HAVING)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_UNION = Pattern.compile("\\s+(UNION(?:\\s+ALL)?)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern VIEW_JOIN = Pattern.compile(
        "\\s+((?:(?:INNER|LEFT(?:\\s+OUTER)?|RIGHT(?:\\s+OUTER)?|FULL(?:\\s+OUTER)?|CROSS)\\s+)?JOIN)\\s+",
        Pattern.CASE_INSENSITIVE);

    // --- CREATE SEQUENCE -----------------------------------------------
    /**
     * Matches the head of a {@code CREATE [OR REPLACE] [TEMP|TEMPORARY] SEQUENCE
     * [IF NOT EXISTS] <name>} statement.
     */
    private static final Pattern CREATE_SEQUENCE_RX = Pattern.compile(
        "\\s*CREATE\\s+"
        + "(?:OR\\s+REPLACE\\s+)?"
        + "(?:(?:TEMPORARY|TEMP)\\s+)?"
        + "SEQUENCE\\s+"
        + "(?:IF\\s+NOT\\s+EXISTS\\s+)?"
        + "[^\\s(;]+\\s*",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_AS = Pattern.compile("\\s+(AS)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_START_WITH = Pattern.compile("\\s+(START\\s+WITH)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_INCREMENT_BY = Pattern.compile("\\s+(INCREMENT\\s+BY)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_MINVALUE = Pattern.compile("\\s+(MINVALUE)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_MAXVALUE = Pattern.compile("\\s+(MAXVALUE)\\s+", Pattern.CASE_INSENSITIVE);
    // CACHE is matched with its optional NO prefix and any numeric argument folded in
    // (`NOCACHE`, `NO CACHE`, `CACHE n`) so the cache size stays on the same line
    // as the keyword.
    private static final Pattern SEQ_CACHE = Pattern.compile(
        "\\s+((?:NO\\s+)?)(CACHE(?:\\s+\\d+)?|NOCACHE)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_ORDER = Pattern.compile("\\s+(NOORDER|ORDER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SEQ_CYCLE = Pattern.compile("\\s+(NOCYCLE|CYCLE)\\b", Pattern.CASE_INSENSITIVE);

    // --- CREATE TYPE ---------------------------------------------------
    /**
     * Matches the head of a {@code CREATE TYPE <name> AS} statement so the
     * opening {@code (} of the attribute list can be located and reshaped.
     */
    private static final Pattern CREATE_TYPE_RX = Pattern.compile(
        "\\s*CREATE\\s+TYPE\\s+[^\\s(]+\\s+AS\\s*(?=\\()",
        Pattern.CASE_INSENSITIVE);

    // --- MSSQL sp_addextendedproperty / sp_updateextendedproperty -------
    /**
     * Matches the common MSSQL DDL pattern:
     * {@code IF EXISTS(SELECT ...FROM fn_listextendedproperty(...)) BEGIN
     * sp_{add|update}extendedproperty ... END ELSE ...}.
     */
    private static final Pattern MSSQL_EXTPROP_RX = Pattern.compile(
        "\\s*IF\\s+EXISTS\\s*\\(.*?"
        + "sp_(?:add|update)extendedproperty\\s+.*END\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Splits {@code @param = value} parameters of an extended-property call. */
    private static final Pattern EXTPROP_PARAM_SEP = Pattern.compile(
        "\\s*,\\s*(@[a-zA-Z0-9_]+\\s*=)");
    /** The {@code BEGIN} of an extended-property {@code ... BEGIN ...} block. */
    private static final Pattern EXTPROP_BEGIN = Pattern.compile("\\s*BEGIN\\s+");
    /** {@code END ELSE} separator between the if/else branches. */
    private static final Pattern EXTPROP_END_ELSE = Pattern.compile("\\s+END\\s+ELSE\\s+");
    /** Trailing {@code END} terminating the extended-property statement. */
    private static final Pattern EXTPROP_END_TERM = Pattern.compile("\\s+END\\s*(;?)\\s*$");
    /** The {@code IF EXISTS(...)} opener; the existence sub-query follows. */
    private static final Pattern EXTPROP_IF_EXISTS_OPEN = Pattern.compile("IF\\s+EXISTS\\s*\\(\\s*");
    /** The {@code ) BEGIN} closing the existence sub-query and the branch. */
    private static final Pattern EXTPROP_PAREN_BEGIN = Pattern.compile("\\s*\\)\\s+BEGIN");
    /** Sub-query {@code FROM} clause within the existence check. */
    private static final Pattern EXTPROP_FROM = Pattern.compile("\\s+FROM\\s+");
    /** Sub-query {@code WHERE} clause within the existence check. */
    private static final Pattern EXTPROP_WHERE = Pattern.compile("\\s+WHERE\\s+");
    /** Sub-query {@code AND} predicate within the existence check {@code WHERE}. */
    private static final Pattern EXTPROP_AND = Pattern.compile("\\s+AND\\s+");

    private SqlPrettyPrinter() {
        // not instantiable
    }

    /**
     * Returns a pretty-printed version of the given SQL statement. The output
     * is a multi-line arrangement of the same tokens; only whitespace is
     * changed.
     *
     * <p>On any input the pretty-printer cannot understand (mismatched
     * parentheses, unrecognized statement shapes), the original SQL
     * string is returned unchanged. A {@code null} or empty input returns
     * itself.</p>
     *
     * @param sql the SQL to pretty-print; may be {@code null}
     * @return the pretty-printed SQL, or the original input if it cannot be
     *     reshaped
     */
    public static String prettyPrint(String sql) {
        // Null and empty input are returned as given, not replaced with "".
        if (sql == null || sql.isEmpty()) {
            return sql;
        }
        // Check the MSSQL extended-property pattern first.
        if (MSSQL_EXTPROP_RX.matcher(sql).matches()) {
            return formatMssqlExtProp(sql);
        }
        Matcher m;
        m = CREATE_TABLE_RX.matcher(sql);
        if (m.lookingAt()) {
            // Only the first statement shape that matches wins; the order matters because
            // CREATE_VIEW_RX would also accept "CREATE TEMP ..." heads that never reach VIEW only
            // if VIEW follows, so table and index are tried first.
            return reshapeParenColumnList(sql, m, COLUMN_LIST_INDENT);
        }
        m = CREATE_INDEX_RX.matcher(sql);
        if (m.lookingAt()) {
            return reshapeParenColumnList(sql, m, COLUMN_LIST_INDENT);
        }
        m = ALTER_ADD_CONSTRAINT_RX.matcher(sql);
        if (m.lookingAt()) {
            return formatAlterTableAddConstraint(sql, m);
        }
        m = CREATE_VIEW_RX.matcher(sql);
        if (m.lookingAt()) {
            return formatCreateView(sql);
        }
        m = CREATE_SEQUENCE_RX.matcher(sql);
        if (m.lookingAt()) {
            return formatCreateSequence(sql);
        }
        m = CREATE_TYPE_RX.matcher(sql);
        if (m.lookingAt()) {
            return reshapeParenColumnList(sql, m, COLUMN_LIST_INDENT);
        }
        return sql;
    }

    /**
     * Returns {@code true} if {@code text} is already multi-line at its own
     * level. Scans for the first {@code \n} or {@code \r} that is not inside
     * a string/comment literal. A shaper that sees its body region already
     * broken across lines returns the input unchanged.
     */
    private static boolean isAlreadyMultiLine(String text) {
        int i = 0;
        int n = text.length();
        while (i < n) {
            // Line breaks inside string literals or block comments do not count; a line comment
            // does, because skipUntil stops at its newline.
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Picks the line terminator used in {@code sql}: {@code \r\n} when
     * the source uses CRLF, {@code \r} when it contains a lone carriage
     * return, otherwise {@code \n}. Called on the input so the output
     * preserves the originating platform's line endings as much as possible.
     */
    private static String lineTerminator(String sql) {
        if (sql.contains("\r\n")) {
            return "\r\n";
        }
        // A lone CR is checked only after CRLF is ruled out, so mixed CRLF text with a stray CR
        // still gets CRLF.
        return sql.indexOf('\r') >= 0 ? "\r" : "\n";
    }

    /**
     * Finds the first {@code (} at or after the last character of the header
     * match, locates the matching {@code )}, splits the contents at top-level
     * commas, and re-emits with one column per line. Leaves everything before
     * and after the matched parens alone. Returns the input unchanged if the
     * body is already multi-line or only contains one element.
     */
    private static String reshapeParenColumnList(String sql, Matcher headerMatcher, String indent) {
        // Searching from one before the header end lets the "(" be found even when the header
        // regex consumed it or stopped right at it, e.g. CREATE_TYPE_RX ends just before "(" via
        // lookahead. Math.max guards an empty header match.
        int openParen = sql.indexOf('(', Math.max(0, headerMatcher.end() - 1));
        if (openParen == -1) {
            return sql;
        }
        // An unbalanced list returns the input unchanged rather than emitting half-reshaped SQL.
        int closeParen = findMatchingParen(sql, openParen);
        if (closeParen == -1) {
            return sql;
        }
        String body = sql.substring(openParen + 1, closeParen);
        if (isAlreadyMultiLine(body)) {
            return sql;
        }
        List<String> columns = splitAtTopLevelComma(body);
        // A single column gains nothing from splitting, so "CREATE INDEX i ON t (a)" stays on one
        // line.
        if (columns.size() < 2) {
            return sql;
        }
        // Trailing spaces before "(" are stripped because appendColumnsOnOwnLines always writes "
        // (", so "t  (a, b)" becomes "t (" without a double space.
        StringBuilder rebuilt = new StringBuilder(sql.substring(0, openParen).stripTrailing());
        // The terminator comes from the whole statement; since the body is single-line by this
        // point, CRLF or CR can only come from outside the parens.
        String eol = lineTerminator(sql);
        appendColumnsOnOwnLines(rebuilt, columns, indent, eol);
        // Everything after the closing paren, such as table options or a semicolon, is appended
        // untouched.
        rebuilt.append(sql, closeParen + 1, sql.length());
        return rebuilt.toString();
    }

    /**
     * Appends a parenthesized, newline-separated column list to {@code builder}:
     * <pre>
     * " ("
     * <eol>&lt;indent&gt;col1,
     * &lt;indent&gt;col2
     * )</pre>
     */
    private static void appendColumnsOnOwnLines(StringBuilder builder, List<String> columns, String indent, String eol) {
        builder.append(" (").append(eol);
        for (int i = 0; i < columns.size(); i++) {
            builder.append(indent).append(columns.get(i));
            builder.append(i < columns.size() - 1 ? "," + eol : eol);
        }
        builder.append(')');
    }

    /**
     * Reshapes an {@code ALTER TABLE ... ADD [CONSTRAINT] ...} statement.
     * The column list (if present) is broken one-per-line via
     * {@link #reshapeParenColumnList}; for foreign-key constraints, the
     * {@code REFERENCES} / {@code ON UPDATE} / {@code ON DELETE} clauses
     * are broken onto their own lines as well, unless the input is already
     * multi-line.
     */
    private static String formatAlterTableAddConstraint(String sql, Matcher headerMatch) {
        // The column list is reshaped first; the FK keywords are matched in the result, where
        // REFERENCES follows the rebuilt ")" with a space, which still satisfies the \s+ on either
        // side.
        String result = reshapeParenColumnList(sql, headerMatch, COLUMN_LIST_INDENT);
        // Checked against the original SQL, so an input with its own line breaks keeps its FK
        // clauses as written even though the column list may already have been reshaped.
        if (isAlreadyMultiLine(sql)) {
            return result;
        }
        // Depth-0 FK clause keywords broken onto their own indented lines
        // ("\n  KEYWORD ").
        result = replaceAllAtDepth(result, FK_REFERENCES, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        result = replaceAllAtDepth(result, FK_ON_UPDATE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        result = replaceAllAtDepth(result, FK_ON_DELETE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        return result;
    }

    /**
     * Reshapes a {@code CREATE VIEW} body: each top-level clause keyword
     * ({@code AS SELECT}, {@code FROM}, {@code WHERE}, {@code GROUP BY},
     * {@code HAVING}, {@code ORDER BY}, joins, {@code UNION}) starts a new
     * indented line. The body of {@code IN (subquery)} / {@code EXISTS
     * (subquery)} / function arguments is preserved as-is because every break
     * point is constrained to paren depth 0.
     */
    private static String formatCreateView(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        String out = sql;
        // Break "AS SELECT" so the projection list lands on its own line.
        out = replaceAllAtDepth(out, VIEW_AS_SELECT, " $1\n" + EXTPROP_BEGIN_CONTINUATION + "$2 ", 0);
        // Top-level clause keywords each on a fresh, indented line.
        out = replaceAllAtDepth(out, VIEW_FROM, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        // Depth 0 means WHERE inside an EXISTS or IN subquery, or inside function arguments, stays
        // on the line of its parent clause.
        out = replaceAllAtDepth(out, VIEW_WHERE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, VIEW_GROUP_BY, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, VIEW_HAVING, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, VIEW_ORDER_BY, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        // Only JOIN forms with the listed prefixes are grouped; a NATURAL JOIN breaks before JOIN,
        // leaving NATURAL at the end of the previous line.
        out = replaceAllAtDepth(out, VIEW_JOIN, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        // Matched keyword text, not paren-aware SQL parsing: a column alias or name spelled like
        // FROM or UNION, separated by spaces, is broken the same way.
        out = replaceAllAtDepth(out, VIEW_UNION, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        return out;
    }

    /**
     * Reshapes a {@code CREATE SEQUENCE} statement so each option clause
     * ({@code AS}, {@code START WITH}, {@code INCREMENT BY}, {@code MINVALUE},
     * {@code MAXVALUE}, {@code CACHE}, {@code NOORDER}/{@code ORDER},
     * {@code NOCYCLE}/{@code CYCLE}) starts on its own indented line.
     */
    private static String formatCreateSequence(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        String out = sql;
        // SEQ_AS has no following keyword requirement, so any whitespace-delimited AS at depth 0
        // in the statement breaks onto a new line.
        out = replaceAllAtDepth(out, SEQ_AS, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, SEQ_START_WITH, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, SEQ_INCREMENT_BY, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, SEQ_MINVALUE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        out = replaceAllAtDepth(out, SEQ_MAXVALUE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1 ", 0);
        // $1 keeps an optional "NO " prefix, so "NO CACHE" stays together, and "CACHE 20" keeps
        // its size on the same line.
        out = replaceAllAtDepth(out, SEQ_CACHE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1$2", 0);
        // \b after the keyword keeps ORDER from matching inside a longer word; NOORDER is listed
        // first so the alternation prefers the whole token.
        out = replaceAllAtDepth(out, SEQ_ORDER, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1", 0);
        out = replaceAllAtDepth(out, SEQ_CYCLE, "\n" + EXTPROP_BEGIN_CONTINUATION + "$1", 0);
        return out;
    }

    /**
     * Reshapes an {@code IF EXISTS(...) BEGIN ... EXEC sp_xxxextendedproperty
     * @p1=..., ..., @valueN=... END ELSE BEGIN ... sp_xxxextendedproperty ...
     * END} call so each parameter sits on its own indented line and each
     * statement sits on its own line.
     */
    private static String formatMssqlExtProp(String sql) {
        if (isAlreadyMultiLine(sql)) {
            return sql;
        }
        // Repeats the full match check from prettyPrint so this method keeps its contract if
        // called from elsewhere.
        if (!MSSQL_EXTPROP_RX.matcher(sql).matches()) {
            return sql;
        }
        String out = sql;
        // Break each parameter onto its own line at depth 0 (top of the
        // EXEC args list).
        out = replaceAllAtDepth(out, EXTPROP_PARAM_SEP, ",\n" + EXTPROP_INDENT + "$1", 0);
        // Break after each BEGIN so the body statement starts on its own line.
        out = replaceAllAtDepth(out, EXTPROP_BEGIN, " BEGIN\n" + EXTPROP_BEGIN_CONTINUATION, 0);
        // END / END ELSE split onto their own lines.
        out = replaceAllAtDepth(out, EXTPROP_END_ELSE, "\nEND ELSE ", 0);
        // $1 carries an optional trailing semicolon through; whitespace after it is dropped.
        out = replaceAllAtDepth(out, EXTPROP_END_TERM, "\nEND$1", 0);
        // Extended-property existence sub-block
        // ("IF EXISTS\s*(SELECT ...FROM fn_listextendedproperty(...) WHERE ...)")
        // — break the FROM / WHERE / AND clauses inside the parens.
        out = replaceAllAtDepth(out, EXTPROP_IF_EXISTS_OPEN, "IF EXISTS(\n" + EXTPROP_INDENT, 0);
        // Depth 1 targets the position just inside the IF EXISTS parens, where the existence
        // sub-query's closing ") BEGIN" begins.
        out = replaceAllAtDepth(out, EXTPROP_PAREN_BEGIN, "\n) BEGIN", 1);
        // FROM, WHERE and AND are only broken at depth 1, so the ones in the sub-query are split
        // while the arguments of fn_listextendedproperty, at depth 2, are left alone.
        out = replaceAllAtDepth(out, EXTPROP_FROM, "\n" + EXTPROP_INDENT + "FROM ", 1);
        out = replaceAllAtDepth(out, EXTPROP_WHERE, "\n" + EXTPROP_INDENT + "WHERE ", 1);
        // AND gets a deeper indent than WHERE so each predicate lines up under the WHERE clause.
        out = replaceAllAtDepth(out, EXTPROP_AND, "\n" + EXTPROP_INDENT + EXTPROP_BEGIN_CONTINUATION + "AND ", 1);
        return out;
    }

    /**
     * Splits on top-level commas, ignoring commas that appear inside nested
     * parentheses or quoted/commented string literals. Trims each result.
     *
     * @param text body to split
     * @return trimmed segments (an empty trailing segment is dropped); a
     *     single segment when no top-level comma is found
     */
    public static List<String> splitAtTopLevelComma(String text) {
        List<String> segments = new ArrayList<>();
        int start = 0;
        int depth = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Depth can go negative on a stray ")"; later commas are then not split, since
                // only depth 0 counts.
                depth--;
            } else if (c == ',' && depth == 0) {
                // Each segment is trimmed, so "a ,  b" gives ["a", "b"]; an empty segment between
                // two commas is kept as "".
                segments.add(text.substring(start, i).trim());
                start = i + 1;
            }
            i++;
        }
        // Only an empty trailing segment is dropped, so "a, b," gives two segments and an empty
        // string gives none.
        String tail = text.substring(start).trim();
        if (!tail.isEmpty()) {
            segments.add(tail);
        }
        return segments;
    }

    /**
     * Returns the index of the {@code )} that closes the {@code (} at
     * {@code openPos}, honoring nested parens and string/comment skipping.
     * Returns {@code -1} when unbalanced.
     *
     * @param text    SQL text
     * @param openPos zero-based index of the opening {@code (}
     * @return index of the matching {@code )}, or {@code -1} if unbalanced
     * @throws IllegalArgumentException if {@code openPos} does not point at a {@code (}
     */
    public static int findMatchingParen(String text, int openPos) {
        // The bounds check runs before charAt so a bad index reports IllegalArgumentException
        // rather than StringIndexOutOfBoundsException.
        if (openPos < 0 || openPos >= text.length() || text.charAt(openPos) != '(') {
            throw new IllegalArgumentException("openPos must reference an opening '(' character");
        }
        int depth = 1;
        int i = openPos + 1;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
            i++;
        }
        // Unbalanced. Signal with -1 so callers can fall back to no-format.
        return -1;
    }

    // ----------------------------------------------------------------
    // String / comment scanner used across the pretty-printer
    // ----------------------------------------------------------------

    /**
     * If {@code i} sits at the start of a string/quoted/commented literal,
     * returns the index after that literal; otherwise returns {@code i}
     * unchanged. Recognizes:
     * <ul>
     *   <li>{@code 'single-quoted'} (SQL standard, {@code N'...'}, with
     *       {@code ''} as the embedded quote escape);</li>
     *   <li>{@code "double-quoted"} identifiers;</li>
     *   <li>{@code [bracket-quoted]} identifiers (MSSQL);</li>
     *   <li>{@code `backtick-quoted`} identifiers (MySQL);</li>
     *   <li>{@code -- line comments};</li>
     *   <li>{@code /* block comments *}{@code /}.</li>
     * </ul>
     */
    private static int skipLiteralOrComment(String text, int i) {
        int n = text.length();
        char c = text.charAt(i);
        // N'...' is checked before a plain quote so the N prefix and its literal are skipped as
        // one unit; any identifier ending in N directly before a quote is treated the same way.
        if ((c == 'N' || c == 'n') && i + 1 < n && text.charAt(i + 1) == '\'') {
            return skipSingleQuoted(text, i + 1);
        }
        if (c == '\'') {
            return skipSingleQuoted(text, i);
        }
        if (c == '"') {
            return skipPairEscaped(text, i + 1, '"');
        }
        if (c == '[') {
            // An unterminated bracket makes skipUntil return n, so this yields n + 1; callers'
            // while (i < n) loops still stop, but substring on that index would throw.
            return skipUntil(text, i + 1, ']') + 1;
        }
        if (c == '`') {
            return skipPairEscaped(text, i + 1, '`');
        }
        if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
            // The returned index is the newline itself, not past it, so isAlreadyMultiLine still
            // sees the line break that ends a line comment.
            return skipUntil(text, i + 2, '\n');
        }
        if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
            return skipBlockComment(text, i + 2);
        }
        return i;
    }

    /** Skips a single-quoted literal starting at {@code openQuotePos}; returns the position after the closing quote. */
    private static int skipSingleQuoted(String text, int openQuotePos) {
        int n = text.length();
        int i = openQuotePos + 1;
        while (i < n) {
            if (text.charAt(i) == '\'') {
                // A doubled quote is the escape for one embedded quote, so 'it''s' is skipped as a
                // single literal.
                if (i + 1 < n && text.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        // An unterminated literal swallows the rest of the text; returning n stops every scanner
        // cleanly.
        return n;
    }

    /** Skips a literal whose close matches {@code delimiter} with a doubled {@code delimiter} as escape. */
    private static int skipPairEscaped(String text, int from, char delimiter) {
        int n = text.length();
        int i = from;
        while (i < n) {
            if (text.charAt(i) == delimiter) {
                if (i + 1 < n && text.charAt(i + 1) == delimiter) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    /** Skips forward to the first {@code terminator} char at or after {@code from}; returns its index. */
    private static int skipUntil(String text, int from, char terminator) {
        int n = text.length();
        int i = from;
        while (i < n && text.charAt(i) != terminator) {
            i++;
        }
        return i;
    }

    /** Skips a block comment body; returns the position after {@code *}{@code /}. */
    private static int skipBlockComment(String text, int from) {
        int n = text.length();
        int i = from;
        // Stops one short of the end so charAt(i + 1) stays in range; an unterminated comment runs
        // to the end.
        while (i + 1 < n && !(text.charAt(i) == '*' && text.charAt(i + 1) == '/')) {
            i++;
        }
        // Capped at n so an unterminated block comment never yields an index past the text.
        return Math.min(i + 2, n);
    }

    // ----------------------------------------------------------------
    // Paren-aware global replace used by the shapers above.
    // Captured group references ("$1" etc.) in the replacement are
    // expanded from the match. Matches at any other paren depth than
    // the requested one are skipped.
    // ----------------------------------------------------------------

    /**
     * Global replace that only fires at positions whose paren depth equals
     * {@code targetDepth}; matches nested at any other depth are skipped.
     *
     * <p>Returns a new string; never mutates the input. String / comment
     * literals are skipped, so parens and matches inside quoted text are
     * ignored.</p>
     */
    private static String replaceAllAtDepth(String text, Pattern pattern, String replacement, int targetDepth) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        int depth = 0;
        int i = 0;
        int n = text.length();
        while (i < n) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
                i++;
                continue;
            }
            if (c == ')') {
                depth--;
                i++;
                continue;
            }
            if (depth == targetDepth) {
                // Setting the region per position makes lookingAt anchor here, so a match can
                // never start inside a literal, comment or deeper paren level that the scanner
                // already stepped over.
                matcher.region(i, n);
                // Use {@code lookingAt} so the pattern must anchor exactly at
                // the current replay position - patterns intentionally
                // include their delimiting whitespace on either side and
                // could otherwise land on a position one past where we want
                // to apply the replacement.
                if (matcher.lookingAt()) {
                    // Text between the previous match end and this position is copied verbatim;
                    // only the matched span is swapped for the expanded replacement.
                    out.append(text, cursor, i).append(expandReplacementGroups(replacement, matcher));
                    // The match itself may contain parens (none of the shipped patterns do), so
                    // depth is advanced by their net count to stay in step with the text after the
                    // replacement point.
                    depth += netParenDelta(text, i, matcher.end());
                    cursor = matcher.end();
                    i = cursor;
                    continue;
                }
                // Skip the rest of a whitespace run so patterns are only tried
                // at the start of each run.
                if (Character.isWhitespace(c)) {
                    // A failed try at the first whitespace character would fail the same way one
                    // character later for patterns starting with \s+, so the whole run is skipped;
                    // the next try happens at the following non-space character.
                    while (i < n && Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    continue;
                }
                i++;
                continue;
            }
            i++;
        }
        out.append(text, cursor, n);
        return out.toString();
    }

    /**
     * Expands capture-group references ({@code $N} for a single digit) in
     * {@code replacement} using the captures from {@code matcher}.
     */
    private static String expandReplacementGroups(String replacement, Matcher matcher) {
        // Fast path: with no groups or no "$" the replacement is returned untouched.
        if (matcher.groupCount() == 0 || replacement.indexOf('$') < 0) {
            return replacement;
        }
        StringBuilder expanded = new StringBuilder(replacement.length());
        int j = 0;
        int len = replacement.length();
        while (j < len) {
            char c = replacement.charAt(j);
            // Only a single digit is read, so "$12" expands group 1 followed by the literal "2"; a
            // "$" not followed by a digit is copied as-is.
            if (c == '$' && j + 1 < len && Character.isDigit(replacement.charAt(j + 1))) {
                int groupIdx = replacement.charAt(j + 1) - '0';
                // A reference to a group the pattern does not have is left in the output literally
                // rather than throwing, unlike Matcher.appendReplacement.
                if (groupIdx <= matcher.groupCount()) {
                    String grp = matcher.group(groupIdx);
                    // A group that did not take part in the match (for example the optional NO
                    // prefix of SEQ_CACHE) expands to nothing.
                    if (grp != null) {
                        expanded.append(grp);
                    }
                    j += 2;
                    continue;
                }
            }
            expanded.append(c);
            j++;
        }
        return expanded.toString();
    }

    /**
     * Net paren delta across {@code text[from, toExclusive)}, with literal /
     * comment skipping in step with {@link #skipLiteralOrComment(String, int)}.
     */
    private static int netParenDelta(String text, int from, int toExclusive) {
        int delta = 0;
        int i = from;
        while (i < toExclusive) {
            int skip = skipLiteralOrComment(text, i);
            if (skip != i) {
                // Clamped so a literal that runs past toExclusive cannot push the scan beyond the
                // requested range.
                i = Math.min(skip, toExclusive);
                continue;
            }
            char c = text.charAt(i);
            if (c == '(') {
                delta++;
            } else if (c == ')') {
                delta--;
            }
            i++;
        }
        return delta;
    }
}
