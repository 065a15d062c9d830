package com.dradedex.liquibase.ext.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.StringUtil;

/**
 * String helpers shared by the commands, reports, flow files and native tool runners.
 */
public final class ProStringUtil {

    /**
     * Put in front of the help text of arguments and commands that need a Pro license.
     */
    private static final String PRO_MARK = "[PRO] ";

    private ProStringUtil() {
    }

    /**
     * Marks a command or argument description as a Pro feature in the help output.
     */
    public static String markWithPro(String description) {
        return PRO_MARK + description;
    }

    /**
     * Turns a resource URI into the plain path shown to users: a {@code file:} URI gives the local
     * file system path, any other URI (for example {@code s3://...}) is kept as it is. A null URI
     * gives null.
     */
    public static String stripUriPrefix(URI uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
                return Paths.get(uri).toString();
            } catch (IllegalArgumentException e) {
                // Not a hierarchical file URI (e.g. "file:relative/path"): keep its path part.
                return uri.getSchemeSpecificPart();
            }
        }
        return uri.toString();
    }

    /**
     * Percent-encodes a value (user name, password) so that it can be put into the user-info part
     * of a connection URL. The field name only names the value in the error message.
     */
    public static String percentEncodeString(String value, String fieldName) {
        try {
            // URLEncoder writes form encoding: a space becomes '+', which a URL's user info would
            // read literally, so it is written as %20 instead.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new UnexpectedLiquibaseException("Unable to percent-encode the " + fieldName, e);
        }
    }

    /**
     * Turns a camelCase command name into the name typed on the command line, for example
     * "updateToTag" into "update-to-tag". The words of a nested command ("init project") are each
     * converted and stay separated by a space. A null name gives null.
     */
    public static String buildCLICommandName(String camelCaseName) {
        if (camelCaseName == null) {
            return null;
        }
        // Example: " init  project " becomes "init project", and "updateToTag" becomes
        // "update-to-tag". Locale.ROOT keeps the lower-casing the same under every default locale.
        return Arrays.stream(camelCaseName.trim().split("\\s+"))
                .map(word -> StringUtil.join(StringUtil.splitCamelCase(word), "-").toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }
}
