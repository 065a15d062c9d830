/*
 * Plugin factory for changelog filename validators: the base class gathers the registered
 * implementations and chooses one using the priority each validator reports.
 */
package liquibase.command.util;

import liquibase.plugin.AbstractPluginFactory;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Selects a {@link ChangelogFilenameValidator} from the registered plugins by priority.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ChangelogFilenameValidatorFactory extends AbstractPluginFactory<ChangelogFilenameValidator> {

    @Override
    protected Class<ChangelogFilenameValidator> getPluginClass() {
        return ChangelogFilenameValidator.class;
    }

    /**
     * Hands ranking to the validator itself and ignores any extra arguments.
     */
    @Override
    protected int getPriority(ChangelogFilenameValidator obj, Object... args) {
        return obj.getPriority();
    }

    public ChangelogFilenameValidator getValidator() {
        return this.getPlugin();
    }
}
