/*
 * Runs a scoped runner in a child Scope and keeps the MDC values that were present when the runner
 * finished, even after the child scope closes. The runner's finally block snapshots the MDC into a
 * shared AtomicReference while still inside the child scope. After Scope.child returns or throws,
 * any snapshot entry that is now missing or different is re-added to the MDC. With a no-op MDC
 * manager, only the child scope is run.
 */
package liquibase.changelog;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.NoOpMdcManager;

final class ChangeExecutionMdc {

    private ChangeExecutionMdc() {
    }

    static void run(Map<String, Object> scopeValues, Scope.ScopedRunner<?> runner) throws Exception {
        // A no-op manager holds no values, so the snapshot-and-restore work is skipped.
        if (Scope.getCurrentScope().getMdcManager() instanceof NoOpMdcManager) {
            Scope.child(scopeValues, runner);
            return;
        }

        // The holder starts empty so that nothing is re-added if the child scope fails before the
        // snapshot is taken. It is an AtomicReference because the lambda needs an effectively
        // final holder.
        AtomicReference<Map<String, Object>> mdcAtExit = new AtomicReference<>(Collections.emptyMap());
        try {
            Scope.child(scopeValues, () -> {
                try {
                    runner.run();
                } finally {
                    // The snapshot is taken inside the child scope, before it closes, so it
                    // includes values the runner added. It sits in finally so it is also taken
                    // when the runner throws.
                    mdcAtExit.set(currentMdc());
                }
            });
        } finally {
            // By this point the child scope has closed. Its snapshot is compared with the MDC as
            // it stands now.
            restoreRemovedMdcValues(mdcAtExit.get());
        }
    }

    /**
     * A failed read is logged at fine level and treated as an empty MDC, so the caller keeps
     * nothing instead of failing.
     */
    static Map<String, Object> currentMdc() {
        try {
            return Scope.getCurrentScope().getMdcManager().getAll();
        } catch (RuntimeException e) {
            Scope.getCurrentScope().getLog(ChangeExecutionMdc.class)
                    .fine("Could not read the MDC of the change execution scope", e);
            return Collections.emptyMap();
        }
    }

    static void restoreRemovedMdcValues(Map<String, Object> mdcAtExit) {
        try {
            Map<String, Object> current = Scope.getCurrentScope().getMdcManager().getAll();
            for (Map.Entry<String, Object> entry : mdcAtExit.entrySet()) {
                // For example, snapshot {op=update} and current {} give op=update back; the same
                // rule applies when op now has another value.
                if (!current.containsKey(entry.getKey()) || !Objects.equals(current.get(entry.getKey()), entry.getValue())) {
                    readd(entry.getKey(), entry.getValue());
                }
            }
        } catch (RuntimeException e) {
            Scope.getCurrentScope().getLog(ChangeExecutionMdc.class)
                    .fine("Could not keep the MDC values of the change execution scope", e);
        }
    }

    private static void readd(String key, Object value) {
        Scope scope = Scope.getCurrentScope();
        // Only null, String, Map and CustomMdcObject values have a matching addMdcValue overload;
        // other types are logged and dropped. A null goes through the String overload via the
        // cast.
        if (value == null || value instanceof String) {
            scope.addMdcValue(key, (String) value);
        } else if (value instanceof Map<?, ?>) {
            Map<String, Object> mapValue = (Map<String, Object>) value;
            scope.addMdcValue(key, mapValue);
        } else if (value instanceof CustomMdcObject) {
            scope.addMdcValue(key, (CustomMdcObject) value);
        } else {
            scope.getLog(ChangeExecutionMdc.class)
                    .fine("Not keeping MDC value '" + key
                            + "' of type " + value.getClass().getName()
                            + " after the change execution scope");
        }
    }
}
