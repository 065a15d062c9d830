package liquibase.command.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.GenerateChangelogCommandStep;
import liquibase.exception.CommandValidationException;

/**
 * Joins the commands that write a changelog file and hands its name to the
 * {@link ChangelogFilenameValidator} the factory picks, before any step runs. liquibase-core 4.33
 * asks no such validator.
 */
public class ChangelogFilenameValidatorCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"changelogFilenameValidator"};

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // -1 leaves the step out of the pipeline of every other command. 1 joins it to
        // generate-changelog and diff-changelog.
        return changelogFileArg(commandDefinition.getName()) != null ? 1 : -1;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // No other step has to run first.
        return Collections.emptyList();
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // The validator runs during validation, so a rejected file name stops the command before
        // any step writes. The argument passed is never null here, because getOrder keeps the step
        // out of other commands.
        Scope.getCurrentScope().getSingleton(ChangelogFilenameValidatorFactory.class).getValidator()
                .validate(commandScope, changelogFileArg(commandScope.getCommand().getName()));
    }

    private static CommandArgumentDefinition<String> changelogFileArg(String[] commandName) {
        if (Arrays.equals(commandName, GenerateChangelogCommandStep.COMMAND_NAME)) {
            return GenerateChangelogCommandStep.CHANGELOG_FILE_ARG;
        }
        if (Arrays.equals(commandName, DiffChangelogCommandStep.COMMAND_NAME)) {
            return DiffChangelogCommandStep.CHANGELOG_FILE_ARG;
        }
        return null;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) {
        // The work is done in validate, before any step runs.
    }

    @Override
    public boolean isInternal() {
        // Internal, so it is not offered as a command of its own.
        return true;
    }
}
