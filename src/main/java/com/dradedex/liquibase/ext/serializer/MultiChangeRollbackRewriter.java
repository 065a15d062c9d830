package com.dradedex.liquibase.ext.serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.serializer.LiquibaseSerializable;

/**
 * Rewrites a changeset's rollback of several changes in the YAML and JSON serializers' map output: the host
 * writes it as a nested {@code rollback: {rollback: {changes: [...]}}} its parsers do not read back, and the
 * rewrite makes it the list of changes the parsers take.
 */
final class MultiChangeRollbackRewriter {

    private static final String CHANGE_SET = "changeSet";
    private static final String ROLLBACK = "rollback";

    private MultiChangeRollbackRewriter() {
    }

    /**
     * @param object       the object serialized
     * @param map          the serializer's map output for {@code object}
     * @param convertToMap the serializer's conversion of the list element at an index
     * @return {@code map}, with a multi-change rollback written as a list of changes
     */
    @SuppressWarnings("unchecked")
    static Object rewrite(LiquibaseSerializable object, Object map,
                          BiFunction<List<?>, Integer, Object> convertToMap) {
        // Only a changeset's map output is rewritten. Any other object, or output that is not a
        // map, is returned unchanged.
        if (!(object instanceof ChangeSet changeSet) || !(map instanceof Map<?, ?> outer)) {
            return map;
        }
        List<Change> rollbackChanges = changeSet.getRollback().getChanges();
        // A rollback of one change is left as the host writes it. The rewrite also needs a
        // "changeSet" map that already has a "rollback" key, so a key is never added.
        if (rollbackChanges == null || rollbackChanges.size() < 2
                || !(outer.get(CHANGE_SET) instanceof Map<?, ?> fields) || !fields.containsKey(ROLLBACK)) {
            return map;
        }
        List<Object> changes = new ArrayList<>();
        // Changes are converted by index in rollback order, so the list keeps the order the
        // rollback runs in.
        for (int i = 0; i < rollbackChanges.size(); i++) {
            changes.add(convertToMap.apply(rollbackChanges, i));
        }
        ((Map<String, Object>) fields).put(ROLLBACK, changes);
        return map;
    }
}
