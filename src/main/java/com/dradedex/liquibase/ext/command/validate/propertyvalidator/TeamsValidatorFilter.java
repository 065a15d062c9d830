/*
 * Rejects a teams attribute that is supplied but empty after trimming or equal to the word null,
 * and accepts the changeset in every other case, including when teams is absent.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

public class TeamsValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {

        String teams = changeSet.getTeams();
        if (teams != null) {
            // For example "  " and "null" both fail, while "dba" passes.
            if (teams.trim().length() == 0 || StringUtil.equalsWordNull(teams)) {
                return createResult(
                        false, "teams value cannot be null or empty in strict mode",
                        "teamsEmptyOnStrictMode", "teams", changeSet);
            }
        }
        return createResult(true, "Valid teams value provided",
                "validTeams", "teams", changeSet);
    }
}
