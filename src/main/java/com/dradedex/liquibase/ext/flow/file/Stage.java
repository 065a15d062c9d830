package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Stage {

    private List<Action> actions;

    /**
     * The stage's "if" condition; null means the stage always runs.
     */
    private Condition condition;

    private Map<String, Object> globalArgs;

    /**
     * The stage's own stageVariables (the flow's globalVariables are not included).
     */
    private Map<String, Object> variables;

    private Map<String, Object> userMetadata;

    /**
     * The flow file's metadata overlaid with the stage's own; null when neither has any.
     */
    public Map<String, Object> getCombinedUserMetadata(Map<String, Object> flowUserMetadata) {
        // Null only when both are null; two empty maps give an empty map.
        if (flowUserMetadata == null && userMetadata == null) {
            return null;
        }
        Map<String, Object> combined = new LinkedHashMap<>();
        if (flowUserMetadata != null) {
            combined.putAll(flowUserMetadata);
        }
        if (userMetadata != null) {
            // The stage's entries go in last, so on a shared key the stage's value replaces the
            // flow's.
            combined.putAll(userMetadata);
        }
        return combined;
    }
}
