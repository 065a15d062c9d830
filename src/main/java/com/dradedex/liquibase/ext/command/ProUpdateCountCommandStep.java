package com.dradedex.liquibase.ext.command;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCountCommandStep;
import liquibase.database.Database;

/**
 * Replaces the core update-count step with the same catch-and-delegate handling as the pro update
 * step.
 */
@CommandOverride(override = liquibase.command.core.UpdateCountCommandStep.class)
public class ProUpdateCountCommandStep extends UpdateCountCommandStep {
    
    public final static CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG = new CommandBuilder(COMMAND_NAME)
            .argument(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_NAME, Boolean.class)
            .description(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_DESCRIPTION)
            .defaultValue(Boolean.FALSE).build();

	@Override
    public String[][] defineCommandNames() {
        return new String[][]{ UpdateCountCommandStep.COMMAND_NAME };
    }
	
	@Override
	public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // Reads the update command's argument definition instead of this class's own. The value is
        // found only if the scope resolves both definitions to the same name.
        Boolean rollbackOnError = commandScope.getArgumentValue(ProUpdateCommandStep.ROLLBACK_ON_ERROR_ARG);
        try {
            Scope.getCurrentScope().addMdcValue("rollbackOnError", String.valueOf(rollbackOnError));
            super.run(resultsBuilder);
        }
        catch (Exception e) {
            // Exceptions are not rethrown here. Whether the failure reaches the caller depends on
            // the internal rollback-on-error command.
            CommandScope rollbackScope = new CommandScope("internalRollbackOnError");
            rollbackScope.addArgumentValue("database", commandScope.getDependency(Database.class));
            rollbackScope.addArgumentValue("exception", e);
            rollbackScope.addArgumentValue("listener", resultsBuilder.getResult("defaultChangeExecListener"));
            rollbackScope.addArgumentValue("rollbackOnError", rollbackOnError);
            rollbackScope.execute();
        }
    }
	
}
