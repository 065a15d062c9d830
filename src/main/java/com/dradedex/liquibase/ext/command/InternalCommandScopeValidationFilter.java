/*
 * Lets a nested command skip value-provider validation: executeAsNested runs the nested scope
 * inside a child scope that holds a true AtomicBoolean under the skip key, and
 * skipValueProviderValidation reads that flag from whatever scope is current. Outside such a child
 * scope the key is absent and validation runs as usual.
 */
package com.dradedex.liquibase.ext.command;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.command.CommandScopeValidationFilter;
import liquibase.exception.CommandExecutionException;

public class InternalCommandScopeValidationFilter implements CommandScopeValidationFilter {

    public static final String SKIP_VALUE_PROVIDER_VALIDATION_KEY = "com.dradedex.liquibase.ext.command.skipValueProviderValidation";

    @Override
    public boolean skipValueProviderValidation(CommandScope commandScope) {
        // An absent key yields null, which counts as not skipping.
        AtomicBoolean skip = Scope.getCurrentScope().get(SKIP_VALUE_PROVIDER_VALIDATION_KEY, AtomicBoolean.class);
        return skip != null && skip.get();
    }

    /**
     * Executes the given nested command scope in a child scope that marks value-provider validation as skipped.
     */
    public static CommandResults executeAsNested(CommandScope nestedScope) throws CommandExecutionException {
        try {
            return Scope.child(Collections.singletonMap(SKIP_VALUE_PROVIDER_VALIDATION_KEY, new AtomicBoolean(true)),
                    nestedScope::execute);
        } catch (CommandExecutionException | RuntimeException e) {
            // Scope.child declares a plain Exception, so the command's own exception and unchecked
            // ones pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other checked exception is wrapped to fit this method's throws clause.
            throw new CommandExecutionException(e);
        }
    }
}
