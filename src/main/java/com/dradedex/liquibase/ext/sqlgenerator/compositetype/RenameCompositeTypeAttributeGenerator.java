package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits a PostgreSQL ALTER TYPE ... RENAME ATTRIBUTE statement.
 */
public class RenameCompositeTypeAttributeGenerator extends AbstractSqlGenerator<RenameCompositeTypeAttributeStatement> {

    @Override
    public boolean supports(RenameCompositeTypeAttributeStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Type name and both attribute names are required, while catalog, schema and onUpdate are
        // optional.
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("oldAttributeName", statement.getOldAttributeName());
        validationErrors.checkRequiredField("newAttributeName", statement.getNewAttributeName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
        // onUpdate (CASCADE or RESTRICT) is appended verbatim after a single space.
        String sql = "ALTER TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(), CompositeType.class)
                + " RENAME ATTRIBUTE " + database.escapeObjectName(statement.getOldAttributeName(), DataTypeAttribute.class)
                + " TO " + database.escapeObjectName(statement.getNewAttributeName(), DataTypeAttribute.class)
                + (statement.getOnUpdate() != null ? " " + statement.getOnUpdate() : "");
        // For example, renaming a to b with CASCADE gives ALTER TYPE <type> RENAME ATTRIBUTE a TO
        // b CASCADE, with the names escaped.
        return new Sql[]{new UnparsedSql(sql)};
    }
}
