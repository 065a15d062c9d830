/*
 * Runs the status command in place of the host's StatusCommandStep, leaving out unrun changesets
 * that the changeset attribute filters refuse. It prints either an up-to-date line or a count of
 * pending changesets. With --verbose, it also prints each changeset and its attribute lines,
 * followed by a footer. Every verbose hook checks the licence first: without a valid licence,
 * verbose output shrinks to the changeset lines alone.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.StatusCommandStep;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StreamUtil;

/**
 * Registered through CommandOverride, so the status command runs this step instead of the host's.
 */
@CommandOverride(override = StatusCommandStep.class)
public class ProStatusCommandStep extends StatusCommandStep {

    /**
     * The attributes verbose status shows, each when the changeset has a value.
     */
    private static final List<String> VERBOSE_ATTRIBUTES = Arrays.asList("labels", "contexts", "teams", "releases",
            "keywords", "conditions", "runwith", "runonchange", "enddelimiter", "rollback", "comments");

    @Override
    public List<Class<?>> requiredDependencies() {
        // Builds a new list rather than adding to the host's, then adds
        // ChangesetAttributeFilterArguments so it is resolved as a dependency before run.
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(ChangesetAttributeFilterArguments.class);
        return deps;
    }

    /**
     * The filters are built from the command scope's arguments and applied in run after the host
     * lists the unrun changesets.
     */
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    /**
     * The host's status, with the changesets the attribute filters refuse left out and, with --verbose, each
     * changeset's attribute lines and the footer.
     */
    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);
        DatabaseChangeLog changeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        ChangeLogParameters changeLogParameters = (ChangeLogParameters) commandScope.getDependency(ChangeLogParameters.class);
        List<ChangeSetFilter> attributeFilters = getAdditionalChangeSetFilters(commandScope);
        // The host's list is copied into an ArrayList so removeIf can drop entries from the copy.
        List<ChangeSet> unrunChangeSets = new ArrayList<>(listUnrunChangeSets(changeLogParameters.getContexts(), changeLogParameters.getLabels(), changeLog, database));
        // A changeset is dropped whenever refusal gives a non-null result for it, so it counts
        // neither toward the total nor in the verbose list.
        unrunChangeSets.removeIf(changeSet -> ChangesetAttributeFilterArguments.refusal(attributeFilters, changeSet) != null);

        // The writer uses OUTPUT_FILE_ENCODING and is flushed at the end, not closed.
        OutputStreamWriter out = new OutputStreamWriter(resultsBuilder.getOutputStream(), GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        // The target is the connection user name and the connection URL joined by '@', and it is
        // used in both summary lines.
        String target = database.getConnection().getConnectionUserName() + "@" + database.getConnection().getURL();
        if (unrunChangeSets.isEmpty()) {
            out.append(target).append(" is up to date").append(StreamUtil.getLineSeparator());
        } else {
            // The count is the number left after filtering; for 3 remaining it prints "3
            // changesets have not been applied to " plus the target.
            out.append(String.valueOf(unrunChangeSets.size())).append(" changesets have not been applied to ").append(target)
                    .append(StreamUtil.getLineSeparator());
            // Boolean.TRUE.equals treats an unset verbose flag as false; the details are only
            // reached when at least one changeset is pending.
            if (Boolean.TRUE.equals(commandScope.getArgumentValue(VERBOSE_ARG))) {
                for (ChangeSet changeSet : unrunChangeSets) {
                    out.append("     ").append(changeSet.toString(false)).append(StreamUtil.getLineSeparator());
                    // Passing true for attributesAreDefaulted makes the helper skip attributes
                    // that have no value instead of printing them empty.
                    appendVerboseChangeSetDetails(out, VERBOSE_ATTRIBUTES,
                            resolveVerboseAttributeValues(changeSet, VERBOSE_ATTRIBUTES), true);
                }
                // The footer is written once, after all the changesets.
                appendVerboseStatusFooter(out);
            }
        }
        out.flush();
    }

    protected Map<String, String> resolveVerboseAttributeValues(ChangeSet changeSet, List<String> requestedAttributes) {
        // Without a valid licence, an empty map is returned; the helper's own check would give the
        // same result, so this only skips the call.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return Collections.emptyMap();
        }
        return ProStatusHelper.resolveAttributeValues(changeSet, requestedAttributes);
    }

    protected void appendVerboseChangeSetDetails(
            OutputStreamWriter out,
            List<String> requestedAttributes,
            Map<String, String> resolvedAttributeValues,
            boolean attributesAreDefaulted) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        ProStatusHelper.appendChangeSetDetails(out, requestedAttributes, resolvedAttributeValues, attributesAreDefaulted);
    }

    /**
     * Reached once per verbose run, after the changeset loop.
     */
    protected void appendVerboseStatusFooter(OutputStreamWriter out) throws IOException {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        writeVerboseStatusFooter(out);
    }

    /**
     * The footer line behind the licence check.
     */
    static void writeVerboseStatusFooter(OutputStreamWriter out) throws IOException {
        // Written without a licence check; appendVerboseStatusFooter is the checked entry point
        // used by run.
        out.append("INFO: For more concise 'status' output, drop the '--verbose' flag")
                .append(StreamUtil.getLineSeparator());
    }
}
