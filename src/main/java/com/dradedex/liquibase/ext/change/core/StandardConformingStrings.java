package com.dradedex.liquibase.ext.change.core;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;

/**
 * Tracks the PostgreSQL {@code standard_conforming_strings} setting so the
 * splitter knows whether a {@code \} inside a single-quoted literal is data
 * or an escape.
 *
 * <p>The initial value is read from the session's {@code pg_settings} row
 * ({@code setting} and {@code reset_val}), with {@code SHOW} as a fallback.
 * Each emitted statement is then checked for a {@code SET}, {@code RESET} or
 * {@code DISCARD ALL} that changes the value, and the splitter is updated.
 */
final class StandardConformingStrings {
    /**
     * Used for non-Postgres databases; its null splitter makes afterStatement do nothing.
     */
    static final StandardConformingStrings NONE =
            new StandardConformingStrings(null, new Values(true, true));

    /**
     * Both values off: backslashes are read as escapes until the file sets the value.
     */
    private static final Values UNREAD = new Values(false, false);

    private static final String SETTING = "standard_conforming_strings";
    // Longer statements are not decoded as a plain SET/RESET.
    private static final int MAX_SETTING_STATEMENT_LENGTH = 4 * 1024;

    // Reads both the current and the reset value.
    private static final String SELECT_SETTING = "SELECT setting, reset_val"
            + " FROM pg_catalog.pg_settings WHERE name = '" + SETTING + "'";
    private static final String SHOW_SETTING = "SHOW " + SETTING;

    private static final String NAME = "(?:" + SETTING + "|\"" + SETTING + "\")";
    /**
     * Groups 1, 2 and 3 hold a single-quoted, double-quoted or bare value; exactly one is non-null
     * after a match.
     */
    private static final String VALUE = "(?:'([^']*)'|\"([^\"]*)\"|(\\w+))";

    /**
     * Uses matches(), so the whole comment-free statement must be this SET; SET LOCAL and other
     * forms fall through to the conservative check.
     */
    private static final Pattern SET_STATEMENT = Pattern.compile(
            "SET\\s+(?:SESSION\\s+)?" + NAME + "(?:\\s*=\\s*|\\s+TO\\s+)" + VALUE,
            Pattern.CASE_INSENSITIVE);
    /**
     * RESET ALL and DISCARD ALL restore every setting, this one included.
     */
    private static final Pattern RESET_STATEMENT = Pattern.compile(
            "RESET\\s+(?:" + NAME + "|ALL)|DISCARD\\s+ALL", Pattern.CASE_INSENSITIVE);
    // SHOW names the setting without changing it, so it is not taken for a
    // hidden change.
    private static final Pattern SHOW_STATEMENT = Pattern.compile(
            "SHOW\\s+" + NAME, Pattern.CASE_INSENSITIVE);
    // A rollback may discard the statement that set the value.
    private static final Pattern END_OF_TRANSACTION =
            Pattern.compile("(?:ROLLBACK|ABORT)\\b.*",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final StreamingSqlStatementSplitter splitter;
    private final Values session;
    /**
     * Set once any SET or RESET is recognized, so a later rollback makes the value uncertain.
     */
    private boolean switched;

    private StandardConformingStrings(StreamingSqlStatementSplitter splitter, Values session) {
        this.splitter = splitter;
        this.session = session;
    }

    /**
     * The session's {@code standard_conforming_strings}: the current value,
     * and the one {@code RESET} returns it to.
     */
    record Values(boolean current, boolean reset) {
    }

    static StandardConformingStrings follow(StreamingSqlStatementSplitter splitter, Database database) {
        Values session = readSession(database);
        // The splitter is put in the session's current mode before any statement is read.
        splitter.setStandardStringLiterals(session.current());
        return new StandardConformingStrings(splitter, session);
    }

    void afterStatement(String statement) {
        if (splitter == null) {
            return;
        }
        Boolean value = valueSetBy(statement);
        if (value != null) {
            splitter.setStandardStringLiterals(value);
        }
    }

    /**
     * The value a statement sets, or null when it leaves the value unchanged.
     * A statement that may change the value in a way its text does not show
     * counts as turning it off.
     */
    Boolean valueSetBy(String statement) {
        String plain = plainStatement(statement);
        if (plain != null) {
            Boolean value = valueSetByPlainStatement(plain);
            // A recognized SHOW returns null here, so it is not also caught by the text search in
            // mayChangeSetting.
            if (value != null || SHOW_STATEMENT.matcher(plain).matches()) {
                switched |= value != null;
                return value;
            }
            if (switched && END_OF_TRANSACTION.matcher(plain).matches()) {
                // The value may have been undone by the rollback, so it falls back to off, the
                // mode that treats backslashes as escapes.
                return Boolean.FALSE;
            }
        }
        // Turning off on doubt is the cautious choice: unrecognized mentions of the setting never
        // leave escapes unread.
        return mayChangeSetting(statement) ? Boolean.FALSE : null;
    }

    /**
     * The statement with leading comments skipped and the remaining comments
     * replaced by spaces, or null when it is longer than
     * {@link #MAX_SETTING_STATEMENT_LENGTH}.
     */
    private static String plainStatement(String statement) {
        int start = bodyStart(statement);
        if (statement.length() - start > MAX_SETTING_STATEMENT_LENGTH) {
            return null;
        }
        return withoutComments(statement.substring(start)).trim();
    }

    private Boolean valueSetByPlainStatement(String plain) {
        if (RESET_STATEMENT.matcher(plain).matches()) {
            return session.reset();
        }
        Matcher set = SET_STATEMENT.matcher(plain);
        if (!set.matches()) {
            return null;
        }
        // DEFAULT returns to the reset value only when unquoted; a quoted 'default' is parsed and
        // gives null.
        if (set.group(3) != null && "DEFAULT".equalsIgnoreCase(set.group(3))) {
            return session.reset();
        }
        return parseBoolean(set.group(1) != null ? set.group(1)
                : set.group(2) != null ? set.group(2)
                : set.group(3));
    }

    /**
     * Whether the statement names the parameter anywhere, or, when its reset
     * value is off, mentions {@code RESET} or {@code DISCARD}.
     */
    private boolean mayChangeSetting(String statement) {
        if (indexOfIgnoreCase(statement, SETTING, 0) >= 0) {
            return true;
        }
        // When the reset value is on, a hidden RESET can only turn the setting on, so the bare
        // words matter only when it is off.
        return !session.reset()
                && (indexOfIgnoreCase(statement, "RESET", 0) >= 0
                || indexOfIgnoreCase(statement, "DISCARD", 0) >= 0);
    }

    private static int bodyStart(String statement) {
        int len = statement.length();
        int i = 0;
        while (i < len) {
            int next = afterComment(statement, i);
            if (next > i) {
                i = next;
            } else if (Character.isWhitespace(statement.charAt(i))) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * The statement with each comment replaced by a space so that no token it
     * separated fuses. Quoted literals are copied whole, since a value that
     * happens to read like a comment must not be read as one.
     */
    private static String withoutComments(String body) {
        StringBuilder out = new StringBuilder(body.length());
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            int next = afterComment(body, i);
            if (next > i) {
                out.append(' ');
                i = next;
            } else if (c == '\'' || c == '"') {
                // An unclosed quote runs to the end of the text, so nothing after it is read as a
                // comment.
                int close = body.indexOf(c, i + 1);
                int end = close < 0 ? body.length() : close + 1;
                out.append(body, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The position just past the comment starting at {@code i}, or {@code i}
     * when there is none.
     */
    private static int afterComment(String text, int i) {
        if (text.startsWith("--", i)) {
            int end = i + 2;
            // A line comment ends before the line break; the break itself stays in the text.
            while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
                end++;
            }
            return end;
        }
        if (text.startsWith("/*", i)) {
            // true is passed along to the shared scanner for nested block comments, matching the
            // Postgres splitter setting.
            return SqlScanSupport.skipBlockComment(text, i + 2, text.length(), true);
        }
        return i;
    }

    private static int indexOfIgnoreCase(String haystack, String needle, int from) {
        // Naive scan; when needle is longer than haystack the loop never runs and the result is
        // -1.
        for (int i = from; i <= haystack.length() - needle.length(); i++) {
            if (haystack.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    private static Values readSession(Database database) {
        DatabaseConnection connection = database.getConnection();
        if (connection instanceof JdbcConnection jdbc && jdbc.getUnderlyingConnection() != null) {
            return querySession(jdbc.getUnderlyingConnection());
        }
        // Connections that are not JDBC, or have no underlying connection, assume both values on.
        return new Values(true, true);
    }

    private static Values querySession(Connection connection) {
        Values values = underSavepoint(connection, StandardConformingStrings::selectSetting);
        if (values != null) {
            return values;
        }
        Boolean current = underSavepoint(connection, StandardConformingStrings::showSetting);
        if (current != null) {
            // SHOW does not give the reset value, so reset is taken as off, the cautious choice.
            return new Values(current, false);
        }
        Scope.getCurrentScope().getLog(StandardConformingStrings.class).fine(
                "Could not read standard_conforming_strings; reading backslashes in literals as escapes until the file sets it.");
        return UNREAD;
    }

    /**
     * Runs one probe, inside a savepoint when a transaction is open, and rolls
     * back to it on failure. No {@code SQLException} escapes: a failed probe
     * returns null.
     */
    private static <T> T underSavepoint(Connection connection, SessionQuery<T> query) {
        Savepoint savepoint = null;
        try {
            // In a transaction a failed query would abort it, so the probe runs under a savepoint;
            // with autocommit there is nothing to protect.
            savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
            T answer = query.run(connection);
            if (savepoint != null) {
                connection.releaseSavepoint(savepoint);
            }
            return answer;
        } catch (SQLException e) {
            rollBackTo(connection, savepoint);
            Scope.getCurrentScope().getLog(StandardConformingStrings.class).fine(
                    "Could not read standard_conforming_strings. Reason: " + e.getMessage(), e);
            return null;
        }
    }

    private static Values selectSetting(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(SELECT_SETTING)) {
            if (!result.next()) {
                // No row for the setting lets the SHOW fallback run.
                return null;
            }
            return new Values(isOn(result.getString(1)), isOn(result.getString(2)));
        }
    }

    private static Boolean showSetting(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery(SHOW_SETTING)) {
            String value = result.next() ? result.getString(1) : null;
            return value == null ? null : parseBoolean(value);
        }
    }

    private static boolean isOn(String value) {
        // Anything that does not parse as true counts as off.
        return value != null && Boolean.TRUE.equals(parseBoolean(value));
    }

    private static void rollBackTo(Connection connection, Savepoint savepoint) {
        if (savepoint == null) {
            return;
        }
        try {
            connection.rollback(savepoint);
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(StandardConformingStrings.class).fine(
                    "Could not roll back to the savepoint before reading standard_conforming_strings. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Parses on/off, 1/0 and prefixes of true/false/yes/no; returns null for
     * anything else.
     */
    static Boolean parseBoolean(String value) {
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) {
            return null;
        }
        // Prefixes mean "t", "y" and "tr" count as true; "o" is left out because it fits both on
        // and off, and only "of" or "off" give false.
        if (v.equals("on") || v.equals("1") || "true".startsWith(v) || "yes".startsWith(v)) {
            return Boolean.TRUE;
        }
        if (v.equals("off") || v.equals("of") || v.equals("0")
                || "false".startsWith(v) || "no".startsWith(v)) {
            return Boolean.FALSE;
        }
        return null;
    }

    @FunctionalInterface
    private interface SessionQuery<T> {
        T run(Connection connection) throws SQLException;
    }
}
