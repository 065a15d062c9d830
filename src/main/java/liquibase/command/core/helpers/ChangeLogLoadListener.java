package liquibase.command.core.helpers;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandScope;
import liquibase.exception.LiquibaseException;

/**
 * Allows acting on the resolved {@link DatabaseChangeLog} after a changelog-loading command
 * has loaded it.
 */
public interface ChangeLogLoadListener {

    /**
     * Invoked once the changelog has been loaded.
     *
     * @param commandScope the scope of the command executing
     * @param changeLog    the loaded changelog
     * @throws LiquibaseException to abort the operation
     */
    void onLoaded(CommandScope commandScope, DatabaseChangeLog changeLog) throws LiquibaseException;
}
