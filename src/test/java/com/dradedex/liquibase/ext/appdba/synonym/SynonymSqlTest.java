package com.dradedex.liquibase.ext.appdba.synonym;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import liquibase.Scope;
import liquibase.change.ChangeFactory;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import org.junit.jupiter.api.Test;

/**
 * Checks the SQL generated for the synonym change and its rollback on Oracle and SQL Server,
 * without a connection.
 */
class SynonymSqlTest {

    /**
     * Every statement is followed by ';', so two statements give "a;b;".
     */
    private static String sql(SqlStatement[] statements, Database database) {
        StringBuilder text = new StringBuilder();
        for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statements, database)) {
            text.append(sql.toSql()).append(';');
        }
        return text.toString();
    }

    /**
     * A null isPrivate leaves the synonym public on Oracle, as the first test shows.
     */
    private static CreateSynonymChange synonym(Boolean isPrivate) {
        CreateSynonymChange change = (CreateSynonymChange) Scope.getCurrentScope().getSingleton(ChangeFactory.class).create("createSynonym");
        change.setSynonymName("emp");
        change.setObjectSchemaName("hr");
        change.setObjectName("employees");
        change.setPrivate(isPrivate);
        return change;
    }

    @Test
    void createSynonymAndItsRollbackOnOracle() {
        Database oracle = new OracleDatabase();
        CreateSynonymChange change = synonym(null);
        change.setReplaceIfExists(true);
        // Replace-if-exists adds OR REPLACE, and no private flag gives PUBLIC.
        assertEquals("CREATE OR REPLACE PUBLIC SYNONYM emp FOR hr.employees;", sql(change.generateStatements(oracle), oracle));
        assertEquals("DROP PUBLIC SYNONYM emp;", sql(change.generateRollbackStatements(oracle), oracle));

        // A public synonym takes no schema of its own.
        change.setSynonymSchemaName("app");
        // Only the first generated statement is validated; it is the one that carries the schema.
        assertTrue(SqlGeneratorFactory.getInstance().validate(change.generateStatements(oracle)[0], oracle)
                .getErrorMessages().contains("Cannot specify schema name for non-private synonyms"));
    }

    @Test
    void createSynonymAndItsRollbackOnSqlServer() {
        Database mssql = new MSSQLDatabase();
        CreateSynonymChange change = synonym(true);
        change.setSynonymCatalogName("sales");
        change.setSynonymSchemaName("dbo");
        // The synonym's catalog switches the database around the create.
        assertTrue(sql(change.generateStatements(mssql), mssql).startsWith("USE [sales]\nCREATE SYNONYM dbo.emp FOR hr.employees\nUSE ["));
        // The catalog is cleared before the rollback is compared with a text that has no USE
        // lines.
        change.setSynonymCatalogName(null);
        assertEquals("DROP SYNONYM dbo.emp;", sql(change.generateRollbackStatements(mssql), mssql));
    }

    @Test
    void oracleObjectTypeDropsThroughTheCompositeTypeDrop() {
        Database oracle = new OracleDatabase();
        // The names are given in upper case and come out unquoted, as given; FORCE is appended
        // after the name.
        assertEquals("DROP TYPE HR.ADDRESS_T FORCE;",
                sql(new SqlStatement[]{new DropCompositeTypeStatement(null, "HR", "ADDRESS_T", true, "FORCE")}, oracle));
    }
}
