package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.RollbackCommandStep;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.report.RollbackReportParameters;

/**
 * Replaces the core rollback-to-tag step, adding attribute filters, removal of tag entries and a
 * rollback report.
 */
@CommandOverride(override = RollbackCommandStep.class)
public class ProRollbackCommandStep extends RollbackCommandStep {
  
  @Override
  public String[][] defineCommandNames() {
    // Registers only the core command name, so this step answers to that command.
    return new String[][] { COMMAND_NAME };
  }

  @Override
  public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    CommandScope commandScope = resultsBuilder.getCommandScope();
      
    try {
      // The rollback runs first; tag entries are removed only after it succeeds.
      super.run(resultsBuilder);
      try {
        // Without a Pro license the rollback stands and only the report is produced.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
      } catch (CommandValidationException cve) {
        // if not using pro, we are done
        return;
      }
      // now remove any tag orphans
      String tagToRollBackTo = commandScope.getArgumentValue(TAG_ARG);
      
      removeTagOrphans(commandScope, tagToRollBackTo);
    } finally {
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
        // In a finally block so a report is written even when the rollback or tag cleanup throws.
        new RollbackReportGenerator().run(resultsBuilder, reportArguments);
    }
  }

  /**
   * Removes the tag command entries, newest first, down to and including the entry for the given tag.
   * Nothing is removed if no tag command entry with that tag exists.
   */
  private void removeTagOrphans(CommandScope commandScope, String tagToRollBackTo) throws LiquibaseException {
    Database database = (Database) commandScope.getDependency(Database.class);
    // Copied so reversing it leaves the database's own list untouched.
    List<RanChangeSet> localList = new ArrayList<>(database.getRanChangeSetList());
    
    // we want to start from the last ranchanges and remove all the tag orphans ranchanges that occur before the tagToRollBackTo
    Collections.reverse(localList);
    
    boolean found = false;
    List<RanChangeSet> matches = new ArrayList<>();
    for (RanChangeSet ranChangeSet : localList) {
      // Entries whose id starts with this prefix are treated as tag command entries; others are
      // skipped.
      if (!ranChangeSet.getId().startsWith("liquibasetagcommand")) {
        // not a tag, skip
        continue;
      }

      matches.add(ranChangeSet);
      // Calls equals on the entry's tag, so a tag entry with a null tag throws here.
      if (ranChangeSet.getTag().equals(tagToRollBackTo)) {
        // we found all the orphans after the tag to rollback to
        found = true;
        break;
      }
    }

    // If the tag is never met, every collected entry is kept rather than removed.
    if (found) {
      for (RanChangeSet ranChangeSet : matches) {
        // Built only to carry the id, author and path that removeRanStatus matches on.
        ChangeSet changeSet = new ChangeSet(
          ranChangeSet.getId(),
          "liquibasetagcommand",
          false,
          false,
          "liquibasetagcommand",
          null,
          null,
          "jdbc",
          null,
          true,
          ObjectQuotingStrategy.LEGACY,
          null
        );
        database.removeRanStatus(changeSet);
        
        Scope.getCurrentScope().getLog(ProTagCommandStep.class).info("Removed changelog entry for tag " + ranChangeSet.getTag());
      }
    }
  }

  @Override
  public int getOrder(CommandDefinition commandDefinition) {
    int result = super.getOrder(commandDefinition);
    // Keeps the parent's negative order only for other commands; for rollback this step always
    // runs at 1100.
    if (result < 0 && ! commandDefinition.getName()[0].equals(RollbackCommandStep.COMMAND_NAME[0])) {
      return result;
    }    
    return 1100;
  }

  @Override
  public List<Class<?>> requiredDependencies() {
    // Copied so adding to it never changes the list the parent returned.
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
    super.doRollback(resultsBuilder, ranChangeSets, ChangesetAttributeFilterArguments.allOf(changeSetFilter,
        getAdditionalChangeSetFilters(resultsBuilder.getCommandScope())), rollbackReportParameters);
  }

}
