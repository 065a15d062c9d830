package com.dradedex.liquibase.ext.storedlogic;

import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * DROP FUNCTION / PACKAGE / PACKAGE BODY / TRIGGER owner.name, as the executor runs it to drop invalid
 * Oracle objects.
 */
public class DropStoredLogicGenerator extends AbstractSqlGenerator<DropStoredLogicStatement> {

    @Override
    public ValidationErrors validate(DropStoredLogicStatement statement, Database database, SqlGeneratorChain<DropStoredLogicStatement> chain) {
        ValidationErrors errors = new ValidationErrors();
        // Only the name is required, and catalog and schema may be null.
        errors.checkRequiredField("name", statement.getName());
        return errors;
    }

    @Override
    public Sql[] generateSql(DropStoredLogicStatement statement, Database database, SqlGeneratorChain<DropStoredLogicStatement> chain) {
        // The subclass's keyword is written as given. For example, PACKAGE BODY gives DROP PACKAGE
        // BODY <schema.name>, escaped for the subclass's object type.
        return new Sql[]{new UnparsedSql("DROP " + statement.getObjectKeyword() + " "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), statement.getObjectType()))};
    }
}
