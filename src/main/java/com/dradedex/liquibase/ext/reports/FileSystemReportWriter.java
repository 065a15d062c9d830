/*
 * Writes rendered reports to a Liquibase Resource and can open a finished local report in the
 * desktop's default handler. Both write methods build the target from a base path and a name, then
 * look the resource up. If it is not found, they fall back to the PathHandlerFactory, after first
 * recording whether it existed so the closing message can say "created" or "updated". write takes
 * a finished string, while writeStreaming hands a callback a buffered Writer; both truncate
 * existing content and encode with the configured output file encoding.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

import org.apache.commons.lang3.SystemUtils;

public class FileSystemReportWriter implements ReportWriter {

    /**
     * Matches a URI-style scheme followed by {@code ://} (e.g. {@code s3://},
     * {@code gs://}) so report paths pointing at remote destinations are not
     * handed to the local {@link Desktop} handler.
     */
    private static final Pattern URI_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+://");

    /**
     * Every early return and every failure here only logs, so a report that cannot be opened never
     * raises an error to the caller.
     */
    @Override
    public void open(String path) {
        if (Boolean.TRUE.equals(GlobalConfiguration.HEADLESS.getCurrentValue())) {
            Scope.getCurrentScope().getLog(ReportUtils.class).info("Not opening report, headless is set");
            return;
        }

        if (isRemotePath(path)) {
            Scope.getCurrentScope().getLog(ReportUtils.class).fine("Not opening remote report in browser: " + path);
            return;
        }

        try {

            // Desktop.getDesktop is called only when it is supported, because it throws otherwise.
            final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

            // Do nothing if system not supported
            if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
                // On Linux, the report is launched through xdg-open, but only if "which xdg-open"
                // prints any output, meaning the command was found. Otherwise nothing is launched.
                if (SystemUtils.IS_OS_LINUX) {
                    try (InputStream stream = Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream()) {
                        if (stream.read() != -1) {
                            Runtime.getRuntime().exec(new String[]{"xdg-open", path});
                        }
                    }
                } else {
                    desktop.open(new File(path));
                }

                // Runtime.exec starts xdg-open without waiting for it, so this log line does not
                // mean the browser has finished loading.
                Scope.getCurrentScope().getLog(ReportUtils.class).fine("Opened report in browser: " + path);
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(ReportUtils.class).warning("Could not open report in browser!", e);
        }
    }

    static boolean isRemotePath(final String path) {
        // "file:" URIs are treated as local
        return path != null && URI_SCHEME.matcher(path).find()
                && !path.regionMatches(true, 0, "file:", 0, 5);
    }

    @Override
    public void write(final String path,
                      final String name,
                      final String contents,
                      final ReportType reportType) throws IOException {
        // Path and name become a single file path; for example, "reports/" and "update" give
        // "reports/update.html".
        final String maybeRelativePath = getPathWithSuffix(path, name);
        Resource resource = ResourceUtil.getResource(maybeRelativePath);

        // This is checked before the file is written, since afterwards it would always exist; it
        // decides whether the message says "created" or "updated".
        final boolean resourceCreated = !resource.exists();
        resource = createResourceIfNeeded(maybeRelativePath, resource);

        // Truncation replaces any previous report at this path instead of appending to it.
        try (OutputStream outputStream = resource.openOutputStream(new OpenOptions().setTruncate(true).setCreateIfNeeded(true))) {
            // The bytes use the configured output file encoding, which must be a charset name the
            // JVM recognizes.
            outputStream.write(contents.getBytes(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()));
        }

        final String fullyQualifiedPath = ProStringUtil.stripUriPrefix(resource.getUri());
        logReportCreated(resourceCreated, fullyQualifiedPath);
    }

    @Override
    public void writeStreaming(final String path,
                               final String name,
                               final ReportWriter.ReportStreamConsumer consumer,
                               final ReportType reportType) throws IOException {
        final String maybeRelativePath = getPathWithSuffix(path, name);
        Resource resource = ResourceUtil.getResource(maybeRelativePath);

        final boolean resourceCreated = !resource.exists();
        resource = createResourceIfNeeded(maybeRelativePath, resource);

        // The charset is resolved once up front, so an unknown encoding fails before the resource
        // is opened.
        final Charset charset = Charset.forName(GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
        try (final OutputStream outputStream = resource.openOutputStream(new OpenOptions().setTruncate(true).setCreateIfNeeded(true))) {
            // A 64 KiB buffer batches the consumer's many small writes, and closing this writer
            // flushes it into the output stream before the outer try ends.
            try (final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset), 65536)) {
                consumer.writeTo(writer);
            }
        }

        final String fullyQualifiedPath = ProStringUtil.stripUriPrefix(resource.getUri());
        logReportCreated(resourceCreated, fullyQualifiedPath);
    }

    /**
     * If the resource was not found, resolves the path through the {@link PathHandlerFactory}
     * so the report file can be created there.
     */
    private Resource createResourceIfNeeded(String path, Resource resource) throws IOException {
        // Only a NotFoundResource triggers the factory lookup; any other resource, whether or not
        // it exists, is used as returned.
        if (resource instanceof ResourceAccessor.NotFoundResource) {
            final PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
            return pathHandlerFactory.getResource(path);
        } else {
            return resource;
        }
    }

    /**
     * One trailing slash is removed, then ".html" is added unless the path or the name already
     * ends with it, ignoring case. Examples: ("out/r.HTML", "x") stays "out/r.HTML"; ("reports",
     * "a.html") gives "reports/a.html"; ("reports/", "a") gives "reports/a.html". Both arguments
     * must be non-null.
     */
    public static String getPathWithSuffix(String reportPath, String name) {
        if (reportPath.endsWith("/")) {
            reportPath = reportPath.substring(0, reportPath.length() - 1);
        }

        // Suffix with name and .html (only if needed)
        if (reportPath.toLowerCase().endsWith(".html")) { // ends with .HtMl or s.html, etc
            return reportPath;
        } else if (name.toLowerCase().endsWith(".html")) {
            return String.format("%s/%s", reportPath, name);
        } else {
            return String.format("%s/%s.%s", reportPath, name, "html"); // default to html
        }
    }

    private void logReportCreated(boolean resourceCreated, String fullyQualifiedPath) {
        // Quiet mode prints only the report's location.
        if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) { // --quiet=true
            Scope.getCurrentScope().getUI().sendMessage(String.format("A report was generated at: %s", fullyQualifiedPath));
        } else { // --quiet=false
            // The six arguments fill, in order: the command name, "created" or "updated", the
            // path, the same word again, the command name, and its CLI form.
            final String messageTemplate = "Secure %s Report %s!\n* File '%s' was %s.\n** To suppress %s reports add command arg 'liquibase %s --report-enabled=false'\n** To suppress all Secure Reports set liquibase.reports.enabled=false, or LIQUIBASE_REPORTS_ENABLED=false";
            final String message;
            final String commandName = EnvironmentUtils.findCommandName();
            final String cliCommandName = ProStringUtil.buildCLICommandName(EnvironmentUtils.findCommandName());

            if (resourceCreated) {
                message = String.format(messageTemplate, commandName, "created", fullyQualifiedPath, "created", commandName, cliCommandName);
            } else {
                message = String.format(messageTemplate, commandName, "updated", fullyQualifiedPath, "updated", commandName, cliCommandName);
            }
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
    }
}
