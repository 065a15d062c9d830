package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.validate.RawChangeSet;

/**
 * Validates that attribute tokens use the correct syntax for SQL format changelogs.
 *
 * This filter detects invalid syntax patterns that users might try in SQL files.
 * Standard tokens (id, author, etc.) and custom attributes must use format:property:value
 *
 * Note: This filter only applies to SQL format changelogs. Other formats are accepted
 * without validation.
 *
 * Examples of invalid syntax (SQL format):
 *   - id=value        (equals not allowed)
 *   - author>value    (greater-than not allowed)
 *   - id$value        (dollar not allowed)
 */
public class InvalidSyntaxValidatorFilter implements ValidatorFilter {

    private static final String INVALID_SYNTAX_MSG = "Invalid syntax found in changeset";
    private static final String INVALID_SYNTAX_ERROR_MSG =
            "%n\t- '%s': SQL format requires ':' separator, not '%s'. Example: property:value";
    private static final String VALID_SYNTAX_MSG = "All properties use valid syntax";

    /**
     * Non-SQL formats pass with an empty message; the format comparison ignores case, so "SQL" is
     * checked too.
     */
    @Override
    public ChangeSetFilterResult accepts(RawChangeSet changeSet) {
        // This filter only applies to SQL format changelogs
        if (!"sql".equalsIgnoreCase(changeSet.getChangeLogFormat())) {
            return createResult(true, "", "notSqlFormat", "syntax", changeSet);
        }

        // Find tokens with invalid syntax
        List<String> invalidTokens = findInvalidSyntaxTokens(changeSet);

        if (invalidTokens.isEmpty()) {
            return createResult(true, VALID_SYNTAX_MSG, "validSyntax", "syntax", changeSet);
        }

        // Build error message for invalid syntax
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(INVALID_SYNTAX_MSG);

        for (String token : invalidTokens) {
            String separator = extractSeparator(token);
            // Each token is listed with the first offending character, for example "id=value"
            // reports '='.
            errorMessage.append(String.format(INVALID_SYNTAX_ERROR_MSG, token, separator));
        }

        return createResult(false, errorMessage.toString(), "invalidSyntax", "syntax", changeSet);
    }

    /**
     * Finds tokens with invalid syntax using the ChangeSet object.
     * Examples:
     *   - Valid: id, author, mycustom_attribute, username
     *   - Invalid: id=value, counter>123, b.value
     *
     * @param changeSet The RawChangeSet containing the parsed attributes
     * @return List of tokens with invalid syntax (with separators), empty if all are valid
     */
    private List<String> findInvalidSyntaxTokens(RawChangeSet changeSet) {
        List<String> invalidTokens = new ArrayList<>();

        // A null attribute set is treated like an empty one, so the changeset passes.
        if (changeSet.getAllParsedAttributeNames() == null) {
            return invalidTokens;
        }

        // Check each attribute name
        for (String attributeName : changeSet.getAllParsedAttributeNames()) {
            if (hasInvalidSyntax(attributeName)) {
                invalidTokens.add(attributeName);
            }
        }

        return invalidTokens;
    }

    /**
     * Checks if a token contains invalid syntax characters.
     * A token containing a colon is valid; otherwise it should contain only letters,
     * digits, underscores and whitespace.
     *
     * @param token The token to check for invalid syntax
     * @return true if the token has invalid syntax, false if it's valid
     */
    private boolean hasInvalidSyntax(String token) {
        // Null or blank tokens are never reported.
        if (token == null || token.trim().isEmpty()) {
            return false;
        }

        // Any colon anywhere makes the token valid, even if other characters are unusual, so
        // "id=a:b" passes.
        if (token.contains(":")) {
            return false;
        }

        // If no colon, check for any invalid characters
        for (char c : token.toCharArray()) {
            // Whitespace is allowed here, so "my attr" is valid, but a dot or equals sign is not.
            if (!Character.isLetterOrDigit(c) && c != '_' && !Character.isWhitespace(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Extracts the first separator found in a token.
     * This returns the first character that is neither a letter, a digit nor an underscore.
     *
     * @param token The token containing invalid syntax
     * @return The separator character as a string, or "?" if none is found
     */
    private String extractSeparator(String token) {
        // Only reachable with tokens already flagged, so a real separator is normally found.
        if (token == null || token.isEmpty()) {
            return "?";
        }

        // Find the first non-alphanumeric character
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // Unlike hasInvalidSyntax, whitespace counts as a separator here, so "a b=c" reports '
            // ' rather than '='.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return String.valueOf(c);
            }
        }

        // Fallback when no such character exists; the message then shows '?'.
        return "?";
    }
}
