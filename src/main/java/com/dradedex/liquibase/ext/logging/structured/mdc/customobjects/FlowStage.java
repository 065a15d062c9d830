package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.Map;

public class FlowStage {

    private String name;
    /**
     * Both maps stay null until set.
     */
    private Map<String, Object> userMetadata;
    private Map<String, Object> stageVars;
    private Actions actions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public Map<String, Object> getStageVars() {
        return stageVars;
    }

    public void setStageVars(Map<String, Object> stageVars) {
        this.stageVars = stageVars;
    }

    /**
     * Null until the first addAction call.
     */
    public Actions getActions() {
        return actions;
    }

    public void addAction(String key, FlowAction action) {
        // The Actions holder is created with the first action, so a stage without actions logs none.
        if (this.actions == null) {
            this.actions = new Actions();
        }
        // An action put under an existing key replaces the earlier one.
        this.actions.getAction().put(key, action);
    }
}
