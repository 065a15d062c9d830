package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

/**
 * Validates the conditions attribute in changesets for strict mode violations.
 * 
 * <p>This filter ensures that conditions values are not null or empty when provided.
 * Reads the attribute through the RawChangeSet interface.</p>
 */
public class ConditionsValidatorFilter implements ValidatorFilter {

    /**
     * A missing conditions attribute passes; only a value that is present but blank, or the word
     * null, fails. For example, "   " fails after trimming, while an absent attribute returns the
     * valid result.
     */
    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {
        String conditionsValue = changeSet.getConditions();

        if (conditionsValue != null) {
            // The trim check treats whitespace-only text as empty, and equalsWordNull catches a
            // literal null written as text.
            if (conditionsValue.trim().length() == 0 || StringUtil.equalsWordNull(conditionsValue)) {
                return createResult(false, "conditions value cannot be null or empty in strict mode",
                        "conditionsEmptyOnStrictMode", "conditions", changeSet);
            }
        }
        return createResult(true, "Valid conditions value provided", "validConditions", "conditions", changeSet);
    }
}
