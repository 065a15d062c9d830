package liquibase.command.util;

import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.exception.CommandValidationException;

/**
 * Joins every command and, for those that read a changelog file, hands its name to the
 * {@link ChangelogFilenameValidator} the factory picks. liquibase-core 4.33 asks no such validator.
 */
public class ChangelogFilenameValidatorCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"changelogFilenameValidator"};

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        return 1;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.emptyList();
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        if (commandScope.getCommand().getArguments().containsKey(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG.getName())) {
            Scope.getCurrentScope().getSingleton(ChangelogFilenameValidatorFactory.class).getValidator()
                    .validate(commandScope, DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG);
        }
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) {
        // The work is done in validate, before any step runs.
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
