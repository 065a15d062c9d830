/*
 * Wraps a map from string key to FlowAction; it starts as an empty LinkedHashMap, so entries keep
 * insertion order until setAction replaces the map.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public class Actions {

    private Map<String, FlowAction> action;

    public Actions() {
        this.action = new LinkedHashMap<>();
    }

    public Map<String, FlowAction> getAction() {
        return action;
    }

    public void setAction(Map<String, FlowAction> action) {
        this.action = action;
    }
}
