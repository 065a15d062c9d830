/*
 * Selects one ChangeExecListenerInvoker plugin by the priority each implementation reports.
 * getInvoker returns the chosen invoker through the inherited plugin lookup.
 */
package liquibase.changelog.visitor;

import liquibase.plugin.AbstractPluginFactory;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ChangeExecListenerInvokerFactory extends AbstractPluginFactory<ChangeExecListenerInvoker> {

    @Override
    protected Class<ChangeExecListenerInvoker> getPluginClass() {
        return ChangeExecListenerInvoker.class;
    }

    /**
     * The extra args are unused, so the ranking depends only on each invoker's own priority.
     */
    @Override
    protected int getPriority(ChangeExecListenerInvoker obj, Object... args) {
        return obj.getPriority();
    }

    public ChangeExecListenerInvoker getInvoker() {
        return getPlugin();
    }
}
