/*
 * Selects one ChangeStatementProvider plugin by ranking the discovered implementations on the
 * priority each one reports.
 */
package liquibase.change;

import liquibase.plugin.AbstractPluginFactory;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a private no-argument constructor, so other classes cannot construct this
 * directly.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ChangeStatementProviderFactory extends AbstractPluginFactory<ChangeStatementProvider> {

    @Override
    protected Class<ChangeStatementProvider> getPluginClass() {
        return ChangeStatementProvider.class;
    }

    /**
     * The extra args are ignored, so the ranking rests only on the provider's own value.
     */
    @Override
    protected int getPriority(ChangeStatementProvider obj, Object... args) {
        return obj.getPriority();
    }

    public ChangeStatementProvider getService() {
        return getPlugin();
    }
}
