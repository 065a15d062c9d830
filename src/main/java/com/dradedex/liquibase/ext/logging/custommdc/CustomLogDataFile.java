package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.InputStream;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.CommandValidationException;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The custom log data file named by the customLogDataFile setting: a YAML map of command names to
 * the user metadata logged for them.
 */
public final class CustomLogDataFile {

    private CustomLogDataFile() {
    }

    public static Resource getResource() throws CommandValidationException {
        String path = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue();
        try {
            // Any failure to resolve the path becomes a CommandValidationException that names the
            // path.
            return Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(path);
        } catch (Exception e) {
            throw new CommandValidationException("Unable to read the custom log data file '" + path + "': " + e.getMessage(), e);
        }
    }

    /**
     * The file's top-level map, loaded without creating arbitrary types.
     */
    public static Map<String, Object> getFileContents() throws Exception {
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream stream = getResource().openInputStream()) {
            // SafeConstructor builds only plain maps, lists and scalars. An empty file loads as
            // null. A top level that isn't a map fails with ClassCastException where the result is
            // used.
            return new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        }
    }
}
