package com.dradedex.liquibase.ext.util;

/**
 * Puts JSON text on one line: whitespace outside string values is dropped, string contents
 * (including escaped quotes) are kept as they are. Holds no state, so one instance can be shared
 * between threads.
 */
public class JsonMinifyUtil {

    public String minify(String json) {
        if (json == null) {
            return null;
        }
        // The output is never longer than the input, so the input length is enough capacity.
        StringBuilder out = new StringBuilder(json.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                out.append(c);
                // The character after a backslash is taken as it is, so \" does not end the
                // string. In \\" the quote does end it.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
