package com.dradedex.liquibase.ext.util;

import java.io.IOException;

import liquibase.Scope;
import liquibase.resource.Resource;

/**
 * Resource look-ups through the current scope's resource accessor.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * The resource at the path in the search path; a {@link liquibase.resource.ResourceAccessor.NotFoundResource}
     * when there is none.
     */
    public static Resource getResource(String path) throws IOException {
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }
}
