package com.dradedex.liquibase.ext.snapshot;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.configuration.ProvidedValue;
import liquibase.configuration.core.EnvironmentValueProvider;

/**
 * An {@link EnvironmentValueProvider} that remembers each lookup, so repeated reads of the same setting during a
 * snapshot do not scan the environment again. Installed only for the duration of a compare by
 * {@link SnapshotConfigurationOptimizer}.
 */
class CachingEnvironmentValueProvider extends EnvironmentValueProvider {

    private final Map<List<String>, Optional<ProvidedValue>> cache = new ConcurrentHashMap<>();

    @Override
    public ProvidedValue getProvidedValue(String... keyAndAliases) {
        return cache.computeIfAbsent(Arrays.asList(keyAndAliases),
                key -> Optional.ofNullable(super.getProvidedValue(keyAndAliases))).orElse(null);
    }
}
