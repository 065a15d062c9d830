package liquibase.command;

/**
 * Lets a command scope skip the validation of its value providers. liquibase-core 4.33 has no such
 * hook and never asks it; the implementations in this project are kept for hosts that do.
 */
public interface CommandScopeValidationFilter {

    /**
     * True asks the host to skip value provider validation for this scope.
     */
    boolean skipValueProviderValidation(CommandScope commandScope);
}
