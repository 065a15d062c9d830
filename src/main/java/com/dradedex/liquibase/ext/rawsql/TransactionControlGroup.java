package com.dradedex.liquibase.ext.rawsql;

import java.util.Locale;

/**
 * The behavior group of a transaction-control clause, derived from its tokens: a clause led by
 * BEGIN is semantic only as {@code BEGIN DISTRIBUTED}, a clause led by COMMIT only when it
 * contains FORCE; every other clause is semantic.
 */
public enum TransactionControlGroup {

    /** The clause can be dropped. */
    REDUNDANT,

    /** The clause must be executed. */
    SEMANTIC;

    /**
     * Classifies one transaction-control clause by its leading word.
     */
    public static TransactionControlGroup of(String clause, boolean nestedComments) {
        // Comments and whitespace before the first word are ignored through the scanner.
        SqlTokenScanner scanner = new SqlTokenScanner(clause, nestedComments);
        SqlTokenScanner.Token head = scanner.next();
        // An empty clause or one led by punctuation or a quote is kept as semantic.
        if (head == null || head.kind() != SqlTokenScanner.Kind.WORD) {
            return SEMANTIC;
        }
        return switch (head.text().toUpperCase(Locale.ROOT)) {
            case "BEGIN" -> distributedOpener(scanner) ? SEMANTIC : REDUNDANT;
            // Rescans from the start, so FORCE anywhere in the clause counts, not only right after
            // COMMIT.
            case "COMMIT" -> forcesInDoubtTransaction(clause, nestedComments) ? SEMANTIC : REDUNDANT;
            default -> SEMANTIC;
        };
    }

    /** Whether the clause starts with {@code SET}. */
    public static boolean isTransactionMode(String clause, boolean nestedComments) {
        SqlTokenScanner.Token head = new SqlTokenScanner(clause, nestedComments).next();
        return head != null && head.isWord("SET");
    }

    /** Whether the word after BEGIN is {@code DISTRIBUTED}. */
    private static boolean distributedOpener(SqlTokenScanner scanner) {
        SqlTokenScanner.Token next = scanner.next();
        // Only the word directly after BEGIN is checked, so "BEGIN TRAN DISTRIBUTED" stays
        // redundant.
        return next != null && next.isWord("DISTRIBUTED");
    }

    /** Whether the clause contains the word {@code FORCE} (a forced in-doubt commit). */
    private static boolean forcesInDoubtTransaction(String clause, boolean nestedComments) {
        SqlTokenScanner scanner = new SqlTokenScanner(clause, nestedComments);
        for (SqlTokenScanner.Token token = scanner.next(); token != null; token = scanner.next()) {
            if (token.isWord("FORCE")) return true;
        }
        return false;
    }
}
