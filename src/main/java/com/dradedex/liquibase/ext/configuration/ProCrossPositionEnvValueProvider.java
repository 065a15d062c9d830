package com.dradedex.liquibase.ext.configuration;

import java.util.Locale;

import liquibase.Scope;
import liquibase.configuration.AbstractConfigurationValueProvider;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.ProvidedValue;
import liquibase.util.StringUtil;

/**
 * Resolves command-local configuration keys ({@code liquibase.command.<argName>}) from the short-form environment
 * variable {@code LIQUIBASE_<ARG_NAME>}, unless {@code liquibase.<argName>} is a registered global.
 */
public class ProCrossPositionEnvValueProvider extends AbstractConfigurationValueProvider {

    private static final String COMMAND_PREFIX = "liquibase.command.";
    private static final String GLOBAL_PREFIX = "liquibase.";
    private static final String SOURCE_DESCRIPTION = "Cross-position environment variable";


    /**
     * The value 140 sets where this provider sits among the other value providers when several
     * supply the same key.
     */
    @Override
    public int getPrecedence() {
        return 140;
    }

    /**
     * Resolves {@code liquibase.command.<argName>} lookups against the uppercase-underscored env var
     * {@code LIQUIBASE_<ARG_NAME>}.
     */
    @Override
    public ProvidedValue getProvidedValue(String... keyAndAliases) {
        // A null or empty key list yields no value rather than an error.
        if (keyAndAliases == null || keyAndAliases.length == 0) {
            return null;
        }

        for (String requested : keyAndAliases) {
            if (requested == null) {
                continue;
            }
            String argName = extractArgName(requested);
            if (argName == null) {
                continue;
            }

            // Don't shadow bare globals: where the same name is a registered global, this provider stands down.
            if (isRegisteredGlobal(argName)) {
                continue;
            }

            String envName = toEnvVariable(argName);
            String value = lookupEnv(envName);
            // An env var that is set but empty counts as absent, so lookup continues with the next
            // alias.
            if (value != null && !value.isEmpty()) {
                // The first alias with a non-empty value wins, and the returned value keeps the
                // requested key, not the canonical one.
                return new ProvidedValue(requested, envName, value, SOURCE_DESCRIPTION, this);
            }
        }
        return null;
    }

    /** Overridable so env values can be supplied without reading the process environment. */
    protected String lookupEnv(String envName) {
        return System.getenv(envName);
    }

    /**
     * Returns the {@code <argName>} part of a {@code liquibase.command.<argName>} key; returns {@code null} for any other
     * key, including keys with further segments after {@code liquibase.command.}.
     */
    static String extractArgName(String key) {
        // The prefix is matched case-insensitively, but the tail is taken from the original key so
        // the arg name keeps its case.
        String lower = key.toLowerCase(Locale.ROOT);
        if (!lower.startsWith(COMMAND_PREFIX)) {
            return null;
        }
        String tail = key.substring(COMMAND_PREFIX.length());
        // Any further '.' in the tail means the key is deeper than command-local — leave it to other providers.
        if (tail.indexOf('.') >= 0) {
            return null;
        }
        return tail;
    }

    /**
     * Returns {@code true} when {@code argName} resolves to a registered bare global key — i.e. {@code liquibase.<argName>} is itself a registered configuration definition.
     */
    private static boolean isRegisteredGlobal(String argName) {
        LiquibaseConfiguration config = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        // Without a LiquibaseConfiguration singleton, nothing counts as global, and the env var is
        // used.
        if (config == null) {
            return false;
        }
        ConfigurationDefinition<?> def = config.getRegisteredDefinition(GLOBAL_PREFIX + argName);
        return def != null;
    }

    /**
     * {@code <argName>} in kebab-case, then dots/hyphens to underscores, then uppercased, prefixed with {@code LIQUIBASE_}.
     * No {@code COMMAND_} token — the short form carries no scope in the env var name.
     */
    static String toEnvVariable(String argName) {
        // Example: "driverPropertiesFile" becomes "driver-properties-file", then
        // "LIQUIBASE_DRIVER_PROPERTIES_FILE".
        return "LIQUIBASE_" + StringUtil.toKabobCase(argName).replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT);
    }
}
