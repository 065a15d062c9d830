package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.Map;

/**
 * One flow action as logged: its type, the command it runs and its user metadata. Each is null
 * until set.
 */
public class FlowAction {

    private String type;
    private String command;
    private Map<String, Object> userMetadata;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
