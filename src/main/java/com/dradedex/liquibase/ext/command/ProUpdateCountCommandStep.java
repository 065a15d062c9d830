/*
 * Replaces the core update-count step, adding a rollback-on-error flag and an update report. run
 * records the flag in the MDC and delegates to the core step. Any exception goes to
 * InternalRollbackOnErrorCommandStep together with the database, the change listener result and
 * the report. In every case the finally block stores the flag in the report and generates the
 * report from the report arguments.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCountCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

@CommandOverride(override = liquibase.command.core.UpdateCountCommandStep.class)
public class ProUpdateCountCommandStep extends UpdateCountCommandStep {
    
    /**
     * Defaults to false, so the rollback-on-error path is taken only when requested.
     */
    public final static CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG = new CommandBuilder(COMMAND_NAME)
            .argument(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_NAME, Boolean.class)
            .description(AbstractRollbackOnErrorCommand.ROLLBACK_ON_ERROR_ARG_DESCRIPTION)
            .defaultValue(Boolean.FALSE).build();

    @Override
    public List<Class<?>> requiredDependencies() {
        // A copy, so the parent's list is never changed.
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        // This makes the report arguments available as a dependency for the finally block in run.
        deps.add(ReportCommandArguments.class);
        return deps;
    }

	@Override
    public String[][] defineCommandNames() {
        // Reuses the core command's name, so this step replaces the core one for that command.
        return new String[][]{ UpdateCountCommandStep.COMMAND_NAME };
    }
	
	@Override
	public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Boolean rollbackOnError = commandScope.getArgumentValue(ROLLBACK_ON_ERROR_ARG);
        try {
            Scope.getCurrentScope().addMdcValue("rollbackOnError", String.valueOf(rollbackOnError));
            super.run(resultsBuilder);
        }
        catch (Exception e) {
            // Whether the failure reaches the caller as it is depends on the internal
            // rollback-on-error command; without a change listener it is rethrown here.
            InternalRollbackOnErrorCommandStep.executeCommandOrRethrow((Database) commandScope.getDependency(Database.class),
                    resultsBuilder.getResult(DEFAULT_CHANGE_EXEC_LISTENER_RESULT_KEY), e, rollbackOnError, (UpdateReportParameters) resultsBuilder.getResult("updateReport"));
        } finally {
            // The update report: written on success and on failure, as the report arguments say.
            UpdateReportParameters updateReportParameters = (UpdateReportParameters) resultsBuilder.getResult("updateReport");
            if (updateReportParameters != null) {
                updateReportParameters.getOperationInfo().setRollbackOnError(rollbackOnError);
            }
            // Runs even after executeCommandOrRethrow throws, so a report is still produced for a
            // failed update.
            new UpdateReportGenerator().run(resultsBuilder, (ReportArguments) commandScope.getDependency(ReportCommandArguments.class));
        }
    }
	
}
