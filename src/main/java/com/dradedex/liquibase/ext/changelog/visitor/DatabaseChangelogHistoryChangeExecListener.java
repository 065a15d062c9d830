/*
 * Turns Liquibase changeset run, rollback and mark-ran outcomes into history rows marked "success"
 * or "fail", while the per-change, will-run and precondition callbacks do nothing. Each recording
 * goes through logEvent, which checks that history is enabled. It then calls recordEvent, which
 * checks database support, gets the history service from the current scope, inserts the row and
 * commits. The per-instance CREATED_TABLE flag is handed to every insert. The static
 * unsupported-database flag is shared by all instances, so that notice is sent at most once.
 */
package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeLogSyncListener;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.precondition.core.PreconditionContainer;

import lombok.EqualsAndHashCode;

/**
 * Lombok builds equals and hashCode from the non-static field CREATED_TABLE only.
 */
@EqualsAndHashCode
public class DatabaseChangelogHistoryChangeExecListener
    implements ChangeExecListener, ChangeLogSyncListener {

  /**
   * Static, so the first getAndSet(true) in recordEvent by any instance claims the one-time notice
   * and later calls skip it.
   */
  private static AtomicBoolean PRINTED_UNSUPPORTED_DATABASE_MESSAGE = new AtomicBoolean(false);
  /**
   * Passed to every insertHistoryEntry call made by this instance, so whatever the service stores
   * in it carries over between this listener's events.
   */
  private AtomicBoolean CREATED_TABLE = new AtomicBoolean(false);

  public void willRun(
      ChangeSet changeSet,
      DatabaseChangeLog databaseChangeLog,
      Database database,
      ChangeSet.RunStatus runStatus) {}

  public void ran(
      ChangeSet changeSet,
      DatabaseChangeLog databaseChangeLog,
      Database database,
      ChangeSet.ExecType execType) {
    // The outcome is "success" whatever execType says, and commandScope is always null from these
    // callbacks.
    logEvent(changeSet, database, "success", null);
  }

  public void willRollback(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {}

  public void rolledBack(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    // A completed rollback is written with the same "success" outcome as a run, so the outcome
    // string alone does not tell the two apart.
    logEvent(changeSet, database, "success", null);
  }

  public void preconditionFailed(
      PreconditionFailedException error, PreconditionContainer.FailOption onFail) {}

  public void preconditionErrored(
      PreconditionErrorException error, PreconditionContainer.ErrorOption onError) {}

  public void willRun(
      Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {}

  public void ran(
      Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {}

  /**
   * Records a failed change set with the plain {@code "fail"} outcome.
   */
  public void runFailed(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception e) {
    // The exception is not passed on, so the history row carries only the outcome, not the cause.
    logEvent(changeSet, database, "fail", null);
  }

  /**
   * Records a failed rollback for a change set with the plain {@code "fail"} outcome.
   */
  public void rollbackFailed(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception e) {
    logEvent(changeSet, database, "fail", null);
  }

  public void markedRan(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
    // Sync-listener callback: a changeset marked as ran without executing is still written as a
    // "success" row.
    logEvent(changeSet, database, "success", null);
  }

  public void markedRanFailed(
      ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception e) {
    logEvent(changeSet, database, "fail", null);
  }

  /**
   * Writes one {@code DATABASECHANGELOGHISTORY} row for {@code changeSet}.
   *
   * <p>The write runs inside a child {@link Scope} with {@code shouldUpdateRowsAffected} set to
   * {@code false}, so the history bookkeeping {@code INSERT}s do not feed rows-affected tracking.
   */
  public void logEvent(ChangeSet changeSet, Database database, String outcome,
      CommandScope commandScope) {
    // When history is disabled nothing happens at all, including the unsupported-database notice.
    if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
      recordEvent(changeSet, database, outcome, commandScope);
    }
  }

  /**
   * The work behind {@link #logEvent}'s check that history is enabled.
   */
  protected void recordEvent(ChangeSet changeSet, Database database, String outcome,
      CommandScope commandScope) {
      // Unsupported databases skip the insert entirely and fall to the one-time notice below.
      if (database.supportsDatabaseChangeLogHistory()) {
        try {
          // Any exception from the child scope, including the factory lookup, insert or commit,
          // lands in the catch below.
          Scope.child(
              Collections.singletonMap("shouldUpdateRowsAffected", false),
              () -> {
                DatabaseChangeLogHistoryServiceFactory factory =
                    Scope.getCurrentScope()
                        .getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
                DatabaseChangeLogHistoryService historyService = factory.getService(database);
                historyService.insertHistoryEntry(changeSet, database, outcome, commandScope,
                    CREATED_TABLE);
                // Commits straight after the insert so the history row is not left pending on the
                // connection.
                database.commit();
              });
        } catch (Exception e) {
          // With a nonzero SEVERITY, a recording failure becomes an UnexpectedLiquibaseException
          // carrying that value; with zero it is only logged at severe level and the run
          // continues.
          Integer severity = DatabaseChangelogHistoryConfiguration.SEVERITY.getCurrentValue();
          if (severity != 0) {
            throw new UnexpectedLiquibaseException(e, severity);
          }
          Scope.getCurrentScope()
              .getLog(DatabaseChangelogHistoryChangeExecListener.class)
              .severe("Encountered an exception while recording event in history table.", e);
        }
      } else if (!PRINTED_UNSUPPORTED_DATABASE_MESSAGE.getAndSet(true)) {
        // Reached only by the first caller to flip the static flag, so later unsupported events
        // stay silent.
        Scope.getCurrentScope()
            .getUI()
            .sendMessage(
                "INFO: Unable to enable 'DATABASECHANGELOGHISTORY' functions as support for database "
                    + database.getDatabaseProductName()
                    + " is not yet implemented in Liquibase. Learn more at https://docs.liquibase.com/DATABASECHANGELOGHISTORY");
      }
  }
}
