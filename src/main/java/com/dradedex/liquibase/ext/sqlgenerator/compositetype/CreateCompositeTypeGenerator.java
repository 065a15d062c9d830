package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;

import java.util.StringJoiner;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits a PostgreSQL CREATE TYPE ... AS (...) statement with one entry per attribute, in list order.
 */
public class CreateCompositeTypeGenerator extends AbstractSqlGenerator<CreateCompositeTypeStatement> {

    @Override
    public boolean supports(CreateCompositeTypeStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        // The attribute list is required. generateSql iterates it with no null check, so it relies
        // on this validation.
        validationErrors.checkRequiredField("typeAttributes", statement.getTypeAttributes());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        // An empty attribute list gives "AS ()", which PostgreSQL accepts as a type with no attributes.
        StringJoiner attributes = new StringJoiner(", ", " AS (", ")");
        // Attributes keep their list order. Each gets its type as given and an optional collation,
        // but no drop behaviour.
        for (AddDataTypeAttribute attribute : statement.getTypeAttributes()) {
            attributes.add(database.escapeObjectName(attribute.getName(), DataTypeAttribute.class) + " " + attribute.getType()
                    + CompositeTypeSql.collate(attribute.getCollation()));
        }
        // For example, attributes a int and b text with collation C give CREATE TYPE <type> AS (a
        // int, b text COLLATE "C"), with the names escaped.
        String sql = "CREATE TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class)
                + attributes;
        return new Sql[]{new UnparsedSql(sql)};
    }
}
