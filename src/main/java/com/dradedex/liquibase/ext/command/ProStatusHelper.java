/*
 * Static helpers that turn a changeset's attributes into strings and write them as indented
 * "name:value" lines for verbose status output. Each public entry point returns early without a
 * valid licence or without requested attributes, then calls a package-private worker that does no
 * licence check. resolveAttributes builds an insertion-ordered map of trimmed values capped at 128
 * characters. writeChangeSetDetails then walks the requested list in order and looks each name up
 * in that map.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.ContextExpression;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RollbackContainer;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.util.StreamUtil;

import org.apache.commons.lang3.StringUtils;

public class ProStatusHelper {

    /**
     * Indentation plus some room for the '-'
     */
    private static final String ATTRIBUTE_INDENT = "       - ";

    private ProStatusHelper() {
    }

    /**
     * Writes selected changeset attribute details.
     */
    public static void appendChangeSetDetails(
            OutputStreamWriter out,
            List<String> requestedAttributes,
            Map<String, String> resolvedAttributeValues,
            boolean attributesAreDefaulted) throws IOException {
        // Nothing is written when the licence is invalid or the list is null or empty; a null
        // value map is still allowed through.
        if (!LicenseServiceUtils.isProLicenseValid() || requestedAttributes == null || requestedAttributes.isEmpty()) {
            return;
        }
        writeChangeSetDetails(out, requestedAttributes, resolvedAttributeValues, attributesAreDefaulted);
    }

    /**
     * The attribute lines behind the licence check.
     */
    static void writeChangeSetDetails(OutputStreamWriter out, List<String> requestedAttributes,
                                      Map<String, String> resolvedAttributeValues, boolean attributesAreDefaulted) throws IOException {

        for (String attribute : requestedAttributes) {
            // A null map counts as every value missing. With attributesAreDefaulted, missing
            // values are skipped; without it, each one still prints as "       - teams:" with
            // nothing after the colon.
            String value = resolvedAttributeValues == null ? null : resolvedAttributeValues.get(attribute);
            if (value == null && attributesAreDefaulted) {
                continue;
            }
            out.append(ATTRIBUTE_INDENT)
                    .append(attribute)
                    .append(":")
                    .append(value == null ? "" : value)
                    .append(StreamUtil.getLineSeparator());
        }
    }

    /**
     * Resolves the requested attribute values for a changeset.
     * Attributes that fail to resolve are logged and skipped.
     */
    public static Map<String, String> resolveAttributeValues(
            ChangeSet changeSet,
            List<String> requestedAttributes
    ) {
        Map<String, String> resolved = new LinkedHashMap<>();
        // Returns an empty LinkedHashMap rather than null when unlicensed or given a null list, so
        // callers can read it without a null check.
        if (!LicenseServiceUtils.isProLicenseValid() || requestedAttributes == null) {
            return resolved;
        }
        return resolveAttributes(changeSet, requestedAttributes);
    }

    /**
     * The attribute values behind the licence check.
     */
    static Map<String, String> resolveAttributes(ChangeSet changeSet, List<String> requestedAttributes) {
        // LinkedHashMap keeps the requested order, although the writer reads values by name in its
        // own list order.
        Map<String, String> resolved = new LinkedHashMap<>();

        for (String attribute : requestedAttributes) {
            try {
                // trimToNull turns null, empty and whitespace-only values into null, so an
                // attribute set to "  " is left out of the map.
                String value = StringUtils.trimToNull(resolveAttributeValue(changeSet, attribute));
                if (value != null) {
                    // The cap applies after trimming: a 200-character comment keeps its first 128
                    // characters.
                    if (value.length() > 128) {
                        value = value.substring(0, 128);
                    }
                    resolved.put(attribute, value);
                }
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(ProStatusHelper.class).warning(
                        "Unable to resolve status attribute '" + attribute + "' for changeset " + changeSet.toString(false), e);
            }
        }
        return resolved;
    }

    private static String resolveAttributeValue(ChangeSet changeSet, String attribute) {
        // Names match exactly and case-sensitively; "label", "context" and "contextfilter" are
        // aliases, and any unknown name yields null and is omitted.
        switch (attribute) {
            case "labels":
            case "label":
                return changeSet.getLabels() == null || changeSet.getLabels().isEmpty() ? null : changeSet.getLabels().toString();
            case "context":
            case "contexts":
            case "contextfilter":
                ContextExpression contextFilter = changeSet.getContextFilter();
                return contextFilter == null || contextFilter.isEmpty() ? null : contextFilter.toString();
            case "teams":
                // Teams, releases, keywords, conditions and the end delimiter only exist on
                // ProChangeSet; for a plain ChangeSet they resolve to null.
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getTeams() : null;
            case "releases":
                 return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getReleases() : null;
            case "keywords":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getKeywords() : null;
            case "conditions":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getConditions() : null;
            case "runwith":
                return changeSet.getRunWith();
            case "runonchange":
                // Always "true" or "false", never null, so this attribute always appears when
                // requested.
                return String.valueOf(changeSet.isRunOnChange());
            case "enddelimiter":
                return changeSet instanceof ProChangeSet ? ((ProChangeSet) changeSet).getEndDelimiter() : null;
            case "rollback":
                // A rollback with two changes serialized as dropTable and sql is described as
                // "dropTable, sql".
                return describeRollback(changeSet.getRollback());
            case "comments":
                return changeSet.getComments();
            default:
                return null;
        }
    }

    private static String describeRollback(RollbackContainer rollback) {
        // A missing rollback, or one without changes, gives null, so the rollback attribute is
        // omitted.
        if (rollback == null || rollback.getChanges() == null || rollback.getChanges().isEmpty()) {
            return null;
        }

        return rollback.getChanges().stream()
                .map(LiquibaseSerializable::getSerializedObjectName)
                .collect(Collectors.joining(", "));
    }
}
