package com.dradedex.liquibase.ext.rawsql.mssql;

import com.dradedex.liquibase.ext.rawsql.AbstractDdlDmlClassifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Classifies SQL Server statements into DDL vs DML by their leading keyword, using T-SQL keyword
 * sets.
 */
public class MssqlDdlDmlClassifier extends AbstractDdlDmlClassifier {

    private static final Set<String> DDL_KEYWORDS = uppercase(
            "ALTER",
            "BACKUP",
            "CREATE",
            "DBCC",
            "DENY",
            "DISABLE",
            "DROP",
            "ENABLE",
            "GRANT",
            "RESTORE",
            "REVOKE",
            "TRUNCATE",
            "USE");

    private static final Set<String> DML_KEYWORDS =
            uppercase("BULK", "DELETE", "INSERT", "MERGE", "SELECT", "UPDATE", "WITH");

    /**
     * These opening words mark statements as transaction control rather than DDL or DML.
     */
    private static final Set<String> TRANSACTION_CONTROL_KEYWORDS =
            uppercase("COMMIT", "ROLLBACK", "SAVE");

    /** Keywords that open a T-SQL procedural block. */
    private static final Set<String> PLSQL_BLOCK_START_KEYWORDS = uppercase("DECLARE");

    /** T-SQL object kinds that can be redefined in place with CREATE OR ALTER. */
    private static final Set<String> REPEATABLE_KEYWORDS =
            uppercase("PROCEDURE", "FUNCTION", "TRIGGER", "VIEW");

    /**
     * T-SQL statement-opening keywords that are neither DDL nor DML and so do not contribute to
     * classification:
     *
     * <ul>
     *   <li>{@code EXEC}/{@code EXECUTE} — procedure/dynamic-SQL invocation.
     *   <li>session/control utilities ({@code SET}, {@code PRINT}, {@code RECONFIGURE},
     *       {@code CHECKPOINT}, {@code KILL}, {@code WAITFOR}, {@code THROW}, {@code RAISERROR}) and
     *       control-flow keywords ({@code IF}, {@code WHILE}, {@code BREAK}, {@code CONTINUE},
     *       {@code GOTO}, {@code RETURN}).
     *   <li>cursor plumbing ({@code OPEN}, {@code FETCH}, {@code CLOSE}, {@code DEALLOCATE}).
     * </ul>
     */
    private static final Set<String> NON_CLASSIFYING_STATEMENT_STARTS = uppercase(
            "BREAK",
            "CHECKPOINT",
            "CLOSE",
            "CONTINUE",
            "DEALLOCATE",
            "EXEC",
            "EXECUTE",
            "FETCH",
            "GOTO",
            "IF",
            "KILL",
            "OPEN",
            "PRINT",
            "RAISERROR",
            "RECONFIGURE",
            "RETURN",
            "SET",
            "THROW",
            "WAITFOR",
            "WHILE");

    @Override
    protected Set<String> nonClassifyingStatementStartKeywords() {
        return NON_CLASSIFYING_STATEMENT_STARTS;
    }

    @Override
    protected Set<String> ddlKeywords() {
        return DDL_KEYWORDS;
    }

    @Override
    protected Set<String> dmlKeywords() {
        return DML_KEYWORDS;
    }

    @Override
    protected Set<String> transactionControlKeywords() {
        return TRANSACTION_CONTROL_KEYWORDS;
    }

    @Override
    public boolean transactionModeSurvivesChangeSet() {
        return true;
    }

    /** SQL Server block comments nest. */
    @Override
    public boolean nestsBlockComments() {
        return true;
    }

    /** The token after {@code BEGIN} is a name when it starts a label. */
    @Override
    protected boolean beginFollowerIsName(String statement) {
        // The follower check uses this dialect's nested-comment rule, so a label hidden behind a
        // nested comment is still found.
        return followerStartsLabel(statement, nestsBlockComments());
    }

    @Override
    protected Set<String> plsqlBlockStartKeywords() {
        return PLSQL_BLOCK_START_KEYWORDS;
    }

    @Override
    public boolean isRepeatable(String statement) {
        // The comparisons are case-sensitive against uppercase literals and sets. Fewer than four
        // tokens, as in "CREATE OR ALTER" alone, is never repeatable.
        String[] tokens = firstTokens(statement, 4, nestsBlockComments());
        return tokens.length >= 4
                && "CREATE".equals(tokens[0])
                && "OR".equals(tokens[1])
                && "ALTER".equals(tokens[2])
                && REPEATABLE_KEYWORDS.contains(tokens[3]);
    }

    @Override
    protected Set<String> repeatableObjectKinds() {
        return REPEATABLE_KEYWORDS;
    }

    /**
     * Object kinds whose {@code CREATE} (or {@code CREATE OR ALTER}) statement must sit alone in its
     * own batch.
     */
    private static final Set<String> OWN_BATCH_KEYWORDS = uppercase(
            "DEFAULT", "FUNCTION", "PROCEDURE", "RULE", "SCHEMA", "TRIGGER", "VIEW");

    @Override
    public boolean requiresOwnBatch(String statement) {
        // A null statement is treated as not needing its own batch rather than failing.
        if (statement == null) {
            return false;
        }
        String[] tokens = firstTokens(statement, 4, nestsBlockComments());
        // Only CREATE statements are checked. ALTER VIEW or DROP PROCEDURE returns false here.
        if (tokens.length < 2 || !"CREATE".equals(tokens[0])) {
            return false;
        }
        // CREATE VIEW v and CREATE SCHEMA s match on the second token. CREATE TABLE t does not.
        if (OWN_BATCH_KEYWORDS.contains(tokens[1])) {
            return true;
        }
        // CREATE OR ALTER FUNCTION f needs all four tokens to match.
        return tokens.length >= 4
                && "OR".equals(tokens[1])
                && "ALTER".equals(tokens[2])
                && OWN_BATCH_KEYWORDS.contains(tokens[3]);
    }

    private static Set<String> uppercase(String... values) {
        Set<String> set = new HashSet<>();
        for (String v : values) {
            set.add(v.toUpperCase());
        }
        // The sets are read-only, so the keyword tables returned by the overrides cannot be
        // changed by callers.
        return Collections.unmodifiableSet(set);
    }
}
