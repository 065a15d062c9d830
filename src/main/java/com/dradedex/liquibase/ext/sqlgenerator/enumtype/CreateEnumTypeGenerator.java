/*
 * Builds the PostgreSQL statement that creates an enum type from a create-enum-type statement.
 * Liquibase picks this generator only for a PostgresDatabase, at database priority. Before
 * generation, validate checks that a name and a value list are present. generateSql then returns
 * one unparsed SQL string: the type name is escaped by the database, and each value becomes a
 * quoted literal.
 */
package com.dradedex.liquibase.ext.sqlgenerator.enumtype;

import com.dradedex.liquibase.ext.appdba.type.EnumType;
import com.dradedex.liquibase.ext.statement.enumtype.CreateEnumTypeStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class CreateEnumTypeGenerator extends AbstractSqlGenerator<CreateEnumTypeStatement> {

    @Override
    public boolean supports(CreateEnumTypeStatement statement, Database database) {
        // Any other database returns false, so this generator is never chosen there.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(CreateEnumTypeStatement statement, Database database, SqlGeneratorChain<CreateEnumTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // An error is recorded under the given field label when the name or the value list is
        // missing.
        validationErrors.checkRequiredField("typeName", statement.getName());
        validationErrors.checkRequiredField("enumValues", statement.getEnumValues());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateEnumTypeStatement statement, Database database, SqlGeneratorChain<CreateEnumTypeStatement> sqlGeneratorChain) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TYPE ")
                .append(database.escapeObjectName(statement.getCatalogName(),
                                                  statement.getSchemaName(),
                                                  statement.getName(),
                                                  EnumType.class))
                .append(" AS ENUM (");

        // An explicit iterator lets the loop add the separator only when another value follows.
        // For example, values a and b give "CREATE TYPE <name> AS ENUM ('a', 'b')".
        for (Iterator<String> iterator = statement.getEnumValues().iterator(); iterator.hasNext(); ) {
            String value = iterator.next();
            // Each single quote inside a value is doubled so the literal ends at the right place.
            // For example, it's becomes 'it''s'.
            builder.append("'")
                    .append(value.replace("'", "''"))
                    .append("'");
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return new Sql[]{
                new UnparsedSql(builder.toString())
        };
    }
}
