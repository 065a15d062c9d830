/*
 * Overrides the host's rollback-count step to add report generation and changeset attribute
 * filtering. run delegates to the host and, in a finally block, passes the scope's ReportArguments
 * to RollbackReportGenerator, so a report is attempted whether the rollback succeeds or throws.
 * doRollback merges the filters built from the scope into the host's single filter through
 * ChangesetAttributeFilterArguments.allOf.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.RollbackCountCommandStep;
import liquibase.report.RollbackReportParameters;

@CommandOverride(override = RollbackCountCommandStep.class)
public class ProRollbackCountCommandStep extends RollbackCountCommandStep {
  @Override
  public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    CommandScope commandScope = resultsBuilder.getCommandScope();
    
    try {
      super.run(resultsBuilder);
    } finally {
        // If the report generator throws here, its exception replaces any exception thrown by
        // super.run.
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
        new RollbackReportGenerator().run(resultsBuilder, reportArguments);
    }
  }      

  /**
   * Both helpers are appended so the pipeline supplies the report and filter arguments that run
   * and doRollback read from the scope.
   */
  @Override
  public List<Class<?>> requiredDependencies() {
    List<Class<?>> deps = new ArrayList<>(super.requiredDependencies()); // copy the super's dependency list
    deps.add(ReportCommandArguments.class);
    deps.add(ChangesetAttributeFilterArguments.class);
    return deps;
  }

  protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
      return ChangesetAttributeFilterArguments.buildFilters(commandScope);
  }

  /**
   * The host's rollback takes a single filter: the attribute filters join it there.
   */
  @Override
  protected void doRollback(CommandResultsBuilder resultsBuilder, List<RanChangeSet> ranChangeSets, ChangeSetFilter changeSetFilter,
      RollbackReportParameters rollbackReportParameters) throws Exception {
    // The filters are rebuilt from the scope on every call and combined with the host's filter.
    super.doRollback(resultsBuilder, ranChangeSets, ChangesetAttributeFilterArguments.allOf(changeSetFilter,
        getAdditionalChangeSetFilters(resultsBuilder.getCommandScope())), rollbackReportParameters);
  }

}
