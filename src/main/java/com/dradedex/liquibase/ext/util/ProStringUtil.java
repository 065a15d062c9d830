package com.dradedex.liquibase.ext.util;

import java.net.URI;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers of the extension's commands and reports.
 */
public final class ProStringUtil {

    private ProStringUtil() {
    }

    /**
     * Marks a help text as belonging to a feature of this extension.
     */
    public static String markWithPro(String text) {
        return "[PRO] " + text;
    }

    /**
     * The path of a local file URI without its "file:" prefix; other URIs whole.
     */
    public static String stripUriPrefix(URI uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return Paths.get(uri).toString();
        }
        return uri.toString();
    }

    /**
     * The command line name of a command: "updateToTag" gives "update-to-tag", "rollback one update" gives
     * "rollback-one-update".
     */
    public static String buildCLICommandName(String camelCaseName) {
        if (camelCaseName == null) {
            return null;
        }
        return Arrays.stream(StringUtils.splitByCharacterTypeCamelCase(camelCaseName.trim()))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .map(String::toLowerCase)
                .collect(Collectors.joining("-"));
    }
}
