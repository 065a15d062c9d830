/*
 * Base for filters that match one comma-separated changeset attribute against a comma-separated
 * filter expression. The constructor trims the segments, strips a leading '@', lowercases them and
 * collects them into a set; subclasses supply the attribute text, and their overrides of
 * splitting, prefix stripping and noise detection apply the same way to both sides. A changeset
 * passes when any of its values is in the set, or when it has no values, unless every filter
 * segment began with '@'.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;

public abstract class SimpleAttributeChangeSetFilter implements ChangeSetFilter {

    private final String attributeName;
    /**
     * The trimmed expression is kept only for result messages.
     */
    private final String originalExpression;
    private final Set<String> filterValues;
    private final boolean requireExplicitAttribute;
    /**
     * False for an expression made only of commas and spaces, such as ' , ,', which then accepts
     * every changeset.
     */
    private final boolean hasAnyFilterSegment;

    protected SimpleAttributeChangeSetFilter(String attributeName, String filterExpression) {
        this.attributeName = attributeName;

        // A null or blank expression leaves no filter, so every changeset is accepted.
        if (filterExpression == null || filterExpression.trim().isEmpty()) {
            this.originalExpression = null;
            this.filterValues = null;
            this.requireExplicitAttribute = false;
            this.hasAnyFilterSegment = false;
        } else {
            this.originalExpression = filterExpression.trim();

            List<String> commaSegments = Arrays.stream(filterExpression.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();

            this.hasAnyFilterSegment = !commaSegments.isEmpty();
            this.requireExplicitAttribute = hasAnyFilterSegment && commaSegments.stream().allMatch(t -> t.startsWith("@"));

            // The split, strip and noise hooks run inside this constructor, before any subclass
            // fields are set, so overrides must not depend on them. For example, ' @Alpha , beta'
            // gives the set {alpha, beta}.
            this.filterValues = commaSegments.stream()
                    .flatMap(segment -> Arrays.stream(splitAttributeValue(segment)))
                    .map(String::trim)
                    .map(this::stripTokenPrefixes)
                    .map(String::toLowerCase)
                    .filter(s -> !s.isEmpty())
                    .filter(s -> !isNoiseToken(s))
                    .collect(Collectors.toSet());
        }
    }

    protected abstract String getChangeSetAttributeValue(ChangeSet changeSet);

    /**
     * Overriding this changes how both the filter segments and the changeset attribute are split.
     */
    protected String[] splitAttributeValue(String rawValue) {
        return rawValue.split(",");
    }

    protected String stripTokenPrefixes(String token) {
        // Only one leading '@' is removed, and the rest is trimmed, so '@ x' becomes 'x'.
        return token.startsWith("@") ? token.substring(1).trim() : token;
    }

    /**
     * By default no token is discarded.
     */
    protected boolean isNoiseToken(String lowercasedToken) {
        return false;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        if (filterValues == null || (!hasAnyFilterSegment && !requireExplicitAttribute)) {
            return new ChangeSetFilterResult(true, "No " + attributeName + " filter specified", this.getClass());
        }

        String rawValue = getChangeSetAttributeValue(changeSet);
        // Attribute values go through the same normalization as the filter values, so matching
        // ignores case and '@'.
        Set<String> changeSetValues = (rawValue == null || rawValue.trim().isEmpty()) ? Collections.emptySet() : Arrays.stream(splitAttributeValue(rawValue))
                .map(String::trim)
                .map(this::stripTokenPrefixes)
                .map(String::toLowerCase)
                .filter(s -> !s.isEmpty())
                .filter(s -> !isNoiseToken(s))
                .collect(Collectors.toSet());

        // A changeset with no values passes unless the filter requires an explicit '@' match.
        if (changeSetValues.isEmpty()) {
            if (requireExplicitAttribute) {
                return new ChangeSetFilterResult(false, "ChangeSet has no " + attributeName +
                        " attribute, but filter '" + originalExpression + "' requires an explicit '@' match", this.getClass());
            }
            return new ChangeSetFilterResult(true, "ChangeSet has no " + attributeName + " attribute", this.getClass());
        }

        // Any single shared value is enough: attribute 'Alpha,gamma' against filter 'alpha' is
        // accepted.
        for (String v : changeSetValues) {
            if (filterValues.contains(v)) {
                return new ChangeSetFilterResult(true, "ChangeSet " + attributeName + " '" + v +
                        "' matches filter", this.getClass());
            }
        }

        // The message quotes the raw attribute text rather than the normalized values.
        return new ChangeSetFilterResult(false, "ChangeSet " + attributeName + " '" + rawValue +
                "' does not match filter '" + originalExpression + "'", this.getClass());
    }
}
