/*
 * Mirrors command output to standard output alongside the output file, replacing the standard
 * handler only when a valid Pro license is present and console mirroring is enabled.
 */
package com.dradedex.liquibase.ext.io;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.IOException;

import liquibase.command.CommandScope;
import liquibase.io.StandardOutputFileHandler;
import liquibase.license.LicenseServiceUtils;

public class ProOutputFileHandler extends StandardOutputFileHandler {

    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()
                && ExtendedLiquibaseCommandLineConfiguration.MIRROR_OUTPUT_TO_CONSOLE.getCurrentValue().booleanValue()) {
            return 10;
        } else {
            return PRIORITY_NOT_APPLICABLE;
        }
    }

    @Override
    public void create(String outputFile, CommandScope command) throws IOException {
        super.create(outputFile, command);
        // Wraps the stream that super.create opened, so that call must come first; setOutput then
        // hands the command the duplicating stream.
        this.outputStream = new DuplicatingOutputStream(System.out, this.outputStream);
        command.setOutput(this.outputStream);
    }
}
