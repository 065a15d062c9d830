package com.dradedex.liquibase.ext.util;

import java.io.File;
import java.io.IOException;

import liquibase.Scope;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

/**
 * Finds files named by the user (settings files, reports, ignore files).
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * An absolute path is taken from the file system as it is; any other path is looked up through
     * the scope's resource accessor (the search path). A path that is not found gives a resource
     * whose {@code exists()} is false ({@link liquibase.resource.ResourceAccessor.NotFoundResource}
     * for the search path), never null.
     */
    public static Resource getResource(String path) throws IOException {
        // An absolute path skips the search path, so it can name a file outside it.
        if (isAbsolute(path)) {
            return Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(path);
        }
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }

    /**
     * Whether the path names a file from the root of the file system. A leading slash or backslash
     * counts as absolute on every platform; a null or empty path is not absolute.
     */
    public static boolean isAbsolute(String path) {
        // A leading slash counts even on Windows, where File.isAbsolute needs a drive or UNC
        // prefix. "C:\x" is absolute only where File says so.
        return path != null
                && (path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute());
    }
}
