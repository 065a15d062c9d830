package liquibase.license.pro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseFileException;

/**
 * The license file setting: whether a path is set, how it is named in messages, and the file's
 * text.
 */
public final class LicenseFileSetting {

    private LicenseFileSetting() {
    }

    public static boolean isConfigured() {
        String path = LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentValue();
        return path != null && !path.isBlank();
    }

    /**
     * The file as messages and the status report name it: {@code License file '<path>'}.
     */
    public static String describe() {
        return "License file '" + LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentValue().trim() + "'";
    }

    /**
     * The setting with its value replaced by the text of the file it names.
     *
     * @throws LicenseFileException when the file cannot be read
     */
    public static ConfiguredValue<String> read() throws LicenseFileException {
        ConfiguredValue<String> configured = LiquibaseLabsConfiguration.LICENSE_FILE.getCurrentConfiguredValue();
        String path = configured.getValue().trim();
        String text;
        try {
            text = Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0016", e, describe(),
                    e.getClass().getSimpleName(), LiquibaseLabsConfiguration.LICENSE_FILE.getKey());
        }
        configured.override(text.trim(), describe());
        return configured;
    }
}
