/*
 * Builds the DROP statement for a synonym on the same databases as the create generator, returned
 * as a single SQL string. validate rejects a synonym catalog on SQL Server, and a catalog or
 * schema on public synonyms elsewhere. generateSql relies on this when it passes a null catalog
 * for SQL Server. The name is qualified only for private synonyms outside SQL Server. PUBLIC is
 * added for public Oracle and Db2 synonyms, and Db2 uses ALIAS where the others use SYNONYM.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropSynonymGenerator extends AbstractSqlGenerator<DropSynonymStatement> {

    @Override
    public boolean supports(DropSynonymStatement statement, Database database) {
        return (database instanceof OracleDatabase
                || database instanceof AbstractDb2Database
                || database instanceof MSSQLDatabase
                || database instanceof EnterpriseDBDatabase)
                && super.supports(statement, database);
    }

    @Override
    public ValidationErrors validate(DropSynonymStatement dropSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("synonymName", dropSynonymStatement.getSynonymName());
        // checkDisallowedField records an error when a synonym catalog is set and the database is
        // SQL Server, which lets generateSql pass null as the SQL Server catalog.
        validationErrors.checkDisallowedField("synonymCatalogName", dropSynonymStatement.getSynonymCatalogName(), database, MSSQLDatabase.class);

        if ((dropSynonymStatement.isPrivate() == null || !dropSynonymStatement.isPrivate()) && !(database instanceof MSSQLDatabase)) {
            // A catalog or schema name is not valid on non-private synonyms (MSSQL is exempt, it
            // accepts a schema name for any synonym)
            if (dropSynonymStatement.getSynonymCatalogName() != null
                    || dropSynonymStatement.getSynonymSchemaName() != null) {
                validationErrors.addError("Cannot specify schema name for non-private synonyms");
            }
        }

        // objectType is required only for DB2Database; Db2zDatabase and the other databases accept
        // a missing value.
        if (database instanceof DB2Database) {
            validationErrors.checkRequiredField("objectType", dropSynonymStatement.getObjectType());
        }

        return validationErrors;
    }

    @Override
    public Warnings warn(DropSynonymStatement dropSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Warnings warns = super.warn(dropSynonymStatement, database, sqlGeneratorChain);

        // This triggers only when isPrivate is explicitly true on SQL Server; null or false give
        // no warning.
        if (database instanceof MSSQLDatabase && (dropSynonymStatement.isPrivate() != null && dropSynonymStatement.isPrivate())) {
            warns.addWarning("MSSQL does not support public synonyms. Dropping private synonym " + dropSynonymStatement.getSynonymName());
        }

        return warns;
    }

    @Override
    public Sql[] generateSql(DropSynonymStatement dropSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String fullSynonymName;
        // SQL Server always gets schema and name with a null catalog, whatever isPrivate says,
        // because validate forbids a synonym catalog there and allows a schema on any synonym.
        if (database instanceof MSSQLDatabase) {
            fullSynonymName = database.escapeObjectName(null, dropSynonymStatement.getSynonymSchemaName(), dropSynonymStatement.getSynonymName(), Synonym.class);
        } else if (dropSynonymStatement.isPrivate() != null && dropSynonymStatement.isPrivate()) {
            fullSynonymName = SynonymNameEscaping.escape(
                    database,
                    dropSynonymStatement.getSynonymCatalogName(),
                    dropSynonymStatement.getSynonymSchemaName(),
                    dropSynonymStatement.getSynonymName());
        } else {
            fullSynonymName = SynonymNameEscaping.escape(database, null, null, dropSynonymStatement.getSynonymName());
        }

        StringBuilder sql = new StringBuilder("DROP ");

        // PUBLIC is written only for Oracle and the Db2 family when isPrivate is null or false;
        // EnterpriseDB and SQL Server never get it. For example, Oracle with a null isPrivate and
        // name S gives DROP PUBLIC SYNONYM followed by the escaped S.
        if ((database instanceof OracleDatabase || database instanceof AbstractDb2Database)
                && (dropSynonymStatement.isPrivate() == null || !dropSynonymStatement.isPrivate())) {
            sql.append("PUBLIC ");
        }

        // The Db2 family drops an ALIAS, the same kind of object the create generator writes for
        // Db2; all other databases drop a SYNONYM.
        if (database instanceof AbstractDb2Database) {
            sql.append("ALIAS ");
        } else {
            sql.append("SYNONYM ");
        }

        sql.append(fullSynonymName);

        // The single statement is collected in a list and then copied into a one-element array for
        // the return value.
        List<Sql> generatedSql = new ArrayList<>();
        generatedSql.add(new UnparsedSql(sql.toString()));

        Sql[] finalGeneratedSql = new Sql[generatedSql.size()];
        return generatedSql.toArray(finalGeneratedSql);
    }

}
