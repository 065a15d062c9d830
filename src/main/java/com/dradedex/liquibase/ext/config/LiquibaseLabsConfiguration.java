package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.LicenseServiceUtils;

/**
 * The license settings: the license key (a pre-6 key or the text of a signed license file) and
 * the path of a license file.
 */
public class LiquibaseLabsConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> LICENSE_KEY;
    public static final ConfigurationDefinition<String> LICENSE_FILE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");
        LICENSE_KEY = builder.define("licenseKey", String.class)
                .setDescription("License key: a pre-6 key or the full text of a signed license file.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .setCommonlyUsed(true)
                .build();
        LICENSE_FILE = builder.define("licenseFile", String.class)
                .setDescription("Path of a signed license file. Takes precedence over the license key.")
                .build();
    }

    /**
     * The license key setting as configured, with where it came from.
     */
    public static ConfiguredValue<String> getLicenseKey() {
        return LICENSE_KEY.getCurrentConfiguredValue();
    }

    /**
     * Whether a valid license is installed.
     */
    public static boolean isLabsLicenseValid() {
        return LicenseServiceUtils.isProLicenseValid();
    }
}
