/*
 * Fails the changeset through createResult when its releases attribute was given but holds only
 * whitespace or the word null. An absent attribute, read as null, is accepted.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

/**
 * Validates the releases attribute in changesets for strict mode violations.
 * 
 * Reads the attribute through the RawChangeSet interface.
 */
public class ReleasesValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {

        String releases = changeSet.getReleases();
        // Null means the attribute was never set, which is allowed; only a supplied value is
        // checked.
        if (releases != null) {
            if (releases.trim().length() == 0 || StringUtil.equalsWordNull(releases)) {
                return createResult(
                        false, "releases value cannot be null or empty in strict mode",
                        "releasesEmptyOnStrictMode", "releases", changeSet);
            }
        }
        return createResult(true, "Valid releases value provided",
                "validReleases", "releases", changeSet);
    }

}
