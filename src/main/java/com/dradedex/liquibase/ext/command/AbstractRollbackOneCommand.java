package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import liquibase.Contexts;
import liquibase.GlobalConfiguration;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeSetVisitor;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.command.core.AbstractRollbackCommandStep;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.report.RollbackReportParameters;
import liquibase.resource.Resource;
import liquibase.util.StreamUtil;

/**
 * What the commands that roll back chosen changesets (one deployment, one changeset) share: the iterator over the
 * ran changesets that the chosen filter picks, the rollback visitor, the removal of rows after a rollback script,
 * the rollback script's contents and the report entries.
 */
public abstract class AbstractRollbackOneCommand extends AbstractRollbackCommandStep {

    /**
     * Walks the ran changesets (newest first under a rollback visitor) that the filter picks and the contexts,
     * labels, ignore flags and dbms allow.
     */
    protected ChangeLogIterator createChangeLogIterator(List<RanChangeSet> ranChangeSets, ChangeSetFilter filter,
                                                        DatabaseChangeLog changeLog, Contexts contexts,
                                                        LabelExpression labelExpression, Database database) {
        // The caller's filter decides which ran changesets are chosen; the context, label, ignore
        // and dbms filters must also let a changeset through.
        return new ChangeLogIterator(ranChangeSets, changeLog, filter,
                new ContextChangeSetFilter(contexts),
                new LabelChangeSetFilter(labelExpression),
                new IgnoreChangeSetFilter(),
                new DbmsChangeSetFilter(database));
    }

    /**
     * Rolls back each changeset it visits and removes its row; the changesets rolled back are added to the list.
     */
    protected RollbackVisitor createRollbackVisitor(List<ChangeSet> processedChangeSets, Database database,
                                                    ChangeExecListener changeExecListener) {
        // The visitor fills processedChangeSets as it goes, so callers read the list after the
        // iterator has run.
        return new RollbackVisitor(database, changeExecListener, processedChangeSets);
    }

    /**
     * Removes the rows of the changesets the iterator visits (after a rollback script undid them).
     */
    protected void removeRunStatus(ChangeLogIterator iterator, Contexts contexts, LabelExpression labelExpression,
                                   Database database) throws LiquibaseException {
        iterator.run(new ChangeSetVisitor() {
            @Override
            public Direction getDirection() {
                // Reverse, so rows are removed newest first, in the order a rollback runs.
                return Direction.REVERSE;
            }

            @Override
            public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
                              Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
                // Only the tracking row goes here; no rollback statement runs, because the script
                // has already undone the changes.
                database.removeRanStatus(changeSet);
            }
        }, new RuntimeEnvironment(database, contexts, labelExpression));
        // One commit after the whole walk makes all the row removals permanent together.
        database.commit();
    }

    protected void logSuccess(DatabaseChangeLog changeLog, RollbackReportParameters rollbackReportParameters) {
        rollbackReportParameters.setSuccess(true);
        rollbackReportParameters.getOperationInfo().setOperationOutcome("success");
        Scope.getCurrentScope().getLog(getClass()).info("Rollback of changelog " + changeLog.getFilePath() + " completed successfully.");
    }

    protected void setRollbackReportException(RollbackReportParameters rollbackReportParameters, Exception exception,
                                              Database database) {
        rollbackReportParameters.setRollbackException(new ExceptionDetails(exception, ExceptionDetails.findSource(database)));
    }

    /**
     * The rollback script's text with the changelog parameters expanded.
     */
    protected String getRollbackScriptContents(String rollbackScript, String executorName,
                                               ChangeLogParameters changeLogParameters, DatabaseChangeLog changeLog)
            throws LiquibaseException {
        Scope.getCurrentScope().getLog(getClass()).fine("Reading rollback script " + rollbackScript + " for executor " + executorName);
        try {
            // getExisting reports a missing script as an IOException, which is turned into the
            // LiquibaseException below.
            Resource resource = Scope.getCurrentScope().getResourceAccessor().getExisting(rollbackScript);
            try (InputStream stream = resource.openInputStream()) {
                // Read in the configured file encoding, not the platform default.
                String contents = StreamUtil.readStreamAsString(stream, GlobalConfiguration.FILE_ENCODING.getCurrentValue().name());
                // With no changelog parameters the text is returned unexpanded, so parameter
                // references stay literal.
                return changeLogParameters == null ? contents : changeLogParameters.expandExpressions(contents, changeLog);
            }
        } catch (IOException e) {
            throw new LiquibaseException("Error reading rollback script " + rollbackScript + ": " + e.getMessage(), e);
        }
    }
}
