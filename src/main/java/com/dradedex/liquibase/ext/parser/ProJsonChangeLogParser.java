package com.dradedex.liquibase.ext.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParserSupportedFileExtension;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.PrioritizedService;

/**
 * Pro JSON changelog parser that records the line numbers of changes in JSON changelogs,
 * using the Jackson streaming parser.
 *
 * This parser extends ProYamlChangeLogParser and only overrides JSON-specific parsing methods,
 * leveraging common YAML functionality for line number application.
 */
public class ProJsonChangeLogParser extends ProYamlChangeLogParser implements PrioritizedService {

    /**
     * Swaps the inherited extension list for the JSON one, so the YAML-based flow is reused for
     * JSON files.
     */
    @Override
    protected String[] getSupportedFileExtensions() {
        return ParserSupportedFileExtension.JSON_SUPPORTED_EXTENSIONS.toArray(new String[0]);
    }


    @Override
    protected Map<String, Integer> extractSqlContentLineNumbers(Resource changelog, String physicalChangeLogLocation) {
        // Extraction runs only when this scope flag is exactly TRUE and a Pro license is valid;
        // otherwise the empty map leaves every node without a line number.
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return new HashMap<>();
        }
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return new HashMap<>();
        }

        Map<String, Integer> lineNumbers = new HashMap<>();
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

        JsonFactory factory = new JsonFactory();

        try (InputStream stream = changelog.openInputStream();
             JsonParser parser = factory.createParser(stream)) {

            // Track current changeset context
            String currentAuthor = null;
            // Reset at each "id" field, together with changeIndex, so change indexes count from 0
            // within each changeset.
            String currentId = null;
            int changeIndex = 0;
            boolean inChangesArray = false;
            boolean inChangeObject = false;
            // Nesting depth of the changes array itself. In
            // {"databaseChangeLog":[{"changeSet":{"changes":[{...}]}}]} the array is at depth 5,
            // each change object at 6, and it returns to 5 when a change object closes.
            int changesArrayDepth = 0;
            String externalFilePath = null;
            boolean relativeToChangelogFile = true;
            boolean foundExternalFileFields = false;
            String currentChangeType = null;
            int currentChangeLineNumber = -1;

            while (!parser.isClosed()) {
                JsonToken token = parser.nextToken();
                if (token == null) {
                    break;
                }

                switch (token) {
                    case FIELD_NAME:
                        String fieldName = parser.getCurrentName();

                        // Extract author
                        if ("author".equals(fieldName)) {
                            // Advancing here consumes the value token, so the switch never sees
                            // it; getText then reads the scalar.
                            parser.nextToken();
                            currentAuthor = parser.getText();
                        }
                        // Extract id
                        else if ("id".equals(fieldName)) {
                            parser.nextToken();
                            currentId = parser.getText();
                            changeIndex = 0;
                        }
                        // Track when we enter changes array
                        else if ("changes".equals(fieldName)) {
                            parser.nextToken();
                            inChangesArray = true;
                            // Read after nextToken has moved onto START_ARRAY, so the depth is
                            // that of the array context rather than the enclosing object.
                            changesArrayDepth = parser.getParsingContext().getNestingDepth();
                        }
                        // A "sql" field always marks a sql change at this line
                        else if ("sql".equals(fieldName)) {
                            // Unlike the generic branch below, this overwrites any earlier type.
                            // For {"sql":{"sql":"..."}} the inner key wins and its line is kept.
                            if (inChangeObject && currentAuthor != null && currentId != null) {
                                currentChangeType = "sql";
                                currentChangeLineNumber = parser.getCurrentLocation().getLineNr();
                            }
                        }
                        // Extract external file path fields
                        else if ("path".equals(fieldName) || "sqlFile".equals(fieldName)) {
                            // For {"sqlFile":{"path":"a.sql"}} this first reads "{" from
                            // START_OBJECT. The nested "path" then replaces it with "a.sql", and
                            // the type stays "sqlfile".
                            parser.nextToken();
                            externalFilePath = parser.getText();
                            foundExternalFileFields = true;
                            if ("sqlFile".equals(fieldName) && inChangeObject) {
                                currentChangeType = "sqlfile";
                            }
                        }
                        else if ("relativeToChangelogFile".equals(fieldName)) {
                            parser.nextToken();
                            // A non-boolean value makes getBooleanValue throw. That ends the whole
                            // scan in the catch below, which keeps the entries already stored.
                            relativeToChangelogFile = parser.getBooleanValue();
                            foundExternalFileFields = true;
                        }
                        // Other change types use their own field name
                        else if (inChangeObject && currentChangeType == null && currentAuthor != null && currentId != null) {
                            // Only the first unclaimed field of a change object sets its type.
                            // Nested attributes such as "tableName" are ignored because the type
                            // is already set. The name is lowercased to match the lowercased node
                            // names in applySqlLineNumbersToChanges.
                            currentChangeType = fieldName.toLowerCase();
                            currentChangeLineNumber = parser.getCurrentLocation().getLineNr();
                        }
                        break;

                    case START_OBJECT:
                        // Entering a change object within changes array
                        if (inChangesArray && parser.getParsingContext().getNestingDepth() == changesArrayDepth + 1) {
                            // Per-change state is cleared here so nothing carries over from the
                            // previous change object.
                            inChangeObject = true;
                            foundExternalFileFields = false;
                            externalFilePath = null;
                            relativeToChangelogFile = true;
                            currentChangeType = null;
                            currentChangeLineNumber = -1;
                        }
                        break;

                    case END_OBJECT:
                        // Leaving a change object
                        if (inChangeObject && parser.getParsingContext().getNestingDepth() == changesArrayDepth) {
                            // If this was an external file reference, process it
                            if (foundExternalFileFields && externalFilePath != null &&
                                currentAuthor != null && currentId != null) {
                                // An external reference takes precedence over any captured line.
                                // It falls back to type "sqlfile" when no change-type field was
                                // seen.
                                processExternalFile(lineNumbers, resourceAccessor, changelog,
                                    externalFilePath, relativeToChangelogFile,
                                    currentAuthor, currentId, changeIndex, currentChangeType != null ? currentChangeType : "sqlfile");
                            }
                            // Otherwise use the line number we captured during parsing
                            else if (currentChangeType != null && currentChangeLineNumber > 0 &&
                                currentAuthor != null && currentId != null) {
                                // Same key format as the YAML extraction and the lookup in
                                // applySqlLineNumbersToChanges; for example, "alice:1:0:sql".
                                String changeKey = currentAuthor + ":" + currentId + ":" + changeIndex + ":" + currentChangeType;
                                lineNumbers.put(changeKey, currentChangeLineNumber);
                            }
                            // Incremented for every change object, including those with no entry,
                            // so indexes match each change's position in the array.
                            changeIndex++;
                            inChangeObject = false;
                        }
                        break;

                    case END_ARRAY:
                        // Exiting changes array
                        if (inChangesArray && parser.getParsingContext().getNestingDepth() == changesArrayDepth - 1) {
                            // After END_ARRAY, Jackson reports the parent context, one level above
                            // the array.
                            inChangesArray = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // If we can't extract line numbers, log and continue without them
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Could not extract SQL line numbers from JSON " + physicalChangeLogLocation + ": " + e.getMessage()
            );
        }

        // After a failure, this still returns whatever entries were stored before the exception.
        return lineNumbers;
    }

    /**
     * Process an external file reference (sqlFile, path) and add its line number mapping.
     */
    private void processExternalFile(Map<String, Integer> lineNumbers, ResourceAccessor resourceAccessor, Resource changelog,
                                    String externalFilePath, boolean relativeToChangelogFile,
                                    String author, String id, int changeIndex, String changeType) {
        try {
            // Resolve the path relative to changelog if needed
            String resolvedPath;
            // When relative, the path is joined to the changelog's directory. "db/changelog.json"
            // with "sql/a.sql" gives "db/sql/a.sql", with backslashes turned into forward slashes.
            if (relativeToChangelogFile) {
                String changelogPath = changelog.getPath();
                // Get directory of changelog file directly
                String changelogDir = "";
                // getParent is null for a bare file name such as "changelog.json", so the external
                // path is used unchanged.
                if (Paths.get(changelogPath).getParent() != null) {
                    changelogDir = Paths.get(changelogPath).getParent().toString();
                }
                // Only add path separator if changelogDir is not empty
                if (changelogDir.isEmpty()) {
                    resolvedPath = externalFilePath;
                } else {
                    resolvedPath = Paths.get(changelogDir, externalFilePath).toString().replace("\\", "/");
                }
            } else {
                // Use path as-is
                resolvedPath = externalFilePath;
            }

            // Try to verify file exists
            Resource externalFile = resourceAccessor.get(resolvedPath);
            if (externalFile != null && externalFile.exists()) {
                // Map to line 1 since we don't read external file content
                String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                lineNumbers.put(changeKey, 1);
            } else {
                // Log detailed warning if file doesn't exist
                Scope.getCurrentScope().getLog(getClass()).warning("External file not found: " + resolvedPath +
                               " for changeset " + id);
            }
        } catch (Exception e) {
            // Log the issue but don't fail parsing
            Scope.getCurrentScope().getLog(getClass()).warning("Failed to process external file " + externalFilePath +
                           " for changeset " + id + ": " + e.getMessage());
        }
    }

    /**
     * 15 is above the 10 that ProYamlChangeLogParser returns.
     */
    @Override
    public int getPriority() {
        // Higher priority than ProYamlChangeLogParser
        return 15;
    }
}
