package com.dradedex.liquibase.ext.command;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.TagCommandStep;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;

/**
 * Replaces the core tag step: the tag goes on a row of its own ("liquibasetagcommand"), which rollback to the tag
 * and rollback-one-update remove again. Without a valid Pro license the core tag runs.
 */
@CommandOverride(override = TagCommandStep.class)
public class ProTagCommandStep extends TagCommandStep {

    static final String TAG_COMMAND_ID = "liquibasetagcommand";

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Without a valid Pro license the core tag behaviour runs unchanged.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            super.run(resultsBuilder);
            return;
        }
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);
        String tag = commandScope.getArgumentValue(TAG_ARG);
        ChangeLogHistoryService historyService = Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
        // The deployment id is generated before the tag row is written, so the row carries it.
        historyService.generateDeploymentId();
        // Prepares the history service before a row is written through it.
        historyService.init();
        // The tag row is the newest row, so tagging the newest row tags it.
        database.markChangeSetExecStatus(getEmptyTagChangeSet(), ChangeSet.ExecType.EXECUTED);
        historyService.tag(tag);
        // The commit makes both the tag row and its tag persist together.
        database.commit();
        Scope.getCurrentScope().getLog(getClass()).info("Tagged the database with " + tag);
    }

    /**
     * A changeset that only carries a tag row: id "liquibasetagcommand-&lt;time&gt;", author and path
     * "liquibasetagcommand".
     */
    public static ChangeSet getEmptyTagChangeSet() {
        // The suffix is the current time in milliseconds, so two tags made within the same
        // millisecond get the same id. Author and path are both the fixed tag id.
        return new ChangeSet(TAG_COMMAND_ID + "-" + System.currentTimeMillis(), TAG_COMMAND_ID, false, false,
                TAG_COMMAND_ID, null, null, null);
    }
}
