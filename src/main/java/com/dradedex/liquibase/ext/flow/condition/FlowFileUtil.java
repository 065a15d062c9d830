/*
 * Provides file checks that conditions can call as "FlowFileUtil.exists(...)" or
 * "FlowFileUtil.hasString(...)" once Condition has qualified them. Absolute paths are probed
 * through a freshly opened absolute-path accessor, and other paths through the current scope's
 * resource accessor.
 */
package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.resource.AbsolutePathResourceAccessor;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;

import org.apache.commons.lang3.StringUtils;

public class FlowFileUtil {

    public static boolean exists(String filePath) throws IOException {
        return exists(filePath, true);
    }

    /**
     * The boolean argument is not read. An empty or null path reports false.
     */
    public static boolean exists(String filePath, boolean ignored) throws IOException {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        if (ResourceUtil.isAbsolute(filePath)) {
            // The accessor is closed after each probe, and any failure during lookup is logged and
            // reported as a missing file.
            try (ResourceAccessor absolutePathResourceAccessor = new AbsolutePathResourceAccessor()) {
                return absolutePathResourceAccessor.getExisting(filePath) != null;
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(FlowFileUtil.class).info("Unable to find resource " + filePath);
                return false;
            }
        }
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        return resourceAccessor.get(filePath).exists();
    }

    /**
     * The search is a plain substring test over the whole file, decoded with the configured output
     * file encoding. A missing file yields false without opening anything.
     */
    public static boolean hasString(String searchString, String filePath, boolean relativePath) throws IOException {
        if (!exists(filePath, relativePath)) {
            return false;
        }
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        Resource resource = resourceAccessor.get(filePath);
        try (InputStream stream = resource.openInputStream()) {
            final String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            String contents = StreamUtil.readStreamAsString(stream, encoding);
            return contents.contains(searchString);
        }
    }

}
