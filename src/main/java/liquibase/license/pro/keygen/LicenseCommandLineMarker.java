package liquibase.license.pro.keygen;

import liquibase.integration.commandline.CommandLineDecorator;

import picocli.CommandLine;

/**
 * Marks that the license feature is running under the command line.
 */
public final class LicenseCommandLineMarker implements CommandLineDecorator {

    @Override
    public void decorate(CommandLine commandLine) {
        // The flag is set as soon as the command line is decorated, before any arguments are
        // parsed.
        LicenseConsole.markCommandLine();
    }

    @Override
    public void prepareForArgs(CommandLine commandLine, String[] args) {
        // The flag is set again here, so it stays set even if it was swapped off after decorate.
        LicenseConsole.markCommandLine();
    }
}
