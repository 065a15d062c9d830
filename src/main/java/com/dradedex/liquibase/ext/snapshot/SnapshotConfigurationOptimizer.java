/*
 * Temporarily swaps the current configuration's environment-variable and system-property value
 * providers for replacement caching instances, then restores the originals on close. install()
 * finds each original by exact class, unregisters it and registers the replacement, and keeps both
 * in the returned object. close() undoes only the swaps that actually happened. Every install()
 * must be paired with close(), for example through try-with-resources, or the replacements stay
 * registered on the shared configuration.
 */
package com.dradedex.liquibase.ext.snapshot;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueProvider;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.core.EnvironmentValueProvider;
import liquibase.configuration.core.SystemPropertyValueProvider;

/**
 * Replaces the {@link EnvironmentValueProvider} and {@link SystemPropertyValueProvider} of the current
 * {@link LiquibaseConfiguration} with caching providers for the duration of a snapshot read, and restores
 * the originals on close.
 */
public class SnapshotConfigurationOptimizer implements AutoCloseable {

    private final LiquibaseConfiguration configuration;
    private final EnvironmentValueProvider originalEnvironmentProvider;
    private final SystemPropertyValueProvider originalSystemPropertyProvider;
    /**
     * Both replacement fields are null when the matching original was not registered; close() uses
     * that null to skip the restore.
     */
    private final CachingEnvironmentValueProvider cachingEnvironmentProvider;
    private final CachingSystemPropertyValueProvider cachingSystemPropertyProvider;

    private SnapshotConfigurationOptimizer(LiquibaseConfiguration configuration,
                                           EnvironmentValueProvider originalEnv,
                                           SystemPropertyValueProvider originalSys,
                                           CachingEnvironmentValueProvider cachingEnv,
                                           CachingSystemPropertyValueProvider cachingSys) {
        this.configuration = configuration;
        this.originalEnvironmentProvider = originalEnv;
        this.originalSystemPropertyProvider = originalSys;
        this.cachingEnvironmentProvider = cachingEnv;
        this.cachingSystemPropertyProvider = cachingSys;
    }

    /**
     * Swap the configuration's environment/system-property providers for caching ones.
     * A provider that is not registered is left alone.
     */
    public static SnapshotConfigurationOptimizer install() {
        // The configuration is a scope singleton, so until close() every reader of it sees the
        // replacement providers.
        LiquibaseConfiguration config = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        EnvironmentValueProvider originalEnv = findProvider(config, EnvironmentValueProvider.class);
        SystemPropertyValueProvider originalSys = findProvider(config, SystemPropertyValueProvider.class);

        // When an original is missing, swapProvider returns null and the freshly built replacement
        // is simply dropped.
        CachingEnvironmentValueProvider cachingEnv = swapProvider(config, originalEnv, new CachingEnvironmentValueProvider());
        CachingSystemPropertyValueProvider cachingSys = swapProvider(config, originalSys, new CachingSystemPropertyValueProvider());

        // Logs only when at least one swap took place.
        if (cachingEnv != null || cachingSys != null) {
            Scope.getCurrentScope().getLog(SnapshotConfigurationOptimizer.class)
                    .fine("Installed caching configuration providers for snapshot optimization");
        }
        return new SnapshotConfigurationOptimizer(config, originalEnv, originalSys, cachingEnv, cachingSys);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ConfigurationValueProvider> T findProvider(LiquibaseConfiguration config, Class<T> providerClass) {
        for (ConfigurationValueProvider provider : config.getProviders()) {
            // Compares exact classes, so a subclass of the wanted provider does not match and
            // stays in place; the first exact match wins.
            if (provider.getClass() == providerClass) {
                return (T) provider;
            }
        }
        return null;
    }

    private static <T extends ConfigurationValueProvider> T swapProvider(LiquibaseConfiguration config, ConfigurationValueProvider original, T replacement) {
        // With no original there is nothing to restore later, so nothing is registered.
        if (original == null) {
            return null;
        }
        config.unregisterProvider(original);
        config.registerProvider(replacement);
        return replacement;
    }

    /**
     * Remove the caching providers and restore the originals.
     */
    @Override
    public void close() {
        // Restores each provider only if it was swapped, so a provider that was never registered
        // is not added here.
        if (cachingEnvironmentProvider != null) {
            configuration.unregisterProvider(cachingEnvironmentProvider);
            configuration.registerProvider(originalEnvironmentProvider);
        }
        if (cachingSystemPropertyProvider != null) {
            configuration.unregisterProvider(cachingSystemPropertyProvider);
            configuration.registerProvider(originalSystemPropertyProvider);
        }
    }
}
