package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits a PostgreSQL ALTER TYPE ... RENAME TO statement for a composite type.
 */
public class RenameCompositeTypeGenerator extends AbstractSqlGenerator<RenameCompositeTypeStatement> {

    @Override
    public boolean supports(RenameCompositeTypeStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Both names are required, and catalog and schema are optional.
        validationErrors.checkRequiredField("oldTypeName", statement.getOldTypeName());
        validationErrors.checkRequiredField("newTypeName", statement.getNewTypeName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
        // The new name is escaped alone, with no schema, so the type keeps its schema and only its
        // name changes.
        String sql = "ALTER TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getOldTypeName(), CompositeType.class)
                + " RENAME TO " + database.escapeObjectName(statement.getNewTypeName(), CompositeType.class);
        return new Sql[]{new UnparsedSql(sql)};
    }
}
