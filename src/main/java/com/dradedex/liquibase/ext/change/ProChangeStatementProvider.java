/*
 * Rewrites the SQL statements that Liquibase generates for SQL changes before they run. For
 * sqlFile changes it first replaces segments flagged as erased unterminated block comments with
 * statements that fail when executed. It then drops comment-only raw statements, logging each one
 * and warning when a dropped comment looks like it may hide SQL. In display mode with comments
 * kept, it instead re-emits those statements with a newline terminator. Other AbstractSQLChange
 * instances carrying a "SECURE_736_SCRUBBED_SQL" value generate from that value by briefly
 * swapping it into the change. Every other change falls through to its own generateStatements.
 */
package com.dradedex.liquibase.ext.change;

import com.dradedex.liquibase.ext.change.core.ProSQLFileChange;
import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;
import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;
import com.dradedex.liquibase.ext.util.SqlLeadingComments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.ChangeStatementProvider;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseList;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.util.StringUtil;

/**
 * Prevents a comment-only statement from reaching the JDBC driver.
 */
public class ProChangeStatementProvider implements ChangeStatementProvider {
    // End delimiter for statements that only carry comments.
    private static final String NEWLINE_TERMINATOR = "\n";

    @Override
    public SqlStatement[] generateStatements(Database database, Change change) {
        // Marking runs before filtering, so a marked segment is no longer exactly a
        // RawSqlStatement and cannot be dropped as comment-only.
        if (change instanceof SQLFileChange sqlFile) {
            SqlStatement[] statements =
                    withUnterminatedCommentMarkers(database, sqlFile, sqlFile.generateStatements(database));
            return withoutCommentOnlyStatements(database, sqlFile, statements);
        }
        if (change instanceof AbstractSQLChange sqlChange) {
            // Outside display mode the scrubbed SQL is executed; in display mode only an
            // unstripped comment tail is appended to the scrubbed statements.
            String secureScrubbed = sqlChange.get("SECURE_736_SCRUBBED_SQL", String.class);
            if (secureScrubbed != null) {
                if (!isDisplayMode(database)) {
                    return generateStatementsFromScrubbed(database, sqlChange, secureScrubbed);
                }
                // In display mode with stripComments true, control reaches the final fallback and
                // the change generates from its own, unscrubbed SQL.
                if (!Boolean.TRUE.equals(sqlChange.isStripComments())) {
                    return generateStatementsWithCommentTail(database, sqlChange, secureScrubbed);
                }
            }
        }
        return change.generateStatements(database);
    }

    private static SqlStatement[] generateStatementsWithCommentTail(Database database,
            AbstractSQLChange sqlChange, String secureScrubbed) {

        // A null tail means there is no trailing comment to show, so the change's original SQL is
        // used unchanged.
        String tail = commentTail(sqlChange.getSql(), secureScrubbed);
        if (tail == null) {
            return sqlChange.generateStatements(database);
        }

        SqlStatement[] scrubbedStatements =
                generateStatementsFromScrubbed(database, sqlChange, secureScrubbed);
        // The array grows by one slot for the tail; for example, two scrubbed statements give a
        // length of 3 with the tail at index 2.
        SqlStatement[] statements = Arrays.copyOf(scrubbedStatements, scrubbedStatements.length + 1);
        statements[scrubbedStatements.length] = newlineTerminatedStatement(tail);
        return statements;
    }

    private static SqlStatement newlineTerminatedStatement(String sql) {
        RawParameterizedSqlStatement statement = new RawParameterizedSqlStatement(sql);
        statement.setEndDelimiter(NEWLINE_TERMINATOR);
        return statement;
    }

    /**
     * The tail is whatever follows the scrubbed prefix, trimmed. For example, with sql "CREATE
     * TABLE t (id int);\n-- note" and scrubbed "CREATE TABLE t (id int);" the result is "-- note".
     * The result is null when sql does not begin with the scrubbed text, or when the tail is empty
     * or does not open with a comment marker.
     */
    private static String commentTail(String sql, String secureScrubbed) {
        if (sql == null || !sql.startsWith(secureScrubbed)) {
            return null;
        }
        String tail = sql.substring(secureScrubbed.length()).trim();
        if (tail.isEmpty() || !startsWithCommentMarker(tail)) {
            return null;
        }
        return tail;
    }

    private static boolean startsWithCommentMarker(String sql) {
        return sql.startsWith("--") || sql.startsWith("/*");
    }

    private static SqlStatement[] generateStatementsFromScrubbed(Database database,
            AbstractSQLChange sqlChange, String secureScrubbed) {

        // The change object itself is mutated. The finally block restores the original SQL even if
        // generation throws, so later callers of getSql see the unscrubbed text.
        String sql = sqlChange.getSql();
        try {
            sqlChange.setSql(secureScrubbed);
            return sqlChange.generateStatements(database);
        } finally {
            sqlChange.setSql(sql);
        }
    }

    /**
     * Removes comment-only entries before Liquibase records and executes them.
     * Display mode keeps them only with stripComments=false.
     */
    private static SqlStatement[] withoutCommentOnlyStatements(Database database, SQLFileChange change,
            SqlStatement[] statements) {
        // A null array is passed straight through.
        if (statements == null || hasSqlVisitors(change, database)) {
            // Statements handled by a matching SqlVisitor are left unfiltered.
            return statements;
        }
        // Without any comment-only entry the original array is returned as is, with no copy.
        int firstCommentOnly = firstCommentOnly(statements, database);
        if (firstCommentOnly < 0) {
            return statements;
        }

        boolean displayMode = isDisplayMode(database);
        boolean commentsShown = displayMode && !Boolean.TRUE.equals(change.isStripComments());
        // Entries before the first comment-only index are already known to be runnable, so they
        // are copied in one step.
        List<SqlStatement> runnable = new ArrayList<>(Arrays.asList(statements).subList(0, firstCommentOnly));
        for (int i = firstCommentOnly; i < statements.length; i++) {
            RawSqlStatement comment = commentOnly(statements[i], database);
            if (comment == null) {
                runnable.add(statements[i]);
            } else if (commentsShown) {
                runnable.add(newlineTerminatedStatement(comment.getSql()));
            } else {
                // i + 1 makes the reported statement number 1-based.
                reportSkipped(change, i + 1, comment.getSql());
            }
        }
        return runnable.toArray(new SqlStatement[0]);
    }

    /**
     * Replaces statements whose comment close was erased with a runtime-failing statement.
     */
    private static SqlStatement[] withUnterminatedCommentMarkers(Database database, SQLFileChange change,
            SqlStatement[] statements) {
        // Marking is skipped for plain SQLFileChange, for a null array, when nothing was erased,
        // when a matching SqlVisitor applies, and in display mode.
        if (!(change instanceof ProSQLFileChange proChange) || statements == null
                || !proChange.hasErasedUnterminatedComments() || hasSqlVisitors(change, database)
                || isDisplayMode(database)) {
            return statements;
        }
        // The clone keeps the caller's array unmodified; only the copy receives the replacements.
        SqlStatement[] markedStatements = statements.clone();
        for (int i = 0; i < markedStatements.length; i++) {
            if (proChange.isErasedUnterminatedComment(markedStatements[i])) {
                markedStatements[i] = new UnterminatedBlockCommentStatement(change.getPath(), i + 1);
            }
        }
        return markedStatements;
    }

    private static boolean hasSqlVisitors(SQLFileChange change, Database database) {
        ChangeSet changeSet = change.getChangeSet();
        // A change with no change set counts as having no visitors.
        return changeSet != null && changeSet.getSqlVisitors().stream()
                .anyMatch(visitor -> DatabaseList.definitionMatches(visitor.getApplicableDbms(), database, true));
    }

    private static int firstCommentOnly(SqlStatement[] statements, Database database) {
        for (int i = 0; i < statements.length; i++) {
            if (commentOnly(statements[i], database) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the statement if it is exactly a deployable comment-only entry.
     */
    private static RawSqlStatement commentOnly(SqlStatement statement, Database database) {
        // Exact class: subclasses of RawSqlStatement execute untouched.
        if (statement instanceof RawSqlStatement raw && raw.getClass() == RawSqlStatement.class
                && !StringUtil.isWhitespace(raw.getSql()) && isCommentOnly(raw.getSql(), database)) {
            // Whitespace-only SQL was excluded above, so an empty statement is never reported as
            // comment-only.
            return raw;
        }
        return null;
    }

    /**
     * Decides comment-only per database: MSSQL and Postgres use nested block
     * comments, Oracle and MySQL flat ones, and the others must pass both.
     */
    static boolean isCommentOnly(String statement, Database database) {
        // MySQL executable comments are treated as executable content.
        boolean executableComments = database instanceof MySQLDatabase;
        // Example: on Postgres only the nested classification is consulted, and the flat one is
        // never computed.
        if (database instanceof MSSQLDatabase || database instanceof PostgresDatabase) {
            return isCommentOnly(statement, executableComments, true);
        }
        boolean flatCommentOnly = isCommentOnly(statement, executableComments, false);
        if (database instanceof OracleDatabase || database instanceof MySQLDatabase) {
            return flatCommentOnly;
        }
        // For any other database both readings must agree on COMMENT_ONLY, so ambiguous nesting
        // keeps the statement.
        return flatCommentOnly && isCommentOnly(statement, executableComments, true);
    }

    private static boolean isCommentOnly(String statement, boolean executableComments, boolean nestedComments) {
        return SqlLeadingComments.classify(statement, executableComments, nestedComments)
                == SqlLeadingComments.LeadingContent.COMMENT_ONLY;
    }

    private static void reportSkipped(SQLFileChange change, int statementNumber, String sql) {
        // The hide-SQL check decides between a user-visible warning and a plain info log entry.
        if (mayHideSql(sql)) {
            String message =
                    String.format(Locale.ROOT, "Skipped a comment-only statement (statement %d) in <sqlFile path=\"%s\">"
                            + " that looks like it contains SQL. If a block comment is missing its"
                            + " closing */, the SQL inside it did not run.",
                    statementNumber, change.getPath());
            // The warning goes both to the UI and to the log. The early return keeps the info
            // message from also being written.
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(ProChangeStatementProvider.class).warning(message);
            return;
        }
        Scope.getCurrentScope().getLog(ProChangeStatementProvider.class)
                .info("Skipped comment-only statement in <sqlFile path=\"" + change.getPath()
                        + "\">; comments are not deployable statements.");
    }

    /**
     * Whether some comment in the span could hide a statement: a `;` or a
     * `/*` inside a `--` comment, or a `;`, a `/*` or a line holding a lone
     * `/` inside a block comment.
     */
    static boolean mayHideSql(String span) {
        int length = span.length();
        int index = 0;
        while (index < length) {
            if (span.startsWith("--", index)) {
                int lineEnd = lineEnd(span, index + 2);
                if (lineCommentMayHideSql(span.substring(index + 2, lineEnd))) {
                    return true;
                }
                index = lineEnd;
            } else if (span.startsWith("/*", index)) {
                int end = SqlScanSupport.blockCommentEnd(span, index + 2, length, false);
                boolean terminated = end != -1;
                if (blockBodyMayHideSql(span.substring(index + 2, terminated ? end - 2 : length))) {
                    return true;
                }
                index = terminated ? end : length;
            } else {
                index++;
            }
        }
        return false;
    }

    private static int lineEnd(String span, int from) {
        int end = span.indexOf('\n', from);
        // Without a newline the comment runs to the end of the span.
        return end < 0 ? span.length() : end;
    }

    private static boolean lineCommentMayHideSql(String body) {
        return body.indexOf(';') >= 0 || body.contains("/*");
    }

    private static boolean blockBodyMayHideSql(String body) {
        return body.indexOf(';') >= 0
                || body.contains("/*")
                || body.lines().anyMatch(line -> "/".equals(line.strip()));
    }

    /**
     * Whether the database only records SQL instead of executing it.
     */
    private static boolean isDisplayMode(Database database) {
        return ExecutionBoundaries.onlyRecordsSql(database);
    }

    @Override
    public int getPriority() {
        return 6;
    }
}
