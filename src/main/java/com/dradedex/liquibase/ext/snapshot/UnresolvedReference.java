package com.dradedex.liquibase.ext.snapshot;

/**
 * An immutable description of one unresolved reference. Equality covers all six components, and
 * the validator relies on that to remove duplicates.
 */
public record UnresolvedReference(
    String sourceObjectType,
    String sourceObjectName,
    String attributeName,
    String unresolvedRef,
    String referencedType,
    String referencedName
) {
    /**
     * Extracts the type name from a snapshotId.
     * For example: "liquibase.structure.core.Column#12345" -> "Column"
     */
    public static String extractReferencedType(String ref) {
        if (ref == null || ref.isEmpty()) {
            return "Unknown";
        }

        // The format is "type#id" - extract the part before the '#' and then get the class name
        int hashIndex = ref.indexOf('#');
        // A '#' at index 0 gives an empty class part and is treated as having no type. A class
        // name without a dot is returned whole.
        if (hashIndex > 0) {
            String className = ref.substring(0, hashIndex);
            // Get just the simple class name (last part after the last '.')
            int lastDot = className.lastIndexOf('.');
            return lastDot > 0 ? className.substring(lastDot + 1) : className;
        }

        return "Unknown";
    }

    /**
     * Extracts the snapshotId from a string reference that contains "type#id" format.
     * For example: "liquibase.structure.core.Column#12345" -> "12345"
     * Returns null if the string doesn't contain a '#' or doesn't look like a snapshot reference.
     */
    public static String extractSnapshotId(String ref) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        int hashIndex = ref.indexOf('#');
        // Requires at least one character on each side of the first '#'. Anything after it,
        // including more '#' characters, becomes the id.
        if (hashIndex > 0 && hashIndex < ref.length() - 1) {
            return ref.substring(hashIndex + 1);
        }
        return null;
    }

    /**
     * Checks if a string looks like a potential Liquibase snapshot reference.
     * A snapshot reference has the format: package.ClassName#snapshotId
     * where package contains dots and snapshotId has no whitespace.
     */
    public static boolean isSnapshotReference(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        // Must be reasonably short
        if (value.length() > 300) {
            return false;
        }

        // Must NOT contain whitespace
        // This is a key differentiator from executable SQL
        if (value.contains(" ") || value.contains("\n") || value.contains("\t") || value.contains("\r")) {
            return false;
        }

        int hashIndex = value.indexOf('#');
        if (hashIndex <= 0 || hashIndex == value.length() - 1) {
            return false;
        }

        String className = value.substring(0, hashIndex);
        String snapshotId = value.substring(hashIndex + 1);

        // Class name must look like a Java class path (contains dots, starts lowercase)
        // e.g., "liquibase.structure.core.Column"
        if (!className.contains(".")) {
            return false;
        }

        // Package names start lowercase in Java
        if (!Character.isLowerCase(className.charAt(0))) {
            return false;
        }

        // SnapshotId should not contain SQL-like characters (parentheses, semicolons)
        // SQL statements typically have these, snapshotIds don't
        if (snapshotId.contains("(") || snapshotId.contains(")") ||
            snapshotId.contains(";") || snapshotId.contains(",") ||
            snapshotId.contains("'") || snapshotId.contains("\"")) {
            return false;
        }

        return true;
    }

    /**
     * Returns a formatted string for display.
     */
    public String toDisplayString() {
        // Uses "Type 'name'" when a name is known, otherwise the raw "class#id" key in quotes.
        String refDisplay;
        if (referencedName != null) {
            refDisplay = referencedType + " '" + referencedName + "'";
        } else {
            refDisplay = "'" + unresolvedRef + "'";
        }

        // The source type is lower-cased with the default locale, unlike the validator's keys,
        // which use Locale.ROOT.
        return String.format("%s: \"%s\" references %s",
            sourceObjectType.toLowerCase(),
            sourceObjectName,
            refDisplay);
    }
}
