/*
 * Plugin contract for checking a command's changelog file argument: validate rejects a bad name by
 * throwing, and getPriority ranks competing implementations.
 */
package liquibase.command.util;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandScope;
import liquibase.exception.CommandValidationException;
import liquibase.plugin.Plugin;

public interface ChangelogFilenameValidator extends Plugin {
    void validate(CommandScope commandScope, CommandArgumentDefinition<String> changelogFileArg) throws CommandValidationException;

    int getPriority();
}
