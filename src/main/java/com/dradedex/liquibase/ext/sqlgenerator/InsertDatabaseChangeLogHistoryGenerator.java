/*
 * Turns one history statement into SQL that records a changeset outcome in the history table,
 * first adding a create-table statement when the table is missing. generateSql checks the table
 * once per statement, using the statement's didCreateTable flag as the memory of that check. It
 * then asks the scope's history service factory for the database's service, builds an entry and
 * maps each entry field onto an insert column. On Redshift, when the table already exists, the
 * check also widens two text columns right away through the JDBC executor, outside the returned
 * SQL.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import static com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns.*;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.statement.CreateDatabaseChangeLogHistoryTableStatement;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.DatabaseUtils;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;

import org.apache.commons.lang3.StringUtils;

public class InsertDatabaseChangeLogHistoryGenerator
    extends AbstractSqlGenerator<InsertDatabaseChangeLogHistoryStatement> {

  /**
   * Redshift columns whose current length is below this value are widened to it by
   * migrateColumnIfNeeded.
   */
  private static final int REDSHIFT_MAX_VARCHAR_SIZE = 65535;

  @Override
  public ValidationErrors validate(
      InsertDatabaseChangeLogHistoryStatement insertDatabaseChangeLogHistoryStatement,
      Database database,
      SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {
    // No checks are made, so every statement passes validation.
    return new ValidationErrors();
  }

  @Override
  public Sql[] generateSql(
      InsertDatabaseChangeLogHistoryStatement statement,
      Database database,
      SqlGeneratorChain<InsertDatabaseChangeLogHistoryStatement> sqlGeneratorChain) {

    // Order matters here: a create-table statement, when present, goes before the insert so the
    // table exists when the row is written.
    List<SqlStatement> statements = new ArrayList<>();

    // Create table if needed
    if (shouldCheckTable(statement, database)) {
      List<SqlStatement> createHistoryTableStatement =
          createHistoryTableIfNotExists(database, statement.isLoggingExecutor());
      // A non-empty list holds only the create-table statement.
      if (createHistoryTableStatement != null && !createHistoryTableStatement.isEmpty()) {
        statements.addAll(createHistoryTableStatement);
      }
      // The flag is set whether or not the table was missing, because it records that the check
      // ran; later calls for the same statement then skip the existence query.
      statement.getDidCreateTable().set(true);
    }

    // The service comes from a scope-wide factory keyed by database, and the same lookup is
    // repeated inside createHistoryTableIfNotExists.
    DatabaseChangeLogHistoryServiceFactory dbChangeLogHistoryServiceFactory =
        Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
    DatabaseChangeLogHistoryService dbChangeLogHistoryService =
        dbChangeLogHistoryServiceFactory.getService(database);

    // The entry collects every value for the row from the changeset, the outcome and the command
    // scope.
    DatabaseChangeLogHistoryEntry dbClhEntry =
        dbChangeLogHistoryService.buildEntry(
            statement.getChangeSet(),
            statement.getOutcome(),
            statement.getCommandScope(),
            database);

    InsertStatement insertStatement =
        new InsertStatement(
                database.getLiquibaseCatalogName(),
                database.getLiquibaseSchemaName(),
                DatabaseChangelogHistoryConfiguration.getTableName(database))
            .addColumnValue(ID.getColumnName(), dbClhEntry.getId())
            .addColumnValue(AUTHOR.getColumnName(), dbClhEntry.getAuthor())
            .addColumnValue(FILENAME.getColumnName(), dbClhEntry.getFilename())
            .addColumnValue(COMMAND.getColumnName(), dbClhEntry.getCommand())
            .addColumnValue(INTERNAL_COMMAND.getColumnName(), dbClhEntry.getInternalCommand())
            .addColumnValue(ARGUMENTS.getColumnName(), dbClhEntry.getArguments())
            .addColumnValue(OUTCOME.getColumnName(), dbClhEntry.getOutcome())
            .addColumnValue(START.getColumnName(), dbClhEntry.getStart())
            .addColumnValue(END.getColumnName(), dbClhEntry.getEnd())
            .addColumnValue(CONTEXTS.getColumnName(), dbClhEntry.getContexts())
            .addColumnValue(LABELS.getColumnName(), dbClhEntry.getLabels())
            .addColumnValue(MD5SUM.getColumnName(), dbClhEntry.getMd5Sum())
            .addColumnValue(DESCRIPTION.getColumnName(), dbClhEntry.getDescription())
            .addColumnValue(COMMENTS.getColumnName(), dbClhEntry.getComments())
            .addColumnValue(DEPLOYMENT_ID.getColumnName(), dbClhEntry.getDeploymentId())
            .addColumnValue(EXECUTEDSQL.getColumnName(), getExecutedSql(dbClhEntry))
            .addColumnValue(LIQUIBASEVERSION.getColumnName(), dbClhEntry.getLiquibaseVersion())
            .addColumnValue(HOSTNAME.getColumnName(), dbClhEntry.getHostname())
            .addColumnValue(SYSTEMUSER.getColumnName(), dbClhEntry.getSystemUser())
            .addColumnValue(INTERFACE.getColumnName(), dbClhEntry.getIinterface())
            .addColumnValue(EXTENSIONS.getColumnName(), dbClhEntry.getExtensions());
    // TAG is left out of the column list entirely when the entry has no tag, so the insert never
    // names that column with a null value.
    if (dbClhEntry.getTag() != null) {
      insertStatement.addColumnValue(TAG.getColumnName(), dbClhEntry.getTag());
    }

    statements.add(insertStatement);

    // Legacy quoting holds only while the SQL is generated; closing the try-with-resources puts
    // back the database's earlier strategy.
    try (TempObjectQuotingStrategy temp =
        database.temporarilySetObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY)) {

      return SqlGeneratorFactory.getInstance()
          .generateSql(statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT), database);
    }
  }

  /**
   * Subclasses can override this to change what is stored in the executed-SQL column; here the
   * entry's value is passed through unchanged.
   */
  protected Object getExecutedSql(DatabaseChangeLogHistoryEntry dbClhEntry) {
    return dbClhEntry.getExecutedSql();
  }

  private boolean shouldCheckTable(
      InsertDatabaseChangeLogHistoryStatement statement, Database database) {
    // Because supportsHistoryTableExistenceCheckCaching returns true, the parenthesised right side
    // is always false, so the check runs only while didCreateTable is still false.
    return !statement.getDidCreateTable().get()
        || (!(supportsHistoryTableExistenceCheckCaching(database)
                || "redshift".equalsIgnoreCase(database.getShortName()))
            && !statement.isLoggingExecutor());
  }

  /**
   * Whether one existence check per statement's flag is enough for the database. liquibase-core
   * 4.33's databases carry no such answer, so every database keeps the result of its first check.
   */
  private static boolean supportsHistoryTableExistenceCheckCaching(Database database) {
    return true;
  }

  private List<SqlStatement> createHistoryTableIfNotExists(
      final Database database, boolean isLoggingExecutor) {
    try {
      DatabaseChangeLogHistoryServiceFactory dbChangeLogHistoryServiceFactory =
          Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
      DatabaseChangeLogHistoryService dbChangeLogHistoryService =
          dbChangeLogHistoryServiceFactory.getService(database);

      // This is a live query against the database, made at SQL generation time.
      boolean historyTableExists = dbChangeLogHistoryService.historyTableExists(database);

      if (!historyTableExists) {
        CreateDatabaseChangeLogHistoryTableStatement createTableStatement =
            new CreateDatabaseChangeLogHistoryTableStatement();
        final String tableName = DatabaseChangelogHistoryConfiguration.getTableName(database);
        final String catalog = database.getLiquibaseCatalogName();
        final String schema = database.getLiquibaseSchemaName();

        // With a logging executor the SQL is only written out, so the log line and user message
        // are skipped.
        if (!isLoggingExecutor) {
          Scope.getCurrentScope()
              .getLog(getClass())
              .info(
                  "Creating database history table with name: "
                      + database.escapeTableName(catalog, schema, tableName));

          String catalogAndSchema = DatabaseUtils.buildCatalogAndSchemaString(catalog, schema);
          // An empty catalog-and-schema string drops the " in '...'" part, so the message reads
          // just "A new table 'X' was created to track...".
          String inMessage =
              StringUtils.isEmpty(catalogAndSchema) ? "" : " in '" + catalogAndSchema + "'";
          Scope.getCurrentScope()
              .getUI()
              .sendMessage(
                  "INFO: A new table '"
                      + tableName
                      + "' was created"
                      + inMessage
                      + " to track database changing Liquibase operations."
                      + " The Pro property 'liquibase.dbclhistory.enabled=true' was configured on"
                      + " the CLI, or as Environment Variable or defaults file property, etc. To"
                      + " pause collecting history, set to 'false'. Learn more at"
                      + " https://docs.liquibase.com/DATABASECHANGELOGHISTORY");
        }

        // On this branch no Redshift column migration runs, since the table is about to be
        // created.
        return Collections.singletonList(createTableStatement);
      } else if ("redshift".equalsIgnoreCase(database.getShortName())) {
        migrateRedshiftClobColumnsIfNeeded(database);
      }
    } catch (LiquibaseException e) {
      // generateSql cannot throw the checked LiquibaseException, so it is rethrown wrapped as an
      // unchecked one.
      throw new UnexpectedLiquibaseException(e);
    }

    return Collections.emptyList();
  }

  /**
   * The ALTER statements run at once through the JDBC executor rather than being returned with the
   * generated SQL.
   */
  void migrateRedshiftClobColumnsIfNeeded(Database database) throws LiquibaseException {
    Executor executor =
        Scope.getCurrentScope()
            .getSingleton(ExecutorService.class)
            .getExecutor("jdbc", database);

    String schemaName = database.getLiquibaseSchemaName();
    // The lowercase name is what the information_schema lookup in migrateColumnIfNeeded compares
    // table_name against.
    String tableName = getHistoryTableName(database);
    // No catalog is passed, so the escaped name is schema-qualified only.
    String escapedTableName = database.escapeTableName(null, schemaName, tableName);

    // Each column is handled on its own, so a failure on executedsql still lets extensions be
    // tried.
    migrateColumnIfNeeded(executor, escapedTableName, schemaName, tableName, "executedsql");
    migrateColumnIfNeeded(executor, escapedTableName, schemaName, tableName, "extensions");
  }

  private void migrateColumnIfNeeded(
      Executor executor,
      String escapedTableName,
      String schemaName,
      String tableName,
      String columnName) {
    try {
      RawParameterizedSqlStatement statement =
          new RawParameterizedSqlStatement(
              "SELECT character_maximum_length "
                  + "FROM information_schema.columns "
                  + "WHERE table_schema = ? "
                  + "  AND table_name = ? "
                  + "  AND column_name = ?",
              schemaName,
              tableName,
              columnName);
      // Worked case: a length of 1000 is below 65535 and triggers the ALTER, while 65535 or a
      // value of zero or less leaves the column as it is.
      long maxLength = executor.queryForLong(statement);

      if (maxLength > 0 && maxLength < REDSHIFT_MAX_VARCHAR_SIZE) {
        RawParameterizedSqlStatement alter =
            new RawParameterizedSqlStatement(
                "ALTER TABLE "
                    + escapedTableName
                    + " ALTER COLUMN "
                    + columnName
                    + " TYPE VARCHAR("
                    + REDSHIFT_MAX_VARCHAR_SIZE
                    + ")");
        executor.execute(alter);
        Scope.getCurrentScope()
            .getLog(getClass())
            .info(
                "Migrated column '"
                    + columnName
                    + "' in DATABASECHANGELOGHISTORY to VARCHAR("
                    + REDSHIFT_MAX_VARCHAR_SIZE
                    + ").");
      }
    } catch (LiquibaseException e) {
      // A failed lookup or ALTER is only logged as a warning, so generating the insert carries on.
      Scope.getCurrentScope()
          .getLog(getClass())
          .warning(
              "Failed to migrate column '"
                  + columnName
                  + "' in DATABASECHANGELOGHISTORY on Redshift. Ensure it is VARCHAR("
                  + REDSHIFT_MAX_VARCHAR_SIZE
                  + ").");
    }
  }

  protected String getHistoryTableName(Database database) {
    // Lowercasing the configured name turns, for example, DATABASECHANGELOGHISTORY into
    // databasechangeloghistory for the information_schema comparison.
    return DatabaseChangelogHistoryConfiguration.getTableName(database).toLowerCase();
  }
}
