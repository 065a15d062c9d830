package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.command.CommandResultsBuilder;

import lombok.Getter;
import lombok.Setter;

/**
 * One action of a flow stage: a liquibase command or a shell command, with its "if" condition.
 */
@Getter
@Setter
public abstract class Action {

    /**
     * Set by each subclass constructor to its TYPE, "liquibase" or "shell".
     */
    private String type;

    /**
     * The liquibase command name (e.g. "update") or the shell text.
     */
    private String command;

    private Condition condition;

    private boolean continueOnError;

    private Map<String, Object> userMetadata;

    private Map<String, Object> cmdArgs;

    private Map<String, Object> globalArgs;

    /**
     * A getter in get- form, alongside the is- form Lombok generates for a boolean field.
     */
    public boolean getContinueOnError() {
        return continueOnError;
    }

    /**
     * The flow's metadata, overlaid with the stage's and then the action's own; null when none has
     * any.
     */
    public Map<String, Object> getCombinedUserMetadata(Map<String, Object> flowUserMetadata, Map<String, Object> stageUserMetadata) {
        // An empty map counts as present, so three empty maps give an empty map, not null.
        if (flowUserMetadata == null && stageUserMetadata == null && userMetadata == null) {
            return null;
        }
        // Later puts win, e.g. flow {env: dev} with action {env: prod} gives {env: prod}.
        // LinkedHashMap keeps the flow's keys first.
        Map<String, Object> combined = new LinkedHashMap<>();
        if (flowUserMetadata != null) {
            combined.putAll(flowUserMetadata);
        }
        if (stageUserMetadata != null) {
            combined.putAll(stageUserMetadata);
        }
        if (userMetadata != null) {
            combined.putAll(userMetadata);
        }
        return combined;
    }

    public abstract void execute(CommandResultsBuilder resultsBuilder) throws Exception;

    @Override
    public String toString() {
        return type + " command '" + command + "'";
    }
}
