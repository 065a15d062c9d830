/*
 * Turns a flat list of changelog validation results into a readable report. groupErrorsByChangeset
 * buckets the results by a change set key, and formatGroupedErrors prints one section per bucket.
 * Each section has a header from buildChangeSetHeader followed by one bullet per error. Results
 * whose change set has author and id both "unknown" count as resource errors: they get their own
 * buckets and shorter headers.
 */
package com.dradedex.liquibase.ext.command.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

public class ValidateCommandStepHelper {

    public static Map<String, List<ChangeSetFilterResult>> groupErrorsByChangeset(List<ChangeSetFilterResult> validationErrors) {
        // LinkedHashMap keeps groups in the order their first error appeared, so the formatted
        // report follows the input order.
        Map<String, List<ChangeSetFilterResult>> changeSetValidationErrors = new LinkedHashMap<>();
        
        for (ChangeSetFilterResult result : validationErrors) {
            RawChangeSet changeSet = result.getChangeSet();
            String changeSetKey;
            
            if (changeSet != null) {
                // Create a unique key: author:id:filePath
                String filePath = changeSet.getFilePath() != null ? changeSet.getFilePath() : "unknown";
                // For example, author "dev", id "1" and path "db/changelog.xml" give the key
                // "dev:1:db/changelog.xml"; a null path becomes "unknown".
                changeSetKey = changeSet.getAuthor() + ":" + changeSet.getId() + ":" + filePath;
                
                // For resource errors involving same changeset, add display name to make key unique
                // This ensures multiple resource errors (like rollbackSqlFile) are grouped separately
                if (isResourceError(changeSet)) {
                    // Resource errors all share "unknown:unknown", so appending the display name
                    // separates them, e.g. "unknown:unknown:x.xml:rollbackSqlFile" vs
                    // ":include/includeAll".
                    changeSetKey = changeSetKey + ":" + result.getDisplayName();
                }
            } else {
                // All results without a change set fall into one shared "unknown" group.
                changeSetKey = "unknown";
            }
            
            if (!changeSetValidationErrors.containsKey(changeSetKey)) {
                changeSetValidationErrors.put(changeSetKey, new ArrayList<>());
            }
            changeSetValidationErrors.get(changeSetKey).add(result);
        }
        
        return changeSetValidationErrors;
    }

    public static String formatGroupedErrors(Map<String, List<ChangeSetFilterResult>> changeSetValidationErrors) {
        StringBuilder errorMessage = new StringBuilder("Validate analysis has identified the following validation errors:\n\n");
        
        for (Map.Entry<String, List<ChangeSetFilterResult>> entry : changeSetValidationErrors.entrySet()) {
            String changeSetKey = entry.getKey();
            List<ChangeSetFilterResult> errors = entry.getValue();
            
            // Build header with changeset ID, file path, and line number
            errorMessage.append(buildChangeSetHeader(changeSetKey, errors));
            
            for (ChangeSetFilterResult error : errors) {
                // Each error line has the form "  - displayName: message", and a blank line ends
                // the group.
                errorMessage.append(String.format("  - %s: %s\n", error.getDisplayName(), error.getMessage()));
            }
            errorMessage.append("\n");
        }
        
        return errorMessage.toString();
    }

    public static String buildChangeSetHeader(String changeSetKey, List<ChangeSetFilterResult> errors) {
        // Without errors there is no change set to inspect, so the raw grouping key is shown
        // instead.
        if (errors.isEmpty()) {
            return String.format("Changeset '%s':\n", changeSetKey);
        }
        
        // Only the first error is inspected; every result in a group has the same key, hence the
        // same author, id and path.
        RawChangeSet changeSet = errors.get(0).getChangeSet();
        if (changeSet != null) {
            // For resource errors, use simpler message without changeset ID
            // Check if this is a resource error by checking author/id="unknown" combination
            if (isResourceError(changeSet)) {
                String displayName = errors.get(0).getDisplayName();
                // Resource errors with any other display name fall through to the ordinary
                // "Changeset 'unknown:unknown'" header.
                if ("include/includeAll".equals(displayName) || "rollbackSqlFile".equals(displayName)) {
                    return "Missing Resource:\n";
                } else if ("circular include".equals(displayName)) {
                    return "Circular Include:\n";
                }
            }
            
            String displayKey = changeSet.getAuthor() + ":" + changeSet.getId();
            // A location is added only for a non-empty path and a positive line, e.g. "Changeset
            // 'dev:1' at db/changelog.xml:12:".
            if (changeSet.getFilePath() != null && !changeSet.getFilePath().isEmpty() && changeSet.getStartLineNumber() > 0) {
                return String.format("Changeset '%s' at %s:%d:\n", 
                    displayKey, 
                    changeSet.getFilePath(), 
                    changeSet.getStartLineNumber());
            } else {
                return String.format("Changeset '%s':\n", displayKey);
            }
        } else {
            return String.format("Changeset '%s':\n", changeSetKey);
        }
    }


    /**
     * Determines if a RawChangeSet represents a resource error, i.e. both its author and id are "unknown".
     */
    private static boolean isResourceError(RawChangeSet changeSet) {
        return "unknown".equals(changeSet.getAuthor()) && "unknown".equals(changeSet.getId());
    }
}
