/*
 * Turns a rename-view-column statement into a PostgreSQL ALTER VIEW ... RENAME COLUMN ... TO ...
 * command. The generator applies only to a PostgresDatabase, at database priority. validate
 * requires the view name and both column names before generateSql builds the single SQL string.
 */
package com.dradedex.liquibase.ext.sqlgenerator.view;

import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.View;

/**
 * Silences the java:S1874 check, which flags use of deprecated APIs, for the whole class.
 */
@SuppressWarnings("java:S1874")
public class RenameViewColumnGenerator extends AbstractSqlGenerator<RenameViewColumnStatement> {

    @Override
    public boolean supports(RenameViewColumnStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameViewColumnStatement statement, Database database, SqlGeneratorChain<RenameViewColumnStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();

        validationErrors.checkRequiredField("viewName", statement.getViewName());
        validationErrors.checkRequiredField("oldColumnName", statement.getOldColumnName());
        validationErrors.checkRequiredField("newColumnName", statement.getNewColumnName());

        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameViewColumnStatement statement, Database database, SqlGeneratorChain<RenameViewColumnStatement> sqlGeneratorChain) {
        // The view name is escaped together with its catalog and schema. Each column name is
        // escaped alone as a Column, with no qualifier.
        String sql = "ALTER VIEW "
                + database.escapeViewName(statement.getCatalogName(), statement.getSchemaName(), statement.getViewName())
                + " RENAME COLUMN " + database.escapeObjectName(statement.getOldColumnName(), Column.class)
                + " TO " + database.escapeObjectName(statement.getNewColumnName(), Column.class);
        // The UnparsedSql carries a View holding only the view's name, marking it as the object
        // this SQL affects.
        return new Sql[]{new UnparsedSql(sql, new View().setName(statement.getViewName()))};
    }
}
