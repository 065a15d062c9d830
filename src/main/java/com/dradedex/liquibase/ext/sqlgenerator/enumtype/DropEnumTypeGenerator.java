/*
 * Builds the PostgreSQL statement that drops an enum type. It can add IF EXISTS, and it can append
 * a trailing clause taken from the statement's onDelete value. Like the create generator, it is
 * chosen only for a PostgresDatabase at database priority. validate requires only the type name,
 * so the ifExists and onDelete settings may both be absent.
 */
package com.dradedex.liquibase.ext.sqlgenerator.enumtype;

import com.dradedex.liquibase.ext.appdba.type.EnumType;
import com.dradedex.liquibase.ext.statement.enumtype.DropEnumTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropEnumTypeGenerator extends AbstractSqlGenerator<DropEnumTypeStatement> {

    @Override
    public boolean supports(DropEnumTypeStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(DropEnumTypeStatement statement, Database database, SqlGeneratorChain<DropEnumTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropEnumTypeStatement statement, Database database, SqlGeneratorChain<DropEnumTypeStatement> sqlGeneratorChain) {
        StringBuilder builder = new StringBuilder();
        // A null ifExists counts as false, which avoids unboxing a null Boolean.
        boolean ifExists = (statement.getIfExists() != null) && statement.getIfExists();
        // When onDelete is set, it is appended after a space exactly as given. When it is null,
        // nothing is added.
        boolean hasOnDelete = statement.getOnDelete() != null;
        // For example, ifExists true and onDelete "CASCADE" give "DROP TYPE IF EXISTS <escaped
        // name> CASCADE". With both absent, the result is just "DROP TYPE <escaped name>".
        builder
                .append("DROP TYPE ")
                .append(ifExists ? "IF EXISTS " : "")
                .append(database.escapeObjectName(statement.getCatalogName(),
                                                  statement.getSchemaName(),
                                                  statement.getName(),
                                                  EnumType.class))
                .append(hasOnDelete ? " " + statement.getOnDelete() : "");
        return new Sql[]{
                new UnparsedSql(builder.toString())
        };
    }
}
