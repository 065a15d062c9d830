package com.dradedex.liquibase.ext.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads facts about a stored object from the SQL that creates it.
 */
public final class ObjectSqlFileUtil {

    private ObjectSqlFileUtil() {
    }

    /**
     * The schema that qualifies the object of the given type (e.g. "PACKAGE BODY") where the SQL
     * names it, as in "create package body hr.pkg"; null when the name is not qualified.
     */
    public static String findSchemaName(String sql, String type) {
        if (sql == null || type == null || type.isBlank()) {
            return null;
        }
        // The type's words may be split by any whitespace in the SQL, so "package\n  body" matches
        // "PACKAGE BODY".
        String typePattern = String.join("\\s+", type.trim().split("\\s+"));
        Pattern pattern = Pattern.compile("\\b" + typePattern
                + "\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?\"?([A-Za-z0-9_$#]+)\"?\\s*\\.\\s*\"?[A-Za-z0-9_$#]+",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(sql);
        // Only the first match counts. Quotes around the schema are not part of the result, so
        // "\"HR\".pkg" gives HR.
        return matcher.find() ? matcher.group(1) : null;
    }
}
