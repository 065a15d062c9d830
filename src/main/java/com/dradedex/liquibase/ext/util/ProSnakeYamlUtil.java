package com.dradedex.liquibase.ext.util;

import java.util.Set;

/**
 * Helpers for JSON written through SnakeYAML in flow style with double-quoted scalars.
 */
public final class ProSnakeYamlUtil {

    /**
     * Tags whose double-quoted value is a JSON literal (number, boolean or null) once the quotes
     * are dropped.
     */
    private static final Set<String> LITERAL_TAGS = Set.of("!!int", "!!float", "!!bool", "!!null");

    private ProSnakeYamlUtil() {
    }

    /**
     * SnakeYAML marks values it cannot write as plain strings with tags such as
     * {@code !!int "5"}, {@code !!bool "true"}, {@code !!timestamp "..."} or a class tag
     * {@code !!com.example.Type {...}}. This removes every such mark outside string values: numbers,
     * booleans and nulls lose their quotes as well, any other tagged value keeps its quoted or
     * nested form.
     */
    public static String removeClassTypeMarksFromSerializedJson(String json) {
        if (json == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(json.length());
        int i = 0;
        while (i < json.length()) {
            char c = json.charAt(i);
            // Strings are copied whole, so "!!" inside a value is left as it is.
            if (c == '"') {
                int end = endOfString(json, i);
                out.append(json, i, end);
                i = end;
            } else if (c == '!' && json.startsWith("!!", i)) {
                int tagEnd = i;
                // The tag runs to the next whitespace, e.g. "!!int" in !!int "5".
                while (tagEnd < json.length() && !Character.isWhitespace(json.charAt(tagEnd))) {
                    tagEnd++;
                }
                String tag = json.substring(i, tagEnd);
                int valueStart = tagEnd;
                while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
                    valueStart++;
                }
                // !!int "5" becomes 5. The quoted value must follow the tag after only whitespace,
                // otherwise the tag alone is dropped.
                if (LITERAL_TAGS.contains(tag) && valueStart < json.length() && json.charAt(valueStart) == '"') {
                    int end = endOfString(json, valueStart);
                    out.append(json, valueStart + 1, end - 1);
                    i = end;
                } else {
                    // Only the tag and the whitespace after it are dropped. The loop then copies
                    // the value, so !!timestamp "x" leaves "x".
                    i = valueStart;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Index just past the closing quote of the double-quoted string starting at {@code start}, or
     * the text length if it is not closed.
     */
    private static int endOfString(String json, int start) {
        int i = start + 1;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '\\') {
                // This skips the escaped character, so \" does not end the string. A trailing
                // backslash steps past the end, and the text length is returned.
                i += 2;
            } else if (c == '"') {
                return i + 1;
            } else {
                i++;
            }
        }
        return json.length();
    }
}
