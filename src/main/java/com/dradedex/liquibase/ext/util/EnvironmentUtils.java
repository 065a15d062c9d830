package com.dradedex.liquibase.ext.util;

import java.util.Map;

import liquibase.Scope;
import liquibase.logging.mdc.MdcKey;

/**
 * Facts about the running environment used in reports and check results.
 */
public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * The camelCase name of the command being run, as the command scope puts it in the MDC, or null
     * outside a command (or when the MDC keeps no values).
     */
    public static String findCommandName() {
        Map<String, Object> mdc = Scope.getCurrentScope().getMdcManager().getAll();
        // A null MDC map gives null, the same as a missing key.
        Object commandName = mdc == null ? null : mdc.get(MdcKey.LIQUIBASE_COMMAND_NAME);
        // Any value type is turned into text with toString.
        return commandName == null ? null : commandName.toString();
    }

    /**
     * The operating-system user running this JVM.
     */
    public static String getSystemUsername() {
        // Read from the JVM's user.name property, not from the database connection.
        return System.getProperty("user.name");
    }
}
