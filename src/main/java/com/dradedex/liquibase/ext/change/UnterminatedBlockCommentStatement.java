package com.dradedex.liquibase.ext.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Marks the statement of a sqlFile that opens a block comment and never closes it: the file's path and the
 * statement's 1-based position. Its generator fails when the statement is run.
 */
@Getter
@AllArgsConstructor
public class UnterminatedBlockCommentStatement extends AbstractSqlStatement {
    private final String path;
    /**
     * The position is 1-based: the first statement of the file is 1.
     */
    private final int position;
}
