package com.dradedex.liquibase.ext.flow.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.configuration.AbstractMapConfigurationValueProvider;

/**
 * Holds the values of the running stage, such as the exit code of its last action, for the
 * conditions of the actions after it.
 */
public class StageValueProvider extends AbstractMapConfigurationValueProvider {

    public static final String EXIT_CODE = "exitCode";

    private final int precedence;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The caller picks the rank relative to the other flow providers.
     */
    public StageValueProvider(int precedence) {
        this.precedence = precedence;
    }

    public void addExitCode(int exitCode) {
        // Each call replaces the previous value, so only the latest action's exit code is visible.
        values.put(EXIT_CODE, exitCode);
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    @Override
    protected Map<?, ?> getMap() {
        return values;
    }

    @Override
    protected String getSourceDescription() {
        return "Flow stage values";
    }
}
