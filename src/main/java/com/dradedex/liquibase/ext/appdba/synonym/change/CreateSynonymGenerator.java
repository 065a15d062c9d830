/*
 * Builds the CREATE statement for a database synonym on Oracle, EnterpriseDB, the Db2 family and
 * SQL Server. validate checks the statement's required names and how the private flag fits with a
 * qualified synonym name. warn adds SQL Server notes for replacing and for public synonyms.
 * generateSql picks one builder by database type. Each builder chooses a qualified or bare synonym
 * name from the private flag, adds OR REPLACE and PUBLIC where the database uses them (SQL Server
 * gets neither), then appends FOR and the escaped target object. The builders rely on validate
 * having run, for instance on a non-null object type for DB2Database.
 */
package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;

public class CreateSynonymGenerator extends AbstractSqlGenerator<CreateSynonymStatement> {

    @Override
    public boolean supports(CreateSynonymStatement statement, Database database) {
        // The whole Db2 family is accepted here through AbstractDb2Database, but generateSql only
        // has branches for DB2Database and Db2zDatabase, so any other Db2 subtype passes this
        // check and then reaches the exception in generateSql.
        return (database instanceof OracleDatabase
                || database instanceof AbstractDb2Database
                || database instanceof MSSQLDatabase
                || database instanceof EnterpriseDBDatabase)
                && super.supports(statement, database);
    }

    @Override
    public ValidationErrors validate(CreateSynonymStatement createSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("objectName", createSynonymStatement.getObjectName());
        validationErrors.checkRequiredField("synonymName", createSynonymStatement.getSynonymName());
        // Only DB2Database needs objectType, because generateSqlForDB2 writes it into the SQL (for
        // example "table" becomes "FOR TABLE ..."); Db2zDatabase is not matched here and its SQL
        // leaves the type out.
        if (database instanceof DB2Database) {
            validationErrors.checkRequiredField("objectType", createSynonymStatement.getObjectType());
        }

        // A null isPrivate counts as public, as it does in every SQL builder below, so a synonym
        // with no private flag and a catalog or schema is rejected on every database, SQL Server
        // included.
        if ((createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate())
                && (createSynonymStatement.getSynonymCatalogName() != null
                || createSynonymStatement.getSynonymSchemaName() != null)) {
            validationErrors.addError("Cannot specify schema name for non-private synonyms");
        }

        return validationErrors;
    }

    @Override
    public Warnings warn(CreateSynonymStatement createSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        Warnings warn = super.warn(createSynonymStatement, database, sqlGeneratorChain);
        // Only a true replaceIfExists warns; generateSqlForMSSQL never writes OR REPLACE, so on
        // SQL Server the flag changes nothing else.
        if (database instanceof MSSQLDatabase && createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            warn.addWarning("Microsoft SQL Server does not support replacing synonyms. To replace a synonym in SQL Server, precede the createSynonym refactoring with a dropSynonym refactoring in your changeset.");
        }

        // This fires only for an explicit false; a null isPrivate gives no warning, and
        // generateSqlForMSSQL never writes PUBLIC for either value.
        if (database instanceof MSSQLDatabase && createSynonymStatement.isPrivate() != null && !createSynonymStatement.isPrivate()) {
            warn.addWarning("MSSQL does not support public synonyms. Creating " + createSynonymStatement.getSynonymName() +" as private");
        }

        return warn;
    }

    @Override
    public Sql[] generateSql(CreateSynonymStatement createSynonymStatement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        String generatedSql;
        // Oracle and EnterpriseDB share one builder. DB2Database and Db2zDatabase get separate
        // builders because only the first names the object type after FOR.
        if (database instanceof OracleDatabase || database instanceof EnterpriseDBDatabase) {
            generatedSql = generateSqlForOracle(createSynonymStatement, database);
        } else if (database instanceof DB2Database) {
            generatedSql = generateSqlForDB2(createSynonymStatement, database);
        } else if (database instanceof Db2zDatabase) {
            generatedSql = generateSqlForDB2Zos(createSynonymStatement, database);
        } else if (database instanceof MSSQLDatabase) {
            generatedSql = generateSqlForMSSQL(createSynonymStatement, database);
        } else {
            throw new UnexpectedLiquibaseException("Unexpected database type: " + database.getShortName());
        }
        // Every branch yields one string, which is wrapped as a single unparsed statement even
        // when the SQL Server form spans several lines.
        return new Sql[] {
                new UnparsedSql(generatedSql)
        };
    }

    protected String generateSqlForOracle(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;
        // Only a private synonym keeps its catalog and schema. A public one is escaped by its bare
        // name, and validate has already rejected a public synonym that carries a catalog or
        // schema.
        if (createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = SynonymNameEscaping.escape(
                    database,
                    createSynonymStatement.getSynonymCatalogName(),
                    createSynonymStatement.getSynonymSchemaName(),
                    createSynonymStatement.getSynonymName());
        } else {
            fullSynonymName = SynonymNameEscaping.escape(database, null, null, createSynonymStatement.getSynonymName());
        }
        StringBuilder sql = new StringBuilder("CREATE ");
        if (createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }
        // With replaceIfExists true and isPrivate null, the result is CREATE OR REPLACE PUBLIC
        // SYNONYM, the escaped name, FOR, and the object escaped with its catalog and schema.
        if (createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }
        sql.append("SYNONYM ").append(fullSynonymName)
                .append(" FOR ").append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(), createSynonymStatement.getObjectSchemaName(), createSynonymStatement.getObjectName(), DatabaseObject.class));
        return sql.toString();
    }

    protected String generateSqlForMSSQL(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;
        if (createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement.getSynonymSchemaName(), createSynonymStatement.getSynonymName(), Synonym.class);
        } else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }
        StringBuilder sql = new StringBuilder();
        // When a synonym catalog is given, the text switches to it with USE before the CREATE and
        // back to the default catalog afterwards. validate lets a catalog through only for private
        // synonyms. The catalog is put inside brackets as given, without escapeObjectName.
        if (createSynonymStatement.getSynonymCatalogName() != null) {
            sql.append("USE [" + createSynonymStatement.getSynonymCatalogName() + "]\n");
        }

        sql.append("CREATE SYNONYM ");

        // The object is escaped as schema and name first, and the catalog, if set, is escaped on
        // its own and prefixed with a dot. For example, catalog C, schema dbo and object T give
        // escaped C, ".", then escaped dbo.T.
        String escapedObjectName = database.escapeObjectName(null, createSynonymStatement.getObjectSchemaName(), createSynonymStatement.getObjectName(), DatabaseObject.class);
        if (createSynonymStatement.getObjectCatalogName() != null) {
            escapedObjectName = database.escapeObjectName(createSynonymStatement.getObjectCatalogName(), Catalog.class) + "." + escapedObjectName;
        }

        sql.append(fullSynonymName).append(" FOR ").append(escapedObjectName);

        if (createSynonymStatement.getSynonymCatalogName() != null) {
            sql.append("\nUSE [" + database.getDefaultCatalogName() + "]\n");
        }

        return sql.toString();
    }

    protected String generateSqlForDB2(CreateSynonymStatement createSynonymStatement, Database database) {
        String fullSynonymName;
        // This uses the same private/public split as generateSqlForOracle, but calls
        // escapeObjectName directly instead of SynonymNameEscaping.
        if (createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement.getSynonymSchemaName(), createSynonymStatement.getSynonymName(), Synonym.class);
        } else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }
        StringBuilder sql = new StringBuilder("CREATE ");
        if (createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }
        if (createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }
        // Needs a non-null objectType, which validate requires for DB2Database. For example,
        // objectType "table", object S.T and a null isPrivate yield CREATE PUBLIC ALIAS, the name,
        // FOR TABLE, and the escaped S.T.
        sql.append("ALIAS ").append(fullSynonymName).append(" FOR ").append(createSynonymStatement.getObjectType().toUpperCase()).append(" ")
                .append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(), createSynonymStatement.getObjectSchemaName(), createSynonymStatement.getObjectName(), DatabaseObject.class));
        return sql.toString();
    }

    /**
     * Builds the same statement as generateSqlForDB2, but without the object type after FOR, which
     * validate does not require for Db2zDatabase.
     */
    private String generateSqlForDB2Zos(final CreateSynonymStatement createSynonymStatement, final Database database) {
        String fullSynonymName;
        if (createSynonymStatement.isPrivate() != null && createSynonymStatement.isPrivate()) {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymCatalogName(), createSynonymStatement.getSynonymSchemaName(), createSynonymStatement.getSynonymName(), Synonym.class);
        } else {
            fullSynonymName = database.escapeObjectName(createSynonymStatement.getSynonymName(), Synonym.class);
        }
        StringBuilder sql = new StringBuilder("CREATE ");

        if (createSynonymStatement.getReplaceIfExists() != null && createSynonymStatement.getReplaceIfExists()) {
            sql.append("OR REPLACE ");
        }

        if (createSynonymStatement.isPrivate() == null || !createSynonymStatement.isPrivate()) {
            sql.append("PUBLIC ");
        }

        sql.append("ALIAS ").append(fullSynonymName).append(" FOR ")
                .append(database.escapeObjectName(createSynonymStatement.getObjectCatalogName(), createSynonymStatement.getObjectSchemaName(), createSynonymStatement.getObjectName(), DatabaseObject.class));

        return sql.toString();
    }

}
