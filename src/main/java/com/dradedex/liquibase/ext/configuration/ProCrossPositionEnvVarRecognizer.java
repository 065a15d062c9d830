package com.dradedex.liquibase.ext.configuration;

import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.core.EnvironmentVariableRecognizer;
import liquibase.util.StringUtil;

/**
 * Recognizes short-form Liquibase env vars (e.g. {@code LIQUIBASE_URL}, {@code LIQUIBASE_DRIVER_PROPERTIES_FILE}) whose
 * argument name is not a registered bare global key but is declared, by name or alias, on some registered command.
 *
 * <p>{@link ProCrossPositionEnvValueProvider} resolves such vars for command-local keys; this recognizer keeps them
 * from being treated as unknown.
 *
 * <p>The registered commands are checked at call time rather than against a fixed list of arguments.
 */
public class ProCrossPositionEnvVarRecognizer implements EnvironmentVariableRecognizer {

    /**
     * Must match the prefix ProCrossPositionEnvValueProvider.toEnvVariable produces, or vars it
     * reads would be reported as unknown.
     */
    private static final String ENV_PREFIX = "LIQUIBASE_";
    private static final String GLOBAL_PREFIX = "liquibase.";

    @Override
    public boolean recognizes(String environmentVariableName) {
        String argName = deriveShortFormArgName(environmentVariableName);
        if (argName == null) {
            return false;
        }
        if (isRegisteredGlobal(argName)) {
            // Bare globals are not claimed by this recognizer.
            return false;
        }
        // Only names declared on a command are claimed; any other LIQUIBASE_ var is left for other
        // recognizers.
        return isDeclaredOnAnyCommand(argName);
    }

    /**
     * Derives the short-form arg name from {@code environmentVariableName}. Returns {@code null} if the name doesn't start with {@code LIQUIBASE_}, if it uses the long form
     * ({@code LIQUIBASE_COMMAND_*}), if nothing follows the prefix, or if the camelCase conversion yields nothing.
     */
    private static String deriveShortFormArgName(String environmentVariableName) {
        if (environmentVariableName == null) {
            return null;
        }
        // Upper-casing first makes the prefix and COMMAND_ checks case-insensitive.
        String upper = environmentVariableName.toUpperCase(Locale.ROOT);
        if (!upper.startsWith(ENV_PREFIX)) {
            return null;
        }
        String remainder = upper.substring(ENV_PREFIX.length());
        // Long-form LIQUIBASE_COMMAND_* names are excluded so this recognizer only claims the
        // short form.
        if (remainder.isEmpty() || remainder.startsWith("COMMAND_")) {
            return null;
        }
        // Lower-casing before camel-casing maps "DRIVER_PROPERTIES_FILE" to
        // "driverPropertiesFile", the inverse of the provider's env-name conversion.
        String argName = StringUtil.toCamelCase(remainder.toLowerCase(Locale.ROOT));
        return argName == null || argName.isEmpty() ? null : argName;
    }

    /**
     * Mirrors ProCrossPositionEnvValueProvider.isRegisteredGlobal, so both classes skip the same
     * names; change them together.
     */
    private static boolean isRegisteredGlobal(String argName) {
        LiquibaseConfiguration config = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        if (config == null) {
            return false;
        }
        ConfigurationDefinition<?> def = config.getRegisteredDefinition(GLOBAL_PREFIX + argName);
        return def != null;
    }

    private static boolean isDeclaredOnAnyCommand(String argName) {
        // Looks up the commands on every call, so commands registered later are still seen.
        SortedSet<CommandDefinition> commands = Scope.getCurrentScope().getSingleton(CommandFactory.class).getCommands(false);
        for (CommandDefinition commandDef : commands) {
            SortedMap<String, CommandArgumentDefinition<?>> arguments = commandDef.getArguments();
            // The match is exact and case-sensitive against the derived camelCase name.
            if (arguments.containsKey(argName)) {
                return true;
            }
            boolean aliasMatch = arguments.values().stream()
                .anyMatch(argDef -> argDef.getAliases().contains(argName));
            if (aliasMatch) {
                return true;
            }
        }
        return false;
    }
}
