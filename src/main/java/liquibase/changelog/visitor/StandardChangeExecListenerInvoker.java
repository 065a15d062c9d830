/*
 * Default invoker: it forwards each ran and ranStatement callback straight to the listener,
 * passing the same change set, changelog and database and adding no scoped values of its own.
 */
package liquibase.changelog.visitor;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

public class StandardChangeExecListenerInvoker implements ChangeExecListenerInvoker {

    @Override
    public void ranStatement(ChangeExecListener changeExecListener, SqlStatement sql, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        changeExecListener.ranStatement(sql, changeSet, databaseChangeLog, database);
    }

    @Override
    public void ran(ChangeExecListener changeExecListener, Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        changeExecListener.ran(change, changeSet, changeLog, database);
    }

    @Override
    public int getPriority() {
        // Fixed value that ChangeExecListenerInvokerFactory reads when ranking invokers.
        return 1;
    }
}
