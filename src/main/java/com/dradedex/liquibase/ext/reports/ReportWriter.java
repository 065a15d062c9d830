package com.dradedex.liquibase.ext.reports;

import java.io.IOException;
import java.io.Writer;

/**
 * Where a rendered report goes. {@link FileSystemReportWriter} is the default; another one can be put in the scope
 * under {@link AbstractReport#REPORT_WRITER_SCOPE_KEY}.
 */
public interface ReportWriter {

    void write(String path, String name, String contents, ReportType reportType) throws IOException;

    void writeStreaming(String path, String name, ReportStreamConsumer consumer, ReportType reportType) throws IOException;

    void open(String path);

    /**
     * Writes the report's contents to the writer the report writer opened.
     */
    @FunctionalInterface
    interface ReportStreamConsumer {
        void writeTo(Writer writer) throws IOException;
    }
}
