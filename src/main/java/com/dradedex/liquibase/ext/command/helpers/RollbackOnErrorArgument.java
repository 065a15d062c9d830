package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.command.AbstractRollbackOnErrorCommand;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;

/**
 * The --rollback-on-error argument of the commands that depend on it; provides its value (false when not given).
 */
public class RollbackOnErrorArgument extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"rollbackOnErrorArgument"};

    public static final CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        ROLLBACK_ON_ERROR_ARG = builder.argument(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_NAME, Boolean.class)
                .description(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_DESCRIPTION)
                .defaultValue(Boolean.FALSE)
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(RollbackOnErrorArgument.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(RollbackOnErrorArgument.class, commandScope.getArgumentValue(ROLLBACK_ON_ERROR_ARG));
    }
}
