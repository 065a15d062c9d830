package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeExecListenerInvoker;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.database.Database;
import liquibase.logging.Logger;
import liquibase.statement.SqlStatement;

/**
 * A {@link ChangeExecListenerInvoker} that dispatches {@code ranStatement}/{@code ran} to listeners
 * without failing a changeset whose work had already committed when the listener threw.
 *
 * <p>Committed-ness of a statement comes from whole-changeset {@code committedOutsideTheTransaction}
 * or from {@code Database.doesStatementCommit(SqlStatement)}.
 */
public class ProChangeExecListenerInvoker implements ChangeExecListenerInvoker {

    /**
     * The thread's latest recorded statement: a weak reference to the {@link Change} that was
     * executing when it ran, plus whether the statement committed.
     */
    private static final ThreadLocal<Map.Entry<WeakReference<Change>, Boolean>> LATEST_STATEMENT =
            new ThreadLocal<>();

    /**
     * Whether this thread is currently notifying from inside a {@link DefaultChangeExecListener}
     * wrapper.
     */
    private static final ThreadLocal<Boolean> INSIDE_WRAPPER = new ThreadLocal<>();

    /**
     * Delegates to {@link ChangeExecListener#ranStatement(SqlStatement, ChangeSet, DatabaseChangeLog,
     * Database)}, dropping the listener's throw when the statement already committed.
     */
    @Override
    public void ranStatement(
            final ChangeExecListener listener,
            final SqlStatement statement,
            final ChangeSet changeSet,
            final DatabaseChangeLog databaseChangeLog,
            final Database database) {
        // A nested call from inside a wrapper reuses the outer result instead of recording again,
        // which would overwrite the thread's latest statement.
        final boolean committed = insideWrapper()
                ? // Inside a wrapper the statement was already recorded; reuse its committed state.
                latestStatementCommitted()
                : recordStatement(statement, changeSet, database);

        // Wrapper listeners run with the wrapper flag set so the listeners they forward to take
        // the nested path above.
        if (listener instanceof DefaultChangeExecListener) {
            notifyWrapper(
                    () -> listener.ranStatement(statement, changeSet, databaseChangeLog, database),
                    committed,
                    "ranStatement",
                    changeSet,
                    listener);
            return;
        }

        try {
            listener.ranStatement(statement, changeSet, databaseChangeLog, database);
        } catch (final RuntimeException e) {
            reportOrRethrow(committed, "ranStatement", changeSet, listener, e);
        }
    }

    /**
     * Delegates to {@link ChangeExecListener#ran(Change, ChangeSet, DatabaseChangeLog, Database)},
     * dropping the listener's throw when the change's work already committed.
     *
     * <p>Only when {@code change} is the change currently executing (the
     * {@code liquibase.executing.change} scope value) is the recorded statement trusted; any other
     * notification goes straight to the listener.
     */
    @Override
    public void ran(
            final ChangeExecListener listener,
            final Change change,
            final ChangeSet changeSet,
            final DatabaseChangeLog databaseChangeLog,
            final Database database) {
        // Notifications for a change that is not the one currently executing get no
        // committed-state check, so any throw always propagates.
        if (!notifyingAnExecutedChange(change)) {
            listener.ran(change, changeSet, databaseChangeLog, database);
            return;
        }
        final boolean committed = changeCommitted(change, changeSet, database);
        // Captured before notifying because notifyWrapper sets the flag during the call and
        // restores it afterwards.
        final boolean topLevel = !insideWrapper();
        try {
            notifyExecutedChange(listener, change, changeSet, databaseChangeLog, database, committed);
        } finally {
            // Only the outermost call clears the recorded statement.
            if (topLevel) {
                // Clearing only at the outermost level keeps nested wrapper notifications reading
                // the same recorded statement.
                LATEST_STATEMENT.remove();
            }
        }
    }

    /**
     * Fires {@code ran} on {@code listener}, containing its throw only when {@code committed}. A
     * {@link DefaultChangeExecListener} is notified inside the wrapper guard.
     */
    private static void notifyExecutedChange(
            final ChangeExecListener listener,
            final Change change,
            final ChangeSet changeSet,
            final DatabaseChangeLog databaseChangeLog,
            final Database database,
            final boolean committed) {
        if (listener instanceof DefaultChangeExecListener) {
            notifyWrapper(
                    () -> listener.ran(change, changeSet, databaseChangeLog, database),
                    committed,
                    "ran",
                    changeSet,
                    listener);
            return;
        }
        try {
            listener.ran(change, changeSet, databaseChangeLog, database);
        } catch (final RuntimeException e) {
            reportOrRethrow(committed, "ran", changeSet, listener, e);
        }
    }

    @Override
    public int getPriority() {
        // Priority used when choosing among ChangeExecListenerInvoker implementations.
        return 6;
    }

    /**
     * Records whether {@code statement} committed, bound to the currently executing {@link Change}
     * (the scope's {@code liquibase.executing.change} value).
     */
    static boolean recordStatement(
            final SqlStatement statement, final ChangeSet changeSet, final Database database) {
        final boolean committed = statementCommitted(statement, changeSet, database);

        final Change change = Scope.getCurrentScope().get("liquibase.executing.change", Change.class);
        // A weak reference keeps a finished change collectable even if the thread-local entry is
        // never cleared.
        LATEST_STATEMENT.set(Map.entry(new WeakReference<>(change), committed));
        return committed;
    }

    /**
     * A single statement counts as committed when the whole changeset commits outside its
     * transaction, or when the statement itself commits on the database. A null database is never
     * committed.
     */
    static boolean statementCommitted(final SqlStatement statement, final ChangeSet changeSet, final Database database) {
        if (database == null) {
            return false;
        }
        if (ExecutionBoundaries.committedOutsideTheTransaction(changeSet, database)) {
            return true;
        }
        return committedOutOfBand(statement, database);
    }

    /**
     * Whether {@code change}'s work committed: the whole changeset commits outside its
     * transaction, or the latest recorded statement committed and belongs to {@code change}.
     * Always false for a null database or one that only records SQL.
     */
    static boolean changeCommitted(final Change change, final ChangeSet changeSet, final Database database) {
        // SQL-only output executes nothing, so there is no committed work to protect.
        if (database == null || ExecutionBoundaries.onlyRecordsSql(database)) {
            return false;
        }
        if (ExecutionBoundaries.committedOutsideTheTransaction(changeSet, database)) {
            return true;
        }

        final Map.Entry<WeakReference<Change>, Boolean> latest = LATEST_STATEMENT.get();
        // Identity comparison: a statement recorded for a different change, or one already
        // collected, does not count.
        return latest != null && latest.getValue() && latest.getKey().get() == change;
    }

    /**
     * Whether the current scope's {@code liquibase.executing.change} is the very object being
     * notified about.
     */
    private static boolean notifyingAnExecutedChange(final Change change) {
        // Identity comparison, so an equal but distinct Change object is treated as not executing.
        return change != null && Scope.getCurrentScope().get("liquibase.executing.change", Change.class) == change;
    }

    private static boolean insideWrapper() {
        return Boolean.TRUE.equals(INSIDE_WRAPPER.get());
    }

    private static boolean latestStatementCommitted() {
        final Map.Entry<WeakReference<Change>, Boolean> latest = LATEST_STATEMENT.get();
        return latest != null && latest.getValue();
    }

    /**
     * Fires {@code notification} with the wrapper flag set, containing its throw when
     * {@code committed}, and restores the previous flag afterwards.
     */
    private static void notifyWrapper(
            final Runnable notification,
            final boolean committed,
            final String callback,
            final ChangeSet changeSet,
            final ChangeExecListener wrapper) {
        // Saving and restoring the previous flag keeps nested wrappers from clearing an outer
        // wrapper's flag.
        final Boolean outer = INSIDE_WRAPPER.get();
        INSIDE_WRAPPER.set(Boolean.TRUE);
        try {
            notification.run();
        } catch (final RuntimeException e) {
            reportOrRethrow(committed, callback, changeSet, wrapper, e);
        } finally {
            // Removing rather than setting null leaves no thread-local entry behind on pooled
            // threads.
            if (outer == null) {
                INSIDE_WRAPPER.remove();
            } else {
                INSIDE_WRAPPER.set(outer);
            }
        }
    }

    /**
     * Any runtime failure of doesStatementCommit counts as not committed, so the listener's throw
     * still fails the changeset.
     */
    private static boolean committedOutOfBand(final SqlStatement statement, final Database database) {
        try {
            return database.doesStatementCommit(statement);
        } catch (final RuntimeException e) {
            // A failing predicate falls back to "not committed".
            Scope.getCurrentScope()
                    .getLog(ProChangeExecListenerInvoker.class)
                    .fine(
                            String.format(Locale.ROOT,
                                    "%s.doesStatementCommit threw; treating the statement as not committed out-of-band",
                                    database.getClass().getName()),
                            e);
            return false;
        }
    }

    /**
     * Rethrowing uncommitted failures lets the normal rollback handle them; committed failures are
     * only reported.
     */
    private static void reportOrRethrow(
            final boolean committed,
            final String callback,
            final ChangeSet changeSet,
            final ChangeExecListener listener,
            final RuntimeException failure) {
        // Uncommitted work: rethrow so the changeset fails as usual.
        if (!committed) {
            throw failure;
        }
        // Committed work: a rollback cannot undo it, so the failure is reported instead.
        report(callback, changeSet, listener, failure);
    }

    private static void report(
            final String callback,
            final ChangeSet changeSet,
            final ChangeExecListener listener,
            final RuntimeException failure) {
        // A null changeset is reported with a placeholder name rather than throwing while
        // reporting.
        final String changeSetName = changeSet == null ? "<unknown changeset>" : changeSet.toString(false);
        final String message = String.format(Locale.ROOT,
                "ChangeExecListener %s threw from %s in changeset %s after the work it reports on had"
                        + " already committed, which a rollback cannot undo, so the failure does not"
                        + " fail the changeset. The listener may be missing this event. Cause: %s",
                listener.getClass().getName(), callback, changeSetName, failure);
        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
        final Logger log = Scope.getCurrentScope().getLog(ProChangeExecListenerInvoker.class);
        // The stack trace goes to the fine level only.
        log.warning(message);
        log.fine("ChangeExecListener." + callback + " failure detail", failure);
    }
}
