package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

/**
 * Replaces the core update step and adds the rollback-on-error argument.
 */
@CommandOverride(override = liquibase.command.core.UpdateCommandStep.class)
public class ProUpdateCommandStep extends UpdateCommandStep {
	
    /**
     * Defaults to false, so a plain update that does not pass the flag still reads a non-null
     * value.
     */
    public final static CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG = new CommandBuilder(COMMAND_NAME)
            .argument(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_NAME, Boolean.class)
            .description(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_DESCRIPTION)
            .defaultValue(Boolean.FALSE).build();

    @Override
    public List<Class<?>> requiredDependencies() {
        // A copy, so the parent's list is never changed.
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(ReportCommandArguments.class);
        return deps;
    }

	@Override
    public String[][] defineCommandNames() {
		return new String[][] { COMMAND_NAME };
	}

    @Override
	public void run(CommandResultsBuilder resultsBuilder) throws Exception {
	    CommandScope commandScope = resultsBuilder.getCommandScope();
	    Boolean rollbackOnError = commandScope.getArgumentValue(ROLLBACK_ON_ERROR_ARG);
	    // Any failure in the core update is handed to the internal rollback-on-error command, which
	    // decides whether to roll back or rethrow. A failure before the change listener was set is
	    // rethrown as it is, so it is never hidden behind the nested command's validation.
	    try {
            Scope.getCurrentScope().addMdcValue("rollbackOnError", String.valueOf(rollbackOnError));
            super.run(resultsBuilder);
	    }
	    catch (Exception e) {
	        InternalRollbackOnErrorCommandStep.executeCommandOrRethrow((Database) commandScope.getDependency(Database.class),
	                resultsBuilder.getResult(DEFAULT_CHANGE_EXEC_LISTENER_RESULT_KEY), e, rollbackOnError, (UpdateReportParameters) resultsBuilder.getResult("updateReport"));
	    } finally {
	        // The update report: written on success and on failure, as the report arguments say.
	        UpdateReportParameters updateReportParameters = (UpdateReportParameters) resultsBuilder.getResult("updateReport");
	        if (updateReportParameters != null) {
	            updateReportParameters.getOperationInfo().setRollbackOnError(rollbackOnError);
	        }
	        new UpdateReportGenerator().run(resultsBuilder, (ReportArguments) commandScope.getDependency(ReportCommandArguments.class));
	    }
	}
	
    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        AbstractRollbackOnErrorCommand.doAdjustCommandDefinition(commandDefinition);
    }
    
    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int result = super.getOrder(commandDefinition);
    	// Returns 1100 when this step's definition matches or the parent would run, which places
    	// it after core steps.
    	if (result >= 0 || commandDefinition.getName()[0].equals(COMMAND_NAME[0])) {
        	return 1100;
        }
        return result;
    }
    
}
