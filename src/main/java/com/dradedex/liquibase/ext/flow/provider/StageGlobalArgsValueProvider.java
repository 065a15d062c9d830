package com.dradedex.liquibase.ext.flow.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.AbstractMapConfigurationValueProvider;
import liquibase.configuration.LiquibaseConfiguration;

/**
 * Supplies a stage's (or an action's) globalArgs as Liquibase global settings while it runs. Keys
 * may be written with or without the "liquibase." prefix, in camel or kebab case.
 */
public class StageGlobalArgsValueProvider extends AbstractMapConfigurationValueProvider {

    private final Map<String, Object> globalArgs = new LinkedHashMap<>();
    private final int precedence;

    public StageGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        if (globalArgs != null) {
            // e.g. "logLevel" is stored as "liquibase.logLevel", and "liquibase.logLevel" is kept
            // as written.
            globalArgs.forEach((key, value) ->
                    this.globalArgs.put(key.startsWith("liquibase.") ? key : "liquibase." + key, value));
        }
        // Each provider registered while another is in place ranks above it, so the innermost
        // (nested flow) stage wins and providers never compare as equal.
        long registered = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getProviders().stream()
                .filter(provider -> provider instanceof StageGlobalArgsValueProvider)
                .count();
        // The count is taken at construction, so an outer stage's provider must be registered
        // before this one is built. e.g. with two already registered, this one gets 253.
        this.precedence = 251 + (int) registered;
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    @Override
    protected Map<?, ?> getMap() {
        return globalArgs;
    }

    @Override
    protected String getSourceDescription() {
        return "Flow file globalArgs";
    }
}
