package com.dradedex.liquibase.ext.snapshot;

import java.util.HashMap;
import java.util.Map;

import liquibase.configuration.core.EnvironmentValueProvider;

/**
 * An {@link EnvironmentValueProvider} that reads the environment once, when built, and answers
 * from that copy; {@link SnapshotConfigurationOptimizer} swaps it in while a snapshot is read.
 */
public class CachingEnvironmentValueProvider extends EnvironmentValueProvider {

    /**
     * Copied once at construction. Environment changes after that are not seen until a new
     * provider is built.
     */
    private final Map<?, ?> map = new HashMap<>(super.getMap());
    /**
     * Hashed once, which holds because the copy is never changed after construction.
     */
    private final int mapHash = map.hashCode();

    @Override
    protected Map<?, ?> getMap() {
        return map;
    }

    @Override
    protected int getMapHash() {
        return mapHash;
    }
}
