package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import com.dradedex.liquibase.ext.command.validate.contentextractor.ChangeSetContentExtractor;

import java.util.List;
import java.util.Set;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * Validates the attribute names parsed from a changeset.
 *
 * <p>The filter uses {@link ChangeSetContentExtractor#findInvalidAttributeNames(java.util.Set, String)}
 * to find the names that are not valid for the changeset's changelog format, and reports each
 * of them in the error message.</p>
 *
 * @see ChangeSetContentExtractor
 */
public class InvalidParameterNamesValidatorFilter implements ValidatorFilter {

    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {
        Set<String> parsedAttributeNames = changeSet.getAllParsedAttributeNames();

        // A null or empty name set skips the extractor entirely and yields the noAttributes result
        // instead of a check.
        if (parsedAttributeNames != null && !parsedAttributeNames.isEmpty()) {
            // Use ChangeSetContentExtractor to find invalid attribute names
            List<String> invalidAttributeNames =
                    ChangeSetContentExtractor.findInvalidAttributeNames(parsedAttributeNames, changeSet.getChangeLogFormat());

            // An empty list from the extractor means every parsed name is allowed for this
            // changelog format.
            if (invalidAttributeNames.isEmpty()) {
                return createResult(true, "All attribute names are valid", "validAttributeNames", "attributeNames", changeSet);
            }

            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Invalid attribute name(s) found in changeset");
            // Each invalid name gets its own tab-indented line, in the order the extractor
            // returned them, so two bad names give a header plus two bullet lines.
            for (String invalidAttributeName : invalidAttributeNames) {
                errorMessage
                        .append("\n\t- '")
                        .append(invalidAttributeName)
                        .append("' is not a valid changeset attribute. Learn more: https://docs.liquibase.com/community/user-guide-5-0/what-are-attributes");
            }
            return createResult(false, errorMessage.toString(), "invalidAttributeNames", "attributeNames", changeSet);
        }
        return createResult(true, "No attribute to validate", "noAttributes", "attributeNames", changeSet);
    }
}
