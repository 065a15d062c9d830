package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import liquibase.database.core.OracleDatabase;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits DROP TYPE for a composite type: on PostgreSQL with optional IF EXISTS and drop behaviour, and on Oracle for the object types its executor drops.
 */
public class DropCompositeTypeGenerator extends AbstractSqlGenerator<DropCompositeTypeStatement> {

    @Override
    public boolean supports(DropCompositeTypeStatement statement, Database database) {
        // Both PostgreSQL and Oracle are supported. The IF EXISTS clause below is limited to
        // PostgreSQL.
        return database instanceof PostgresDatabase || database instanceof OracleDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Only the name is required. Catalog, schema, ifExists and onDelete may all be null.
        validationErrors.checkRequiredField("typeName", statement.getName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
        // A null ifExists flag counts as false; Oracle has no IF EXISTS, so the clause is PostgreSQL only. The
        // onDelete text (CASCADE, RESTRICT, or FORCE on Oracle) is appended verbatim.
        boolean ifExists = Boolean.TRUE.equals(statement.getIfExists()) && database instanceof PostgresDatabase;
        // For example, with ifExists true and CASCADE on PostgreSQL this gives DROP TYPE IF EXISTS
        // <type> CASCADE. On Oracle with FORCE it gives DROP TYPE <type> FORCE.
        String sql = "DROP TYPE "
                + (ifExists ? "IF EXISTS " : "")
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class)
                + (statement.getOnDelete() != null ? " " + statement.getOnDelete() : "");
        return new Sql[]{new UnparsedSql(sql)};
    }
}
