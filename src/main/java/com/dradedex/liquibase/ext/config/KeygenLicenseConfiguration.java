package com.dradedex.liquibase.ext.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;

/**
 * Settings of the license endpoint: its URL, the API key sent to it, the timeout and the file
 * caching its last verified answer, and whether the development verify key is trusted.
 */
public class KeygenLicenseConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> ENDPOINT_URL;
    public static final ConfigurationDefinition<String> API_KEY;
    public static final ConfigurationDefinition<Integer> ENDPOINT_TIMEOUT_SECONDS;
    public static final ConfigurationDefinition<String> CACHE_FILE;
    public static final ConfigurationDefinition<Boolean> TRUST_DEVELOPMENT_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.license");
        ENDPOINT_URL = builder.define("endpointUrl", String.class)
                .setDescription("URL of the license endpoint. When set, the license is read from it before the license file or key.")
                .setValueObfuscator(ConfigurationValueObfuscator.URL_OBFUSCATOR)
                .build();
        API_KEY = builder.define("apiKey", String.class)
                .setDescription("API key sent to the license endpoint and the usage tracking server.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
        ENDPOINT_TIMEOUT_SECONDS = builder.define("endpointTimeoutSeconds", Integer.class)
                .setDescription("Seconds to wait for the license endpoint.")
                .setDefaultValue(10)
                .build();
        CACHE_FILE = builder.define("cacheFile", String.class)
                .setDescription("File keeping the last verified answer of the license endpoint, used while the endpoint is unreachable.")
                .setDefaultValue(Paths.get(System.getProperty("user.home"), ".liquibase", "license-access.json").toString())
                .build();
        TRUST_DEVELOPMENT_KEY = builder.define("trustDevelopmentKey", Boolean.class)
                .setDescription("Also accept license files signed with the development key.")
                .setDefaultValue(false)
                .setHidden(true)
                .build();
    }

    public static boolean isEndpointConfigured() {
        String url = getEndpointUrl();
        return url != null && !url.isBlank();
    }

    public static String getEndpointUrl() {
        return ENDPOINT_URL.getCurrentValue();
    }

    /**
     * The endpoint timeout; a missing or non-positive value gives the default.
     */
    public static long getEndpointTimeoutSeconds() {
        Integer seconds = ENDPOINT_TIMEOUT_SECONDS.getCurrentValue();
        return seconds == null || seconds <= 0 ? ENDPOINT_TIMEOUT_SECONDS.getDefaultValue() : seconds;
    }

    public static Path getCacheFile() {
        String file = CACHE_FILE.getCurrentValue();
        return Paths.get(file == null || file.isBlank() ? CACHE_FILE.getDefaultValue() : file);
    }

    /**
     * The API key, or null when none is set.
     *
     * @throws LicenseSettingUnresolvedException when the setting cannot be read
     * @throws InvalidApiKeyException when the key holds whitespace or control characters, which
     *                                cannot travel in an Authorization header
     */
    public static String getApiKey() {
        String key;
        try {
            key = API_KEY.getCurrentValue();
        } catch (RuntimeException e) {
            throw LiquibaseErrors.enrich(new LicenseSettingUnresolvedException(), "LB-LIC-0022", e,
                    API_KEY.getKey(), e.getMessage());
        }
        if (key == null || key.isBlank()) {
            return null;
        }
        key = key.trim();
        if (key.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
            throw LiquibaseErrors.enrich(new InvalidApiKeyException(), "LB-LIC-0027", API_KEY.getKey());
        }
        return key;
    }
}
