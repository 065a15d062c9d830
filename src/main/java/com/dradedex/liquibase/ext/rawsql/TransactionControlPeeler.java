package com.dradedex.liquibase.ext.rawsql;

import java.util.Locale;
import java.util.Set;

/**
 * Recognizes a transaction-control statement at the front of raw SQL — {@code BEGIN [DISTRIBUTED]
 * {TRAN | TRANS | TRANSACTION} [name] [WITH MARK 'description']}, {@code COMMIT ...}, {@code
 * ROLLBACK [TRANSACTION] [name | TO [SAVEPOINT] name]}, {@code SAVE TRANSACTION name}, {@code
 * SAVEPOINT name} and {@code SET TRANSACTION ...} — and reports where it ends.
 */
public final class TransactionControlPeeler {

    /** Returned when {@code sql} does not open with a recognized transaction-control statement. */
    public static final int NOT_PEELABLE = -1;

    private TransactionControlPeeler() {}

    /**
     * Returns the index just past a leading transaction-control statement and any trailing {@code ;},
     * or {@link #NOT_PEELABLE} if {@code sql} does not open with a recognized transaction-control
     * statement.
     *
     * <p>{@code statementStartKeywords} are the dialect's unquoted statement-opening words (e.g.
     * {@code CREATE}); a trailing transaction name that is one of them is taken as the next statement
     * rather than as a name.
     */
    public static int peel(String sql, Set<String> statementStartKeywords, boolean nestedComments) {
        // A null or empty input has no opening statement to recognize.
        if (sql == null || sql.isEmpty()) {
            return NOT_PEELABLE;
        }

        SqlTokenScanner scanner = new SqlTokenScanner(sql, nestedComments);

        SqlTokenScanner.Token opener = scanner.next();
        // A leading comment, string or punctuation token is never peeled; only a bare word can
        // open a transaction-control statement.
        if (opener == null || opener.kind() != SqlTokenScanner.Kind.WORD) {
            return NOT_PEELABLE;
        }

        // With no keyword set, any plain word on the same line after a name slot is accepted as
        // the name.
        Set<String> starts = statementStartKeywords == null ? Set.of() : statementStartKeywords;
        // Keywords are matched case-insensitively with the root locale, so "commit" and "Commit"
        // peel alike whatever the default locale.
        return switch (opener.text().toUpperCase(Locale.ROOT)) {
            case "BEGIN" -> peelBegin(scanner, starts);
            case "COMMIT" -> peelCommit(scanner, starts);
            case "ROLLBACK" -> peelRollback(scanner, starts);
            case "SAVE" -> peelSave(scanner, starts);
            case "SAVEPOINT" -> peelSavepoint(scanner, starts);
            case "SET" -> peelSetTransaction(scanner, starts);
            default -> NOT_PEELABLE;
        };
    }

    // BEGIN [DISTRIBUTED] {TRAN | TRANS | TRANSACTION} [name] [WITH MARK ['description']]
    private static int peelBegin(SqlTokenScanner scanner, Set<String> starts) {
        // A bare BEGIN with no TRAN/TRANS/TRANSACTION is left alone, so a block opener such as
        // BEGIN ... END is never peeled.
        consumeOptionalWord(scanner, "DISTRIBUTED");
        if (!consumeOptionalWord(scanner, "TRAN", "TRANS", "TRANSACTION")) {
            return NOT_PEELABLE;
        }
        consumeOptionalName(scanner, starts);
        consumeOptionalWithMark(scanner);
        return finish(scanner);
    }

    // COMMIT [WORK] | COMMIT {TRAN | TRANSACTION} [name], then optional COMMENT 'text', WRITE ...,
    // FORCE 'text'[, n] and WITH (DELAYED_DURABILITY = {ON | OFF})
    private static int peelCommit(SqlTokenScanner scanner, Set<String> starts) {
        if (consumeOptionalWord(scanner, "TRAN", "TRANSACTION")) {
            consumeOptionalName(scanner, starts);
        } else {
            consumeOptionalWord(scanner, "WORK");
        }
        consumeOptionalKeywordThenString(scanner, "COMMENT");
        consumeOptionalWriteClause(scanner);
        consumeOptionalForceClause(scanner);
        consumeOptionalDelayedDurability(scanner);
        return finish(scanner);
    }

    // ROLLBACK [WORK] | ROLLBACK {TRAN | TRANSACTION} [name]
    // ROLLBACK [WORK] | ROLLBACK {TRAN | TRANSACTION}   TO [SAVEPOINT] name
    private static int peelRollback(SqlTokenScanner scanner, Set<String> starts) {
        // Only the TRAN/TRANSACTION form may take a bare name. For "ROLLBACK foo" the result stops
        // after ROLLBACK and leaves foo to the caller.
        boolean named = consumeOptionalWord(scanner, "TRAN", "TRANSACTION");
        if (!named) {
            consumeOptionalWord(scanner, "WORK");
        }
        if (consumeOptionalWord(scanner, "TO")) {
            consumeOptionalWord(scanner, "SAVEPOINT");
            // After TO a name is mandatory; "ROLLBACK TO;" is not peelable.
            if (!consumeOptionalName(scanner, starts)) {
                return NOT_PEELABLE;
            }
        } else if (named) {
            consumeOptionalName(scanner, starts);
        }
        consumeOptionalForceClause(scanner);
        return finish(scanner);
    }

    // SAVE {TRAN | TRANSACTION} name
    private static int peelSave(SqlTokenScanner scanner, Set<String> starts) {
        if (!consumeOptionalWord(scanner, "TRAN", "TRANSACTION")) {
            return NOT_PEELABLE;
        }
        // SAVE TRAN with no usable name fails the whole statement, not just the name.
        return consumeOptionalName(scanner, starts) ? finish(scanner) : NOT_PEELABLE;
    }

    // SAVEPOINT name
    private static int peelSavepoint(SqlTokenScanner scanner, Set<String> starts) {
        return consumeOptionalName(scanner, starts) ? finish(scanner) : NOT_PEELABLE;
    }

    // SET TRANSACTION ISOLATION LEVEL {SNAPSHOT | SERIALIZABLE | REPEATABLE READ | READ COMMITTED | READ UNCOMMITTED}
    // SET TRANSACTION {READ ONLY | READ WRITE | READ COMMITTED | READ UNCOMMITTED}
    // SET TRANSACTION USE ROLLBACK SEGMENT segment_name
    // SET TRANSACTION NAME 'name'
    private static int peelSetTransaction(SqlTokenScanner scanner, Set<String> starts) {
        if (!consumeOptionalWord(scanner, "TRANSACTION")) {
            return NOT_PEELABLE;
        }
        // The NAME-only form takes exactly one string literal and no mode.
        if (consumeOptionalWord(scanner, "NAME")) {
            return consumeOptionalToken(scanner, SqlTokenScanner.Kind.STRING) ? finish(scanner) : NOT_PEELABLE;
        }
        // At least one mode clause is required; a trailing NAME 'x' after the mode is optional.
        return consumeTransactionMode(scanner, starts) ? finishSetTransaction(scanner) : NOT_PEELABLE;
    }

    private static boolean consumeTransactionMode(SqlTokenScanner scanner, Set<String> starts) {
        if (consumeOptionalWord(scanner, "ISOLATION")) {
            return consumeOptionalWord(scanner, "LEVEL") && consumeIsolationLevel(scanner);
        }
        if (consumeOptionalWord(scanner, "READ")) {
            return consumeOptionalWord(scanner, "ONLY", "WRITE", "COMMITTED", "UNCOMMITTED");
        }
        if (consumeOptionalWord(scanner, "USE")) {
            return consumeOptionalWord(scanner, "ROLLBACK")
                    && consumeOptionalWord(scanner, "SEGMENT")
                    && consumeOptionalName(scanner, starts);
        }
        return false;
    }

    private static int finishSetTransaction(SqlTokenScanner scanner) {
        consumeOptionalKeywordThenString(scanner, "NAME");
        return finish(scanner);
    }

    private static boolean consumeIsolationLevel(SqlTokenScanner scanner) {
        if (consumeOptionalWord(scanner, "SNAPSHOT", "SERIALIZABLE")) {
            return true;
        }
        if (consumeOptionalWord(scanner, "REPEATABLE")) {
            return consumeOptionalWord(scanner, "READ");
        }
        if (consumeOptionalWord(scanner, "READ")) {
            return consumeOptionalWord(scanner, "COMMITTED", "UNCOMMITTED");
        }
        return false;
    }

    private static void consumeOptionalWriteClause(SqlTokenScanner scanner) {
        if (!consumeOptionalWord(scanner, "WRITE")) {
            return;
        }
        consumeOptionalWord(scanner, "WAIT", "NOWAIT");
        consumeOptionalWord(scanner, "IMMEDIATE", "BATCH");
    }

    /**
     * FORCE is only consumed together with its string. The ", n" suffix is optional.
     */
    private static void consumeOptionalForceClause(SqlTokenScanner scanner) {
        if (!consumeOptionalKeywordThenString(scanner, "FORCE")) {
            return;
        }

        // If a comma is not followed by a number, rewind so the comma stays unconsumed.
        int mark = scanner.position();
        SqlTokenScanner.Token comma = scanner.next();
        if (comma != null
                && comma.isPunctuation(',')
                && consumeOptionalToken(scanner, SqlTokenScanner.Kind.NUMBER)) {
            return;
        }
        scanner.reset(mark);
    }

    private static void consumeOptionalWithMark(SqlTokenScanner scanner) {
        int mark = scanner.position();
        SqlTokenScanner.Token with = scanner.next();
        if (with != null && with.isWord("WITH") && consumeOptionalWord(scanner, "MARK")) {
            consumeOptionalToken(scanner, SqlTokenScanner.Kind.STRING);
            return;
        }
        scanner.reset(mark);
    }

    private static void consumeOptionalDelayedDurability(SqlTokenScanner scanner) {
        int mark = scanner.position();
        SqlTokenScanner.Token with = scanner.next();
        // Any partial match rewinds to before WITH. That keeps a following WITH (for example a CTE
        // on the next statement) out of the peeled span.
        if (with == null || !with.isWord("WITH") || !consumePunctuation(scanner, '(')) {
            scanner.reset(mark);
            return;
        }
        if (!consumeOptionalWord(scanner, "DELAYED_DURABILITY")
                || !consumePunctuation(scanner, '=')
                || !consumeOptionalWord(scanner, "ON", "OFF")
                || !consumePunctuation(scanner, ')')) {
            scanner.reset(mark);
        }
    }

    /**
     * Variables and delimited identifiers are always names. A plain word is a name only on the
     * same line and when it is not a statement-opening keyword. For "COMMIT TRAN\nx" the x is not
     * consumed.
     */
    private static boolean consumeOptionalName(SqlTokenScanner scanner, Set<String> starts) {
        int mark = scanner.position();
        SqlTokenScanner.Token token = scanner.next();
        if (token == null) {
            scanner.reset(mark);
            return false;
        }
        if (token.kind() == SqlTokenScanner.Kind.VARIABLE
                || token.kind() == SqlTokenScanner.Kind.DELIMITED_IDENTIFIER) {
            return true;
        }
        if (token.kind() == SqlTokenScanner.Kind.WORD
                && !token.precededByNewline()
                && !starts.contains(token.text().toUpperCase(Locale.ROOT))) {
            return true;
        }
        scanner.reset(mark);
        return false;
    }

    private static boolean consumeOptionalKeywordThenString(SqlTokenScanner scanner, String keyword) {
        int mark = scanner.position();
        SqlTokenScanner.Token token = scanner.next();
        if (token != null && token.isWord(keyword) && consumeOptionalToken(scanner, SqlTokenScanner.Kind.STRING)) {
            return true;
        }
        scanner.reset(mark);
        return false;
    }

    /**
     * Every consumeOptional* helper rewinds on mismatch, so a false result leaves the scanner
     * position unchanged. Callers rely on this to try alternatives in order.
     */
    private static boolean consumeOptionalWord(SqlTokenScanner scanner, String... words) {
        int mark = scanner.position();
        SqlTokenScanner.Token token = scanner.next();
        if (token != null && token.isAnyWord(words)) {
            return true;
        }
        scanner.reset(mark);
        return false;
    }

    private static boolean consumeOptionalToken(SqlTokenScanner scanner, SqlTokenScanner.Kind kind) {
        int mark = scanner.position();
        SqlTokenScanner.Token token = scanner.next();
        if (token != null && token.kind() == kind) {
            return true;
        }
        scanner.reset(mark);
        return false;
    }

    private static boolean consumePunctuation(SqlTokenScanner scanner, char c) {
        int mark = scanner.position();
        SqlTokenScanner.Token token = scanner.next();
        if (token != null && token.isPunctuation(c)) {
            return true;
        }
        scanner.reset(mark);
        return false;
    }

    /**
     * The semicolon is optional; the returned index is past it when present, otherwise just after
     * the last consumed token.
     */
    private static int finish(SqlTokenScanner scanner) {
        consumePunctuation(scanner, ';');
        return scanner.position();
    }
}
