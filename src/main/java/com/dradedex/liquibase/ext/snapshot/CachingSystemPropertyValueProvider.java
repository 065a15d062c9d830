package com.dradedex.liquibase.ext.snapshot;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.configuration.ProvidedValue;
import liquibase.configuration.core.SystemPropertyValueProvider;

/**
 * An {@link SystemPropertyValueProvider} that remembers each lookup, so repeated reads of the same setting during a
 * snapshot do not scan the system properties again. Installed only for the duration of a compare by
 * {@link SnapshotConfigurationOptimizer}.
 */
class CachingSystemPropertyValueProvider extends SystemPropertyValueProvider {

    private final Map<List<String>, Optional<ProvidedValue>> cache = new ConcurrentHashMap<>();

    @Override
    public ProvidedValue getProvidedValue(String... keyAndAliases) {
        return cache.computeIfAbsent(Arrays.asList(keyAndAliases),
                key -> Optional.ofNullable(super.getProvidedValue(keyAndAliases))).orElse(null);
    }
}
