package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandOverride;
import liquibase.command.CommandScope;
import liquibase.command.core.StatusCommandStep;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StreamUtil;

@CommandOverride(override = StatusCommandStep.class)
public class ProStatusCommandStep extends StatusCommandStep {

    @Override
    public List<Class<?>> requiredDependencies() {
        // Copied into a new list so adding the filter arguments does not change the list the
        // parent returned.
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(ChangesetAttributeFilterArguments.class);
        return deps;
    }

    @Override
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    @Override
    protected Map<String, String> resolveVerboseAttributeValues(ChangeSet changeSet, List<String> requestedAttributes) {
        // Without a valid Pro license, no attribute values are resolved and verbose output shows
        // only the base details.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return Collections.emptyMap();
        }
        return ProStatusHelper.resolveAttributeValues(changeSet, requestedAttributes);
    }

    @Override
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

    @Override
    protected void appendVerboseStatusFooter(OutputStreamWriter out) throws IOException {
        // The footer line is written only under a valid Pro license.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }
        out.append("INFO: For more concise 'status' output, drop the '--verbose' flag")
                .append(StreamUtil.getLineSeparator());
    }
}
