/*
 * Adds column prefix lengths to MySQL CREATE INDEX SQL. When a ProCreateIndexStatement carries a
 * non-empty column-to-length map, the parent generator renders the ordinary SQL first.
 * injectPrefixLengths then rewrites only the first resulting statement, and the rest pass through
 * unchanged. Without prefixes, the parent's output is used directly. Both priority and supports
 * depend on the Pro license check.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGenerator;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.core.Index;

public class ProMysqlCreateIndexGenerator extends CreateIndexGenerator {

    @Override
    public int getPriority() {
        // Without a valid Pro license the priority drops to -1; otherwise it sits one above the
        // parent, so this generator is chosen ahead of the stock one for the statements it
        // supports.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return super.getPriority() + 1;
    }

    @Override
    public boolean supports(CreateIndexStatement statement, Database database) {
        return database instanceof MySQLDatabase
                && statement instanceof ProCreateIndexStatement
                && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public Sql[] generateSql(CreateIndexStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ProCreateIndexStatement proStatement = (ProCreateIndexStatement) statement;
        Map<String, Integer> prefixes = proStatement.getColumnPrefixes();

        if (prefixes == null || prefixes.isEmpty()) {
            return super.generateSql(statement, database, sqlGeneratorChain);
        }

        // Generate base SQL using parent generator
        Sql[] baseSql = super.generateSql(statement, database, sqlGeneratorChain);
        if (baseSql.length == 0) {
            return baseSql;
        }

        // Inject prefix lengths into column names within the SQL
        String modifiedSql = injectPrefixLengths(baseSql[0].toSql(), statement, prefixes, database);

        Sql[] result = new Sql[baseSql.length];
        // Only the first statement is replaced, rebuilt as UnparsedSql tagged with an Index
        // carrying the statement's index name; any later statements are copied over as they are.
        result[0] = new UnparsedSql(modifiedSql, new Index().setName(proStatement.getIndexName()));
        if (baseSql.length > 1) {
            System.arraycopy(baseSql, 1, result, 1, baseSql.length - 1);
        }
        return result;
    }

    /**
     * Inserts prefix length specifications into the column names within the
     * CREATE INDEX SQL's column list, replacing the first standalone occurrence
     * of each escaped column name.
     */
    private String injectPrefixLengths(String sql, CreateIndexStatement statement,
                                       Map<String, Integer> prefixes, Database database) {
        // Find the column list section (between the first '(' and last ')')
        int openParen = sql.indexOf('(');
        // Everything between the first '(' and the last ')' is treated as the column list; without
        // such a pair the SQL is returned unchanged.
        if (openParen < 0) {
            return sql;
        }
        int closeParen = sql.lastIndexOf(')');
        if (closeParen <= openParen) {
            return sql;
        }

        String before = sql.substring(0, openParen + 1);
        String columnList = sql.substring(openParen + 1, closeParen);
        String after = sql.substring(closeParen);

        for (Map.Entry<String, Integer> entry : prefixes.entrySet()) {
            String colName = entry.getKey();
            Integer length = entry.getValue();
            if (colName == null || length == null) {
                continue;
            }
            String escapedCol = database.escapeColumnName(
                    statement.getTableCatalogName(),
                    statement.getTableSchemaName(),
                    statement.getTableName(),
                    colName);
            String quotedCol = Pattern.quote(escapedCol);
            String quotedReplacement = Matcher.quoteReplacement(escapedCol);
            // Both the pattern and the replacement are quoted, so characters such as $ or \ in an
            // escaped name stay literal. The lookarounds stop a match inside a longer identifier
            // and skip a name already followed by '('. For example, with column list first_name,
            // name and prefix {name: 10}, only the second becomes name(10), because '_' is a word
            // character. Only the first hit per column is replaced, and entries with a null name
            // or length are skipped.
            columnList = columnList.replaceFirst(
                    "(?<!\\w)" + quotedCol + "(?![\\w(])",
                    quotedReplacement + "(" + length + ")");
        }

        return before + columnList + after;
    }
}
