/*
 * Fails execution of a statement that marks an unterminated block comment: validation always
 * passes, and generating SQL throws an exception enriched with code LB-CHG-0048, the file path and
 * the position.
 */
package com.dradedex.liquibase.ext.change;

import com.dradedex.liquibase.ext.exception.UnterminatedBlockCommentException;

import liquibase.database.Database;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Fails the execution of a sqlFile segment marked as an unterminated block
 * comment opening.
 */
public class UnterminatedBlockCommentGenerator extends AbstractSqlGenerator<UnterminatedBlockCommentStatement> {
    @Override
    public ValidationErrors validate(UnterminatedBlockCommentStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // Returning no errors defers the failure from validation to SQL generation, when the
        // statement is actually run.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(UnterminatedBlockCommentStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // The position is converted to a string because the enrichment takes text arguments.
        throw LiquibaseErrors.enrich(new UnterminatedBlockCommentException(), "LB-CHG-0048",
                statement.getPath(), String.valueOf(statement.getPosition()));
    }
}
