package com.dradedex.liquibase.ext.reports;

import java.io.IOException;
import java.io.Writer;

/**
 * Where reports go. {@link FileSystemReportWriter} is the default; another can be put in the Scope under
 * {@link AbstractReport#REPORT_WRITER_SCOPE_KEY}.
 */
public interface ReportWriter {

    void open(String path);

    void write(String path, String name, String contents, ReportType reportType) throws IOException;

    /**
     * Like write, but the report writes its contents into the Writer given to the consumer instead
     * of passing one string.
     */
    void writeStreaming(String path, String name, ReportStreamConsumer consumer, ReportType reportType) throws IOException;

    /**
     * Writes a report's contents to the writer the report writer opened.
     */
    @FunctionalInterface
    interface ReportStreamConsumer {
        void writeTo(Writer writer) throws IOException;
    }
}
