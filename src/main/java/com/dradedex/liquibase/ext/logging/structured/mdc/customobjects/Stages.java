/*
 * Wraps the key-to-FlowStage map that FlowFileRoot fills with keys "1", "2", ...; it starts as an
 * empty LinkedHashMap, so stages keep insertion order.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public class Stages {
    private Map<String, FlowStage> stage;

    public Stages() {
        this.stage = new LinkedHashMap<>();
    }

    public Map<String, FlowStage> getStage() {
        return stage;
    }

    public void setStage(Map<String, FlowStage> stage) {
        this.stage = stage;
    }
}
