package liquibase.changelog.visitor;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.plugin.Plugin;
import liquibase.statement.SqlStatement;

/**
 * This plugin allows for executing ChangeExecListener methods outside the scope a ChangeSet to allow for additional scoped values
 */
public interface ChangeExecListenerInvoker extends Plugin {

    /**
     * Lets the call to the listener be wrapped, for example in extra scope values, before the
     * statement notification.
     */
    void ranStatement(ChangeExecListener changeExecListener, SqlStatement sql, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database);

    /**
     * Same as ranStatement, but for the notification that a whole change has run.
     */
    void ran(ChangeExecListener changeExecListener, Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database);

    int getPriority();
}
