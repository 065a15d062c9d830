package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.core.ExecuteSqlCommandStep;

/**
 * Runs the core executeSql step with the global strip-comments setting placed in scope.
 */
@CommandOverride(override = ExecuteSqlCommandStep.class)
public class ProExecuteSqlCommandStep extends liquibase.command.core.ExecuteSqlCommandStep {

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The value is read once at run time and exposed under stripCommentsKey for the nested
        // execution.
        Scope.child("stripCommentsKey", LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue(), () ->
            super.run(resultsBuilder));
    }

}
