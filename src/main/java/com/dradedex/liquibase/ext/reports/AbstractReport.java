/*
 * Renders a report from a Mustache template and sends it to a ReportWriter, which is either a
 * custom one registered in the Liquibase Scope or a filesystem writer by default. generateReport
 * passes writeReportTo to the writer as a streaming callback, so the template is rendered straight
 * into the writer's output. Placeholder strings are swapped for classpath resource contents as the
 * text passes through. Subclasses supply the template name, its resource root, the parameter
 * object and the report type. getReportString renders the same template into memory instead, and
 * substitutes a fixed set of placeholders on the finished string.
 */
package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.config.ReportConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.github.mustachejava.SafeMustacheFactory;
import liquibase.util.StreamUtil;

import lombok.Getter;

/**
 * Lombok generates getName() and getPath(), which generateReport uses as the report's file name
 * and target location.
 */
@Getter
public abstract class AbstractReport {

    /**
     * Used only when report generation fails and quiet mode is off; it is logged together with the
     * exception and also sent to the UI.
     */
    public static final String REPORT_NOT_CREATED_MESSAGE = "For users with appropriate permissions and access, operation reports are available by setting 'LIQUIBASE_REPORT_PATH' to a dir with read/write capability. Suppress this message and disable report generation by setting the 'LIQUIBASE_REPORT_ENABLED' to false. Learn more at https://docs.liquibase.com/observability";

    /**
     * The Scope key under which a custom {@link ReportWriter} can be registered.
     * When present, reports are routed through it instead of the default
     * filesystem writer.
     */
    public static final String REPORT_WRITER_SCOPE_KEY = "reportWriter";

    private final String name;
    private final String path;

    /**
     * FileSystemReportWriter.getPathWithSuffix combines these two values; for example, path
     * "reports" and name "update" give "reports/update.html".
     */
    protected AbstractReport(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void generateReport() {
        try {
            // Falls back to a new FileSystemReportWriter when nothing is registered under
            // REPORT_WRITER_SCOPE_KEY.
            final ReportWriter reportWriter = Scope.getCurrentScope().get(
                    REPORT_WRITER_SCOPE_KEY,
                    new FileSystemReportWriter());
            // The writer calls this::writeReportTo with its own Writer, so rendering happens only
            // after the writer has opened its destination.
            reportWriter.writeStreaming(getPath(), getName(), this::writeReportTo, getReportType());
            if (Boolean.TRUE.equals(ReportConfiguration.OPEN.getCurrentValue())) {
                // Opening is requested only after writeStreaming returned without throwing, and
                // the path is rebuilt with the filesystem writer's suffix rule.
                reportWriter.open(FileSystemReportWriter.getPathWithSuffix(getPath(), getName()));
            }
        } catch (Exception reportGenerationException) {
            // Any failure in writing or opening is swallowed here, so a report problem never fails
            // the calling command. The failure is logged at info level with the exception and
            // reported to the UI. Quiet mode shows a short notice instead of the long explanatory
            // message.
            if (Boolean.TRUE.equals(ReportConfiguration.QUIET.getCurrentValue())) { // --quiet=true
                final String message = "Could not generate report! Check your logs for more details.";
                Scope.getCurrentScope().getLog(getClass()).info(message, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", message));
            } else {
                Scope.getCurrentScope().getLog(getClass()).info(REPORT_NOT_CREATED_MESSAGE, reportGenerationException);
                Scope.getCurrentScope().getUI().sendMessage(String.format("INFO: %s", REPORT_NOT_CREATED_MESSAGE));
            }
        }
    }

    public void writeReportTo(final Writer writer) throws IOException {
        // When no mapped resource was found, the map is empty and the wrapper is skipped, so
        // output goes to the writer unchanged.
        final Map<String, String> placeholderReplacements = loadPlaceholderReplacements();
        final Writer target = placeholderReplacements.isEmpty()
                ? writer
                : new PlaceholderReplacingWriter(writer, placeholderReplacements);

        // SafeMustacheFactory restricts template loading to the names in this set, which here
        // holds only the report's own template.
        final Set<String> allowedTemplates = new HashSet<>();
        allowedTemplates.add(getTemplateName());

        final MustacheFactory mf = new SafeMustacheFactory(allowedTemplates, getTemplateResourceRoot());
        final Mustache mustache = mf.compile(getTemplateName());
        // Calling flush on the wrapper writes out any text it was still holding as a possible
        // partial placeholder, then flushes the underlying writer.
        mustache.execute(target, getReportParameters()).flush();
    }

    /**
     * Returns a mapping of placeholder strings found in the report template to the
     * classpath resource paths whose contents should replace them.
     */
    protected Map<String, String> getPlaceholderMappings() {
        // Insertion order is kept, and it is the order in which PlaceholderReplacingWriter tries
        // placeholders that could match at the same position. Subclasses may override this map,
        // but getReportString does not use it.
        final Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put(
                "/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */",
                "liquibase/html/shared-drift-update-styling.css");
        mappings.put(
                "// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b",
                "liquibase/html/shared-drift-update-script.js");
        mappings.put(
                "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->",
                "liquibase/html/liquibase-header-img-snippet.html");
        return mappings;
    }

    private Map<String, String> loadPlaceholderReplacements() throws IOException {
        final Map<String, String> replacements = new LinkedHashMap<>();
        // Resources are looked up through the context class loader, the same way
        // replacePlaceholder does it.
        final ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        for (final Map.Entry<String, String> entry : getPlaceholderMappings().entrySet()) {
            try (final InputStream stream = classloader.getResourceAsStream(entry.getValue())) {
                // A missing resource is skipped, so its placeholder stays in the output exactly as
                // the template wrote it.
                if (stream != null) {
                    replacements.put(entry.getKey(), StreamUtil.readStreamAsString(stream, StandardCharsets.UTF_8.toString()));
                }
            }
        }
        return replacements;
    }

    /**
     * Renders into memory rather than through a ReportWriter, then substitutes placeholders on the
     * whole string at once.
     */
    public String getReportString() throws IOException {
        final Set<String> allowedTemplates = new HashSet<>();
        allowedTemplates.add(getTemplateName());

        final MustacheFactory mf = new SafeMustacheFactory(allowedTemplates, getTemplateResourceRoot());
        final Mustache mustache = mf.compile(getTemplateName());
        final StringWriter stringWriter = new StringWriter();
        mustache.execute(stringWriter, getReportParameters()).flush();
        if (stringWriter.toString() != null) {
            final String report = stringWriter.toString();
            return replacePlaceholders(report);
        } else {
            return null;
        }
    }

    private String replacePlaceholders(String html) throws IOException {
        final String sharedDriftUpdateStylingPlaceholder = "/* custom styling placeholder 6dd1d8be-a0e8-4074-977f-cea8a2497156 */";
        final String sharedDriftUpdateScriptPlaceholder = "// custom script placeholder 55394330-f5e0-40b3-a840-8862c7e1683b";
        final String sharedHeaderImage = "<!-- header image placeholder 9288b8b9-dc31-4cdc-a806-330e1a147637 -->";

        // Each resource is read only when its placeholder actually occurs in the rendered text.
        if (html.contains(sharedDriftUpdateStylingPlaceholder)) {
            html = replacePlaceholder(html, sharedDriftUpdateStylingPlaceholder,
                    "liquibase/html/shared-drift-update-styling.css");
        }
        if (html.contains(sharedDriftUpdateScriptPlaceholder)) {
            html = replacePlaceholder(html, sharedDriftUpdateScriptPlaceholder,
                    "liquibase/html/shared-drift-update-script.js");
        }
        if (html.contains(sharedHeaderImage)) {
            html = replacePlaceholder(html, sharedHeaderImage,
                    "liquibase/html/liquibase-header-img-snippet.html");
        }

        return html;
    }

    private String replacePlaceholder(
            final String html,
            final String placeholderText,
            final String replacementFilepath) throws IOException {
        final ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        try (final InputStream replacementStream = classloader.getResourceAsStream(replacementFilepath)) {
            // String.replace substitutes every occurrence of the placeholder, not just the first;
            // the resource is read as UTF-8.
            return html.replace(placeholderText,
                    StreamUtil.readStreamAsString(replacementStream, StandardCharsets.UTF_8.toString()));
        }
    }

    /**
     * The context object that the template's tags are resolved against.
     */
    protected abstract Object getReportParameters();

    /**
     * Used both as the name that is compiled and as the only entry in the allowed-template set.
     */
    protected abstract String getTemplateName();

    protected abstract String getTemplateResourceRoot();

    public abstract String getReportTypeName();

    public abstract ReportType getReportType();
}
