/*
 * Builds a single SELECT over the changelog history table, returning every
 * DatabaseChangeLogHistoryColumns column in enum order. The statement supplies optional filters, a
 * row limit and a verbose flag. Filters become an AND of per-column conditions, a limit adds
 * newest-first ordering and a dialect-specific row cap, and verbose set to false truncates verbose
 * columns. Object quoting is switched to LEGACY for the whole build and restored when the
 * try-with-resources block closes.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.util.StringUtil;

public class SelectFromDatabaseChangeLogHistoryGenerator extends
        AbstractSqlGenerator<SelectFromDatabaseChangeLogHistoryStatement> {

    /**
     * Maximum length of verbose columns when verbose output is explicitly disabled.
     * Longer text is truncated in SQL.
     */
    public static final int MAX_NON_VERBOSE_COLUMN_LENGTH = 500;

    /** Maximum length of each chunk when splitting long Oracle string literals. */
    private static final int ORACLE_LITERAL_CHUNK_LENGTH = 1000;

    @Override
    public ValidationErrors validate(SelectFromDatabaseChangeLogHistoryStatement statement,
        Database database, SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
        // No checks are made; every statement is accepted.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(SelectFromDatabaseChangeLogHistoryStatement statement, Database database,
        SqlGeneratorChain<SelectFromDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {

        try (TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");

            // SQL Server caps rows with TOP right after SELECT, which is why appendLimitClause
            // adds nothing for it.
            if (((database instanceof MSSQLDatabase)) && (statement.getLimit() != null)) {
                sql.append("TOP ").append(statement.getLimit()).append(" ");
            }

            // Join the columns, truncating verbose columns when the verbose flag is explicitly false.
            sql.append(StringUtil.join(DatabaseChangeLogHistoryColumns.values(), ", ", obj -> {
                Boolean verbose = statement.getVerbose();
                String escapedColumnName = database.escapeColumnName(null, null, null, obj.toString());
                if (Boolean.FALSE.equals(verbose) && ((DatabaseChangeLogHistoryColumns) obj).isVerboseColumn()) {
                    // One character more than the limit is read, so with 500 the expression is
                    // SUBSTRING(col, 1, 501), or SUBSTR on Oracle, and a value longer than 500
                    // still comes back longer than 500.
                    int verboseColumnLength = MAX_NON_VERBOSE_COLUMN_LENGTH + 1;
                    return getSubstringFunction(database) + "(" + escapedColumnName + ", 1, " + verboseColumnLength + ") AS " + escapedColumnName;
                }
                return escapedColumnName;
            }));

            sql.append(" FROM ");
            sql.append(database.escapeTableName(database.getLiquibaseCatalogName(),
                database.getLiquibaseSchemaName(), DatabaseChangelogHistoryConfiguration.getTableName(database)));

            appendWhereClause(sql, statement, database);
            appendOrderByClause(sql, statement, database);
            appendLimitClause(sql, statement, database);

            return new Sql[] { new UnparsedSql(sql.toString()) };
        }
    }

    private void appendWhereClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        Map<String, List<String>> filters = statement.getFilters();
        if (filters == null || filters.isEmpty()) {
            return;
        }

        sql.append(" WHERE ");
        StringJoiner andJoiner = new StringJoiner(" AND ");

        for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
            String columnName = entry.getKey();
            List<String> values = entry.getValue();
            String escapedColumn = database.escapeColumnName(null, null, null, columnName);

            // Column names not found in the enum give null and are compared like ordinary text.
            DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(columnName);
            boolean isDateColumn = column != null && column.isDate();

            if (column != null && column.isClob() && database instanceof OracleDatabase) {
                // Oracle CLOB columns are compared with DBMS_LOB.COMPARE instead of IN.
                andJoiner.add(oracleClobCondition(escapedColumn, values));
                continue;
            }

            // Date columns compare raw literals; every other column is compared case-insensitively
            // by wrapping both sides in UPPER. For example, values [a, b'c] give UPPER(col) IN
            // (UPPER('a'), UPPER('b''c')). Conditions for different columns are joined with AND.
            StringJoiner valueJoiner = new StringJoiner(", ");
            for (String val : values) {
                if (isDateColumn) {
                    valueJoiner.add("'" + escapeSqlValue(val) + "'");
                } else {
                    valueJoiner.add("UPPER('" + escapeSqlValue(val) + "')");
                }
            }

            // Normal columns
            if (isDateColumn) {
                andJoiner.add(escapedColumn + " IN (" + valueJoiner + ")");
            } else {
                andJoiner.add("UPPER(" + escapedColumn + ") IN (" + valueJoiner + ")");
            }
        }

        sql.append(andJoiner);
    }

    private static String oracleClobCondition(String escapedColumn, List<String> values) {
        // Each value yields its own comparison, and the results are ORed inside parentheses,
        // giving the same any-of meaning as IN.
        StringJoiner orJoiner = new StringJoiner(" OR ", "(", ")");
        for (String value : values) {
            // Large literals are chunked via TO_CLOB (see oracleUpperClobLiteral).
            orJoiner.add("DBMS_LOB.COMPARE(UPPER(" + escapedColumn + "), "
                + oracleUpperClobLiteral(value) + ") = 0");
        }
        return orJoiner.toString();
    }

    private static String oracleUpperClobLiteral(String value) {
        // Null or short values become one literal; null becomes the empty literal through
        // escapeSqlValue.
        if (value == null || value.length() <= ORACLE_LITERAL_CHUNK_LENGTH) {
            return "UPPER('" + escapeSqlValue(value) + "')";
        }

        // Longer values are split into chunks of at most 1000 characters, each wrapped in TO_CLOB
        // and joined with ||, so 2500 characters give pieces of 1000, 1000 and 500. Because each
        // chunk is escaped separately, a doubled quote is never split across two literals.
        StringJoiner pieces = new StringJoiner(" || ", "UPPER(", ")");
        int start = 0;
        while (start < value.length()) {
            int end = Math.min(start + ORACLE_LITERAL_CHUNK_LENGTH, value.length());
            // A chunk that would end on a high surrogate is shortened by one, so the surrogate
            // pair stays together at the start of the next chunk.
            if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
                end--;
            }
            pieces.add("TO_CLOB('" + escapeSqlValue(value.substring(start, end)) + "')");
            start = end;
        }
        return pieces.toString();
    }

    private void appendOrderByClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        // Ordering by START descending makes the limit keep the most recent rows; it is emitted
        // only with a limit, and before the row cap, as the clause order requires.
        if (statement.getLimit() != null) {
            String startColumn = database.escapeColumnName(null, null, null,
                DatabaseChangeLogHistoryColumns.START.getColumnName());
            sql.append(" ORDER BY ").append(startColumn).append(" DESC");
        }
    }

    private void appendLimitClause(StringBuilder sql, SelectFromDatabaseChangeLogHistoryStatement statement, Database database) {
        if (statement.getLimit() != null) {
            if (!(database instanceof MSSQLDatabase)) {
                // Oracle and DB2 get FETCH FIRST n ROWS ONLY and other databases get LIMIT n; SQL
                // Server is skipped because TOP was already written.
                if ((database instanceof OracleDatabase) || (database instanceof AbstractDb2Database)) {
                    sql.append(" FETCH FIRST ").append(statement.getLimit()).append(" ROWS ONLY");
                } else {
                    sql.append(" LIMIT ").append(statement.getLimit());
                }
            }
        }
    }

    /**
     * Escapes a value for inclusion in a SQL string literal by doubling single quotes.
     */
    static String escapeSqlValue(String value) {
        // Null becomes an empty string, so a null value ends up as the literal ''.
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }

    private String getSubstringFunction(Database database) {
        // Oracle names the function SUBSTR and other databases use SUBSTRING; both are called with
        // a 1-based start.
        if (database instanceof OracleDatabase) {
            return "SUBSTR";
        }

        return "SUBSTRING";
    }
}
