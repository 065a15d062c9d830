package com.dradedex.liquibase.ext.rawsql;

import java.util.Set;

/**
 * Statement behaviors a SQL dialect declares: classification, repeatable-object detection,
 * and the lexical rules a host needs to find statement boundaries.
 */
public interface DdlDmlClassifier {

    /** Classifies {@code sql} as DDL, DML, transaction control, PL/SQL block, or unrecognized. */
    StatementType classify(String sql);

    /** Whether the statement can be re-run in place. Defaults to {@code false}. */
    default boolean isRepeatable(String sql) {
        // Only AbstractDdlDmlClassifier.repeatableObjectId checks this before finding an id.
        return false;
    }

    /** The stable object identity of a repeatable statement, or {@code null} when none.
     *  Defaults to {@code null}. */
    default String repeatableObjectId(String sql) {
        return null;
    }

    /** The delimiter that ends a PL/SQL block. Defaults to {@code ";"}. */
    default String plsqlBlockEndDelimiter() {
        // Hosts use this to find where a block ends, as no plain semicolon split can.
        return ";";
    }

    /** Whether a transaction-mode setting survives past the end of a changeset. Defaults to {@code false}. */
    default boolean transactionModeSurvivesChangeSet() {
        return false;
    }

    /** Whether the dialect accepts alternative string quoting such as Oracle's {@code q'(...)'}.
     *  Defaults to {@code false}. */
    default boolean supportsAlternativeQuoting() {
        return false;
    }

    /** Whether the dialect nests block comments. Defaults to {@code false}. */
    default boolean nestsBlockComments() {
        return false;
    }

    /** The keywords that can start a statement in this dialect. */
    Set<String> statementStartKeywords();

    /** Whether this statement must run in a batch of its own. Defaults to {@code false}. */
    default boolean requiresOwnBatch(String sql) {
        return false;
    }
}
