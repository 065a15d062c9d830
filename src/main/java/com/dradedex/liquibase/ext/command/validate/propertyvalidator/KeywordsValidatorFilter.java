/*
 * Rejects a changeset whose keywords attribute is present but blank or written as the word null,
 * and accepts it otherwise. A missing attribute passes, so the check only catches values that were
 * set without content.
 */
package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

/**
 * Validates the keywords attribute in changesets for strict mode violations.
 * 
 * Reads the attribute through the RawChangeSet interface.
 */
public class KeywordsValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {

        String keywords = changeSet.getKeywords();
        if (keywords != null) {
            // Trimming first means whitespace-only values such as "   " fail just like "".
            if (keywords.trim().length() == 0 || StringUtil.equalsWordNull(keywords)) {
                return createResult(
                        false, "keywords value cannot be null or empty in strict mode",
                        "keywordsEmptyOnStrictMode", "keywords", changeSet);
            }
        }
        return createResult(true, "Valid keywords value provided",
                "validKeywords", "keywords", changeSet);
    }
}
