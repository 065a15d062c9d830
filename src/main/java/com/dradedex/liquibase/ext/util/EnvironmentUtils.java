package com.dradedex.liquibase.ext.util;

import liquibase.Scope;
import liquibase.logging.mdc.MdcKey;

/**
 * Facts about the running program.
 */
public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * The name of the command being run, as the host put it in the MDC when it started the command (e.g.
     * "updateToTag"); null outside a command.
     */
    public static String findCommandName() {
        Object name = Scope.getCurrentScope().getMdcManager().getAll().get(MdcKey.LIQUIBASE_COMMAND_NAME);
        return name == null ? null : String.valueOf(name);
    }
}
