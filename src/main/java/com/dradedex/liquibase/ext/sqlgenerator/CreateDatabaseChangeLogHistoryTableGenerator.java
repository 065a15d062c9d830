/*
 * Produces the CREATE TABLE SQL for the change log history table by describing it as a standard
 * Liquibase CreateTableStatement and letting the registered generator for that statement render it
 * for the target database. generateSql picks the character, date-time and CLOB type names through
 * the three protected helpers and resolves them with DataTypeFactory. It then adds the 22 columns
 * in the same order as the DatabaseChangeLogHistoryColumns constants. The table name comes from
 * DatabaseChangelogHistoryConfiguration, while catalog, schema and tablespace are the ones
 * Liquibase uses for its own tables.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;

import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.MSSQLDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.core.CreateTableStatement;

public class CreateDatabaseChangeLogHistoryTableGenerator
    extends AbstractSqlGenerator<CreateDatabaseChangeLogHistoryTableStatement> {
    /**
     * Length used for most text columns; ARGUMENTS alone takes the 2500 length below.
     */
    public static final int varchar255Size = 255;
    public static final int varchar2500size = 2500;

    @Override
    public ValidationErrors validate(
        CreateDatabaseChangeLogHistoryTableStatement createTableStatement,
        Database database,
        SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain
    ) {
        // No checks are made, so every statement passes validation on every database.
        return new ValidationErrors();
    }

    @Override
    public Sql[] generateSql(
        CreateDatabaseChangeLogHistoryTableStatement statement,
        Database database,
        SqlGeneratorChain<CreateDatabaseChangeLogHistoryTableStatement> sqlGeneratorChain
    ) {
        // Type names are computed once and reused. On MSSQL with Unicode string parameters the
        // shared text type is built from the description "nvarchar(255)", otherwise from
        // "varchar(255)".
        String charTypeName = getCharTypeName(database);
        String dateTimeTypeString = getDateTimeTypeString(database);

        LiquibaseDataType varchar255ColumnType = DataTypeFactory.getInstance().fromDescription(
            charTypeName + "(" + varchar255Size + ")",
            database
        );
        LiquibaseDataType varchar2500ColumnType = DataTypeFactory.getInstance().fromDescription(
            charTypeName + "(" + varchar2500size + ")",
            database
        );

        // Widths outside the shared types: MD5SUM is 35, DEPLOYMENT_ID 10 and LIQUIBASEVERSION 20
        // characters. EXECUTEDSQL and EXTENSIONS take the CLOB type, and START and END take the
        // date-time type.
        CreateTableStatement createTableStatement = new CreateTableStatement(
            database.getLiquibaseCatalogName(),
            database.getLiquibaseSchemaName(),
            DatabaseChangelogHistoryConfiguration.getTableName(database)
        )
            .setTablespace(database.getLiquibaseTablespaceName())
            .addColumn(DatabaseChangeLogHistoryColumns.ID.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.AUTHOR.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.FILENAME.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.COMMAND.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.INTERNAL_COMMAND.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.ARGUMENTS.getColumnName(), varchar2500ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.OUTCOME.getColumnName(), varchar255ColumnType)
            .addColumn(
                DatabaseChangeLogHistoryColumns.START.getColumnName(),
                DataTypeFactory.getInstance().fromDescription(dateTimeTypeString, database)
            )
            .addColumn(
                DatabaseChangeLogHistoryColumns.END.getColumnName(),
                DataTypeFactory.getInstance().fromDescription(dateTimeTypeString, database)
            )
            .addColumn(DatabaseChangeLogHistoryColumns.TAG.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.CONTEXTS.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.LABELS.getColumnName(), varchar255ColumnType)
            .addColumn(
                DatabaseChangeLogHistoryColumns.MD5SUM.getColumnName(),
                DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + 35 + ")", database)
            )
            .addColumn(DatabaseChangeLogHistoryColumns.DESCRIPTION.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.COMMENTS.getColumnName(), varchar255ColumnType)
            .addColumn(
                DatabaseChangeLogHistoryColumns.DEPLOYMENT_ID.getColumnName(),
                DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + 10 + ")", database)
            )
            .addColumn(DatabaseChangeLogHistoryColumns.EXECUTEDSQL.getColumnName(), getClobDataType(database))
            .addColumn(
                DatabaseChangeLogHistoryColumns.LIQUIBASEVERSION.getColumnName(),
                DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + 20 + ")", database)
            )
            .addColumn(DatabaseChangeLogHistoryColumns.HOSTNAME.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.SYSTEMUSER.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.INTERFACE.getColumnName(), varchar255ColumnType)
            .addColumn(DatabaseChangeLogHistoryColumns.EXTENSIONS.getColumnName(), getClobDataType(database));

        // Quoting is set to LEGACY only while the SQL is generated and is restored when the try
        // block closes, even if generation throws. The factory picks the generator for the plain
        // CreateTableStatement, so the output follows the target database's own create-table
        // syntax.
        try (
            final TempObjectQuotingStrategy tempObjectQuotingStrategy = database.temporarilySetObjectQuotingStrategy(
                ObjectQuotingStrategy.LEGACY
            )
        ) {
            return SqlGeneratorFactory.getInstance().generateSql(createTableStatement, database);
        }
    }

    /**
     * The nvarchar variant is chosen only for MSSQL connections that send string parameters as
     * Unicode; every other database, and MSSQL without that setting, gets varchar.
     */
    protected String getCharTypeName(Database database) {
        if (
            database instanceof MSSQLDatabase &&
            ((MSSQLDatabase) database).sendsStringParametersAsUnicode()
        ) {
            return "nvarchar";
        } else {
            return "varchar";
        }
    }

    /**
     * On MSSQL, START and END become datetime2 with three fractional digits, which is millisecond
     * precision; elsewhere the generic datetime description is left to DataTypeFactory to map for
     * each database.
     */
    protected String getDateTimeTypeString(Database database) {
        if (database instanceof MSSQLDatabase) {
            return "datetime2(3)";
        } else {
            return "datetime";
        }
    }

    /**
     * The short name is matched ignoring case; the type returned here backs the EXECUTEDSQL and
     * EXTENSIONS columns.
     */
    protected LiquibaseDataType getClobDataType(Database database) {
        // Redshift has no CLOB type; use its largest VARCHAR instead
        if ("redshift".equalsIgnoreCase(database.getShortName())) {
            return DataTypeFactory.getInstance().fromDescription("VARCHAR(65535)", database);
        }

        return DataTypeFactory.getInstance().fromDescription("CLOB", database);
    }
}
