package com.dradedex.liquibase.ext.rawsql.oracle;

import com.dradedex.liquibase.ext.rawsql.AbstractDdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.StatementType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Classifies raw SQL statements as DDL (auto-commit) or DML (transaction-managed)
 * for Oracle.
 *
 * <p>{@code CALL} is listed among the DML keywords, not the DDL keywords.
 */
public class OracleDdlDmlClassifier extends AbstractDdlDmlClassifier {

    // DDL set: schema-altering Oracle statements that auto-commit the
    // current transaction as a side effect.
    private static final Set<String> DDL_KEYWORDS = uppercase(
        "ALTER",
        "ANALYZE",
        "ASSOCIATE",
        "AUDIT",
        "COMMENT",
        "CREATE",
        "DISASSOCIATE",
        "DROP",
        "FLASHBACK",
        "GRANT",
        "NOAUDIT",
        "PURGE",
        "RENAME",
        "REVOKE",
        "TRUNCATE",
        "UNDROP"
    );

    // DML set: statements that run inside (or open) a user transaction.
    private static final Set<String> DML_KEYWORDS = uppercase(
        "INSERT",
        "UPDATE",
        "DELETE",
        "MERGE",
        "SELECT",
        "WITH",
        "EXPLAIN",
        "LOCK",
        "CALL"
    );

    // Transaction control statements. "BEGIN" / "END" are not in this set;
    // BEGIN is listed among the non-classifying statement starts.
    private static final Set<String> TRANSACTION_CONTROL_KEYWORDS = uppercase(
        "COMMIT",
        "ROLLBACK",
        "SAVEPOINT"
    );

    /**
     * Oracle PL/SQL anonymous block introducer.
     */
    private static final Set<String> PLSQL_BLOCK_START_KEYWORDS = uppercase(
        "DECLARE"
    );

    /**
     * Oracle object-type words for PL/SQL DDL statements:
     * {@code CREATE [OR REPLACE] [EDITIONABLE|NONEDITIONABLE]
     * FUNCTION|PROCEDURE|PACKAGE|TRIGGER|TYPE ...}.
     * These are matched by {@link #dialectSpecificClassification(String[])}.
     */
    private static final Set<String> PLSQL_DDL_KEYWORDS = uppercase(
        "FUNCTION",
        "PROCEDURE",
        "PACKAGE",
        "TRIGGER",
        "TYPE"
    );

    /**
     * Object kinds whose {@code CREATE OR REPLACE} form is considered repeatable.
     */
    private static final Set<String> REPEATABLE_KEYWORDS = uppercase(
        "FUNCTION",
        "PROCEDURE",
        "PACKAGE",
        "TRIGGER",
        "TYPE",
        "VIEW"
    );

    /**
     * Tokens that may appear between {@code CREATE} and the object-type
     * keyword in Oracle PL/SQL DDL ({@code OR REPLACE},
     * {@code EDITIONABLE}, {@code NONEDITIONABLE}).
     */
    private static final Set<String> PLSQL_DDL_PREFIX_WORDS = uppercase(
        "OR",
        "REPLACE",
        "EDITIONABLE",
        "NONEDITIONABLE"
    );

    /**
     * Leading words that identify a statement's origin but say nothing about DDL versus DML. BEGIN
     * is here rather than in the PL/SQL block set, because whether it opens a block depends on the
     * next token.
     */
    private static final Set<String> NON_CLASSIFYING_STATEMENT_STARTS = uppercase(
        // PL/SQL block opener and Oracle SQL*Plus / client-tool directives.
        "BEGIN",
        "COLUMN",
        "CONNECT",
        "DEFINE",
        "EXEC",
        "EXECUTE",
        "EXIT",
        "PROMPT",
        "SET",
        "SHOW",
        "SPOOL",
        "START",
        "VARIABLE",
        "WHENEVER"
    );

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
    protected Set<String> plsqlBlockStartKeywords() {
        return PLSQL_BLOCK_START_KEYWORDS;
    }

    @Override
    public String plsqlBlockEndDelimiter() {
        // Oracle SQL*Plus block terminator is a line containing only `/`.
        return "\n/$";
    }

    @Override
    protected boolean beginFollowerIsName(String statement) {
        return followerUsedAsName(statement);
    }

    /**
     * Oracle accepts the {@code q'<delim>...<delim>'} alternative-quoting form.
     */
    @Override
    public boolean supportsAlternativeQuoting() {
        return true;
    }

    /**
     * Oracle PL/SQL DDL: {@code CREATE [OR REPLACE]
     * [EDITIONABLE|NONEDITIONABLE] FUNCTION|PROCEDURE|PACKAGE|TRIGGER|TYPE
     * ...} is classified as {@link StatementType#PLSQL_BLOCK}.
     */
    @Override
    protected StatementType dialectSpecificClassification(String[] tokens) {
        // Only statements starting with CREATE qualify. Tokens are compared as-is, so callers must
        // pass them already uppercased, to match these sets.
        if (tokens.length < 2 || !"CREATE".equals(tokens[0])) {
            return null;
        }
        // Walks past any run of OR, REPLACE, EDITIONABLE or NONEDITIONABLE. The first other token
        // decides: "CREATE OR REPLACE PACKAGE" gives PLSQL_BLOCK, while "CREATE TABLE" gives null
        // and defers to the generic DDL/DML rules.
        for (int i = 1; i < tokens.length; i++) {
            final String token = tokens[i];
            if (PLSQL_DDL_KEYWORDS.contains(token)) {
                return StatementType.PLSQL_BLOCK;
            }
            if (!PLSQL_DDL_PREFIX_WORDS.contains(token)) {
                return null;
            }
        }
        // Tokens ran out while still in the prefix words (e.g. "CREATE OR REPLACE" alone), so
        // nothing is decided here.
        return null;
    }

    @Override
    public boolean isRepeatable(String statement) {
        // Repeatable only when an OR REPLACE precedes a repeatable object kind.
        final String[] tokens = firstTokens(statement, 6);
        // Fewer than four tokens cannot hold CREATE, OR, REPLACE and an object kind. Only six
        // tokens are read, which leaves room for OR REPLACE plus one EDITIONABLE or NONEDITIONABLE
        // word.
        if (tokens.length < 4 || !"CREATE".equals(tokens[0])) {
            return false;
        }
        boolean sawOrReplace = false;
        int i = 1;
        while (i < tokens.length) {
            final String token = tokens[i];
            // VIEW counts here even though it is not PL/SQL DDL. "CREATE VIEW v" is not
            // repeatable, but "CREATE OR REPLACE VIEW v" is.
            if (REPEATABLE_KEYWORDS.contains(token)) {
                return sawOrReplace;
            } else if ("OR".equals(token) && i + 1 < tokens.length && "REPLACE".equals(tokens[i + 1])) {
                sawOrReplace = true;
                i += 2;
                continue;
            } else if (!PLSQL_DDL_PREFIX_WORDS.contains(token)) {
                // Any other word, such as TABLE, ends the scan as not repeatable.
                return false;
            }
            i++;
        }
        return false;
    }

    @Override
    protected Set<String> repeatableObjectKinds() {
        return REPEATABLE_KEYWORDS;
    }

    /**
     * Normalizes every keyword to uppercase and freezes the set, so the constants cannot be
     * changed after class init.
     */
    private static Set<String> uppercase(String... values) {
        final Set<String> set = new HashSet<>();
        for (final String v : values) {
            set.add(v.toUpperCase());
        }
        return Collections.unmodifiableSet(set);
    }
}
