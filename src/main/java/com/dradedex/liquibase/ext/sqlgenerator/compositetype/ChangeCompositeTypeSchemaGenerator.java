package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;
import liquibase.structure.core.Schema;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits a PostgreSQL ALTER TYPE ... SET SCHEMA statement that moves a composite type from its old schema to the new one.
 */
public class ChangeCompositeTypeSchemaGenerator extends AbstractSqlGenerator<ChangeCompositeTypeSchemaStatement> {

    @Override
    public boolean supports(ChangeCompositeTypeSchemaStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // The old schema name is not required, unlike the type name and the new schema.
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("newSchemaName", statement.getNewSchemaName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
        // The type is named under its old schema, where it still lives when the statement runs.
        // The target is escaped as a Schema name.
        String sql = "ALTER TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getOldSchemaName(), statement.getTypeName(), CompositeType.class)
                + " SET SCHEMA " + database.escapeObjectName(statement.getNewSchemaName(), Schema.class);
        return new Sql[]{new UnparsedSql(sql)};
    }
}
