package com.dradedex.liquibase.ext.flow.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.command.CommandResults;
import liquibase.configuration.AbstractMapConfigurationValueProvider;

/**
 * Makes the results of the flow's earlier actions readable by later conditions, each under the
 * upper-cased command name, e.g. "UPDATE".
 */
public class CommandResultsValueProvider extends AbstractMapConfigurationValueProvider {

    private final Map<String, Object> results = new LinkedHashMap<>();

    /**
     * Actions without results (shell commands) add nothing.
     */
    public void addResults(String key, CommandResults commandResults) {
        if (commandResults == null) {
            return;
        }
        // A shallow copy of the results at this point. A repeated key replaces the earlier
        // action's results.
        results.put(key, new LinkedHashMap<>(commandResults.getResults()));
    }

    @Override
    public int getPrecedence() {
        // Ranks just below the stage globalArgs providers, which start at 251.
        return 250;
    }

    @Override
    protected Map<?, ?> getMap() {
        return results;
    }

    @Override
    protected String getSourceDescription() {
        return "Flow command results";
    }
}
