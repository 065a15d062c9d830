package liquibase.command;

/**
 * Lets a command scope skip the validation of values that come from value providers.
 * liquibase-core 4.33 never asks it.
 */
public interface CommandScopeValidationFilter {

    boolean skipValueProviderValidation(CommandScope commandScope);
}
