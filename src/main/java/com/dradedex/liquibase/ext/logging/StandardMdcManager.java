package com.dradedex.liquibase.ext.logging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcObject;

/**
 * Keeps the MDC values the host and the extension add, so the structured log lines and the
 * DATABASECHANGELOGHISTORY rows can read them back (liquibase-core 4.33 ships only a manager that
 * drops them). The host's scope removes the values it asked to remove when it exits.
 */
public class StandardMdcManager implements MdcManager {

    /**
     * A synchronized map, so single puts and removes need no outer lock. It keeps insertion order
     * for getAll.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public MdcObject put(String key, String value) {
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, String value, boolean removeWhenScopeExits) {
        // The flag isn't stored. The entry stays until remove or clear is called.
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, Map<String, Object> value) {
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, Map<String, Object> value, boolean removeWhenScopeExits) {
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, List<? extends CustomMdcObject> value) {
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, CustomMdcObject value) {
        return keep(key, value);
    }

    @Override
    public MdcObject put(String key, CustomMdcObject value, boolean removeWhenScopeExits) {
        return keep(key, value);
    }

    private MdcObject keep(String key, Object value) {
        // A repeated key replaces the value but keeps its first position.
        values.put(key, value);
        return new MdcObject(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public int getPriority() {
        // A higher priority than the default manager, so Liquibase picks this one.
        return PRIORITY_SPECIALIZED;
    }

    @Override
    public Map<String, Object> getAll() {
        // Iterating a synchronized map needs its lock. The copy is a snapshot that later puts
        // don't change.
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }
}
