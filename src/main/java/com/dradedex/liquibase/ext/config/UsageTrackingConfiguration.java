package com.dradedex.liquibase.ext.config;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration for the usage data sent for license tracking: payload version, spool directory, whether delivery is
 * required, and the retry schedule.
 */
public class UsageTrackingConfiguration implements AutoloadedConfigurations {

    /**
     * Must be 1 or 2, since payloadVersion() rejects anything else and falls back to this value.
     */
    private static final int DEFAULT_PAYLOAD_VERSION = 2;

    /**
     * Retry schedule used when the configured value is unset or invalid.
     */
    private static final List<Long> DEFAULT_RETRY_DELAYS_MILLIS = List.of(1000L, 5000L, 25000L);

    /**
     * Read through payloadVersion() rather than directly, so out-of-range values are replaced by
     * the default.
     */
    public static final ConfigurationDefinition<Integer> PAYLOAD_VERSION;
    public static final ConfigurationDefinition<String> SPOOL_DIR;
    public static final ConfigurationDefinition<Boolean> REQUIRED;
    /**
     * Kept as a String because it holds a list; read through retryDelaysMillis(), which parses it.
     */
    public static final ConfigurationDefinition<String> RETRY_DELAYS_MILLIS;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.license.tracking");
        PAYLOAD_VERSION = builder
            .define("payloadVersion", Integer.class)
            .setDefaultValue(DEFAULT_PAYLOAD_VERSION)
            .setDescription("Version of the usage data sent for license tracking. "
                    + "2, the default, adds the versioned usage event (command, result, CLI version, hashed node, idempotency key) and never carries the license key. "
                    + "1 is the format Liquibase 5 sends; use it only if the server receiving usage does not read version 2.")
            .build();
        SPOOL_DIR = builder
            .define("spoolDir", String.class)
            .setDescription("Directory where usage that could not be delivered is saved. "
                    + "Saved usage is sent again at the start of the next run and removed once accepted. "
                    + "Unset, nothing is saved. "
                    + "Files are owner-only where the file system allows it; "
                + "version 1 usage can carry a pre-6 license key, so choose a directory only the running user can read.")
            .build();
        REQUIRED = builder
       .define("required", Boolean.class)
       .setDefaultValue(false)
       .setDescription("When true, a run whose usage is not accepted fails with LB-TRK-0001 instead of printing a warning. "
           + "Off by default, so a tracking failure never blocks a database operation.")
       .build();
        // The string default "1000,5000,25000" parses to the same three values as
        // DEFAULT_RETRY_DELAYS_MILLIS.
        RETRY_DELAYS_MILLIS = builder
            .define("retryDelaysMillis", String.class)
            .setDefaultValue("1000,5000,25000")
            .setDescription("Comma-separated waits, in milliseconds, between tries when the usage tracking server does not answer.")
            .setHidden(true)
            .build();
    }

    /**
     * The configured payload version, falling back to {@value #DEFAULT_PAYLOAD_VERSION} with a warning when the value is unset or is neither 1 nor 2, rather than failing, so a bad value does not break every run.
     */
    public static int payloadVersion() {
        Integer configured = PAYLOAD_VERSION.getCurrentValue();
        // Null is checked first so the comparisons never unbox a null Integer.
        if (configured != null && (configured == 1 || configured == 2)) {
            return configured;
        }
        // The warning also fires when the value is unset; configured prints as "null" in that
        // case.
        Scope.getCurrentScope()
            .getLog(UsageTrackingConfiguration.class)
            .warning("Ignoring invalid value '" + configured + "' for " + PAYLOAD_VERSION.getKey() + "; using " + DEFAULT_PAYLOAD_VERSION + ".");
        return DEFAULT_PAYLOAD_VERSION;
    }

    /**
     * The configured retry schedule, falling back to {@link #DEFAULT_RETRY_DELAYS_MILLIS} when unset or unparseable, and warning on a bad value rather than failing — the same posture as {@link #payloadVersion()}, so a mistyped value never breaks a run.
     */
    public static List<Long> retryDelaysMillis() {
        String configured = RETRY_DELAYS_MILLIS.getCurrentValue();
        List<Long> parsed = parseRetryDelaysMillis(configured);
        if (parsed != null) {
            return parsed;
        }
        Scope.getCurrentScope()
            .getLog(UsageTrackingConfiguration.class)
            .warning("Ignoring invalid value '" + configured + "' for " + RETRY_DELAYS_MILLIS.getKey()
                + "; expected a comma-separated list of non-negative numbers. Using the default schedule " + DEFAULT_RETRY_DELAYS_MILLIS + ".");
        // Falls back to the shared immutable List.of constant, so callers must not modify the
        // returned list.
        return DEFAULT_RETRY_DELAYS_MILLIS;
    }

    /**
     * Parses a comma-separated list of non-negative millisecond values into the retry schedule, or {@code null} when the value is blank, non-numeric, negative, or empty overall — signalling the caller to use {@link #DEFAULT_RETRY_DELAYS_MILLIS}. Spaces around each entry are tolerated.
     */
    private static List<Long> parseRetryDelaysMillis(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        List<Long> delays = new ArrayList<>();
        // split drops trailing empty strings, so "1000,5000," yields two entries, but ",1000" or
        // "1000,,5000" yields an empty entry that fails parsing and rejects the whole value.
        for (String entry : raw.split(",")) {
            String trimmed = entry.trim();
            long value;
            try {
                // Any single bad entry rejects the entire list rather than skipping that entry;
                // for example "1000,x" gives null.
                value = Long.parseLong(trimmed);
            } catch (NumberFormatException e) {
                return null;
            }
            // Zero is accepted, meaning a retry with no wait.
            if (value < 0) {
                return null;
            }
            delays.add(value);
        }
        // All entries are validated and delays is non-empty by then; this guard only matters if
        // split returned nothing, as for ",,".
        return delays.isEmpty() ? null : delays;
    }

}
