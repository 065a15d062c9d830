package com.dradedex.liquibase.ext.config;

import java.util.Locale;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of switching to a changeset's run-as role.
 */
public class RoleSwitchingConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<String> ON_FAILURE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.roleSwitching");
        ENABLED = builder.define("enabled", Boolean.class)
                .setDescription("Switch to the role a changeset names before running it.")
                .setDefaultValue(false)
                .build();
        ON_FAILURE = builder.define("onFailure", String.class)
                .setDescription("What to do when the role cannot be switched: HALT, WARN or IGNORE.")
                .setDefaultValue("HALT")
                .build();
    }

    public static boolean isRoleSwitchingEnabled() {
        return Boolean.TRUE.equals(ENABLED.getCurrentValue());
    }

    public static String getOnFailureMode() {
        String mode = ON_FAILURE.getCurrentValue();
        return mode == null ? "HALT" : mode.trim().toUpperCase(Locale.ROOT);
    }

    public static boolean shouldHaltOnFailure() {
        return "HALT".equals(getOnFailureMode());
    }
}
