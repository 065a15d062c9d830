package com.dradedex.liquibase.ext.rawsql;

/**
 * One split SQL statement with the source lines it came from.
 *
 * @param startLine line where this statement begins in the source
 * @param endLine line where this statement ends in the source
 * @param batchIndex batch index of the statement
 * @param rawText original text of the statement, or null
 */
public record SourceStatement(String sql, int startLine, int endLine, int batchIndex, String rawText) {

    /**
     * Defaults to batch 0 and no raw text.
     */
    public SourceStatement(String sql, int startLine, int endLine) {
        this(sql, startLine, endLine, 0, null);
    }

    /**
     * Raw text is dropped because it would no longer match the new SQL.
     */
    public SourceStatement withSql(String newSql) {
        return new SourceStatement(newSql, startLine, endLine, batchIndex, null);
    }
}
