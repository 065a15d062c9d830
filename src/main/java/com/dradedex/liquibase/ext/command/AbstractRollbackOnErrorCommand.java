package com.dradedex.liquibase.ext.command;

import liquibase.command.CommandDefinition;

import static com.dradedex.liquibase.ext.util.ProStringUtil.markWithPro;

/**
 * What the update commands with --rollback-on-error share: the argument's name and help, and the help footer.
 */
public abstract class AbstractRollbackOnErrorCommand {

    public static final String ROLLBACK_ON_ERROR_ARG_NAME = "rollbackOnError";

    public static final String ROLLBACK_ON_ERROR_ARG_DESCRIPTION = markWithPro("If set to true and any changeset in a deployment fails, then the update operation stops, and liquibase attempts to rollback all changesets just deployed. A changeset marked \"failOnError=false\" does not trigger as an error, therefore rollback-on-error will not occur. Additionally, if a changeset is not auto-rollback compliant or does not have a rollback script, then no rollback-on-error will occur for any changeset.");

    private static final String ROLLBACK_ON_ERROR_HELP_FOOTER = "With --rollback-on-error, a failed deployment is rolled back through each changeset's rollback; the command still exits with an error.";

    /**
     * Protected and empty: the class holds only constants and a static helper.
     */
    protected AbstractRollbackOnErrorCommand() {
    }

    public static void doAdjustCommandDefinition(CommandDefinition commandDefinition) {
        String footer = commandDefinition.getHelpFooter();
        // A footer already set is kept and this one goes on a new line after it; a null or empty
        // footer is replaced.
        commandDefinition.setHelpFooter(footer == null || footer.isEmpty()
                ? ROLLBACK_ON_ERROR_HELP_FOOTER : footer + System.lineSeparator() + ROLLBACK_ON_ERROR_HELP_FOOTER);
    }
}
