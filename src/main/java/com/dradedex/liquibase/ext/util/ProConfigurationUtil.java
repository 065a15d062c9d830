package com.dradedex.liquibase.ext.util;

/**
 * Facts about the distribution this extension runs in.
 */
public final class ProConfigurationUtil {

    private ProConfigurationUtil() {
    }

    /**
     * Whether the host is a distribution of its own rather than the open-source command line. This
     * extension is added to the open-source liquibase-core, so it never is.
     */
    public static boolean isProDistribution() {
        // Always false, so every caller takes the open-source path.
        return false;
    }
}
