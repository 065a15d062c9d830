package com.dradedex.liquibase.ext.reports;

import java.util.Locale;

import liquibase.database.jvm.JdbcConnection;

/**
 * Helpers shared by the operation reports.
 */
public final class ReportUtils {

    private static final String MASK = "*****";

    private ReportUtils() {
    }

    /**
     * The command line arguments as the reports show them: joined by spaces, with the values of secret arguments
     * (password, key, token, secret) masked and credentials taken out of URLs. Accepts "--name=value", "--name value"
     * and "name=value" forms; null gives an empty string.
     */
    public static String getDisplayArgs(String[] args) {
        if (args == null) {
            return "";
        }
        StringBuilder display = new StringBuilder();
        boolean maskNext = false;
        for (String arg : args) {
            // A null entry is dropped and adds no space.
            if (arg == null) {
                continue;
            }
            String shown;
            int equals = arg.indexOf('=');
            // The value after a bare secret flag is masked unless it starts with "-". For example,
            // "--password x" shows "--password *****".
            if (maskNext && !arg.startsWith("-")) {
                shown = MASK;
            } else if (equals > 0) {
                String name = arg.substring(0, equals);
                String value = arg.substring(equals + 1);
                shown = name + "=" + (isSecret(name) ? MASK : JdbcConnection.sanitizeUrl(value));
            } else {
                shown = arg.startsWith("-") ? arg : JdbcConnection.sanitizeUrl(arg);
            }
            // Set only by a "-" argument without "=" whose name is secret.
            maskNext = arg.startsWith("-") && equals < 0 && isSecret(arg);
            if (display.length() > 0) {
                display.append(' ');
            }
            display.append(shown);
        }
        return display.toString();
    }

    private static boolean isSecret(String name) {
        // Matched by substring in lower case, so "--referencePassword" is masked too. Locale.ROOT
        // keeps the lowering independent of the default locale.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("password") || lower.contains("passphrase") || lower.contains("secret")
                || lower.contains("token") || lower.contains("licensekey") || lower.contains("license-key")
                || lower.contains("apikey") || lower.contains("api-key");
    }
}
