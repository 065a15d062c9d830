package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits a PostgreSQL ALTER TYPE ... OWNER TO statement for a composite type.
 */
public class ChangeCompositeTypeOwnerGenerator extends AbstractSqlGenerator<ChangeCompositeTypeOwnerStatement> {

    @Override
    public boolean supports(ChangeCompositeTypeOwnerStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Catalog and schema are optional, while type name and new owner are both required.
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("newOwner", statement.getNewOwner());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
        // The new owner is escaped as a single name, with no catalog or schema in front.
        String sql = "ALTER TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(), CompositeType.class)
                + " OWNER TO " + database.escapeObjectName(statement.getNewOwner(), CompositeType.class);
        return new Sql[]{new UnparsedSql(sql)};
    }
}
