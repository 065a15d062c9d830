/*
 * Sets up java.util.logging for command-line runs when the CLI owns the logging context. It points
 * a JavaLogService at the "liquibase" logger, fixes the SimpleFormatter line layout, and can add a
 * UTF-8 append handler for a log file on the root logger, gzip-compressed when the path ends in
 * ".gz". The file handler, its path and an active flag persist between configure calls: the same
 * path reuses the handler, while a new path or null closes it. Channel loggers then get the chosen
 * level, and console handlers are turned off whenever a log file is set.
 */
package liquibase.logging.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.zip.GZIPOutputStream;

import liquibase.Scope;
import liquibase.integration.commandline.FlushingStreamHandler;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.ExceptionMessageSanitizerChain;
import liquibase.logging.LogService;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.util.StringUtil;

/**
 * Configures JUL logging for the CLI: routes logs to the optional UTF-8 file handler and applies CLI console
 * level filtering.
 */
public class JulUtf8LoggingConfigurationService implements LoggingConfigurationService {

    /**
     * These three fields are set together by installFileHandler and cleared together by
     * removeFileHandlerIfPresent.
     */
    private volatile StreamHandler fileHandler;
    private volatile String currentLogFile;
    private volatile boolean fileAppenderActive;

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public boolean isFileAppenderActive() {
        return fileAppenderActive;
    }

    @Override
    public void configure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile, boolean cliOwnsContext) {
        // Without CLI ownership the method returns early, and no logger, handler or property is
        // changed.
        if (!cliOwnsContext) {
            return;
        }

        Slf4jLogService.markCliOwnsLogContext();

        try {
            doConfigure(logLevel, wasDefaultLogLevelUsed, logFile);
        } catch (IOException e) {
            // The path goes through defaultSanitizeLogFilePath before it is put into the exception
            // message.
            throw new UncheckedIOException("Failed to configure JUL logging with UTF-8 --log-file: " + LoggingConfigurationService.defaultSanitizeLogFilePath(logFile), e);
        }
    }

    private void doConfigure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile) throws IOException {
        applyJavaLogServiceParent();

        // This layout gives the date and time in brackets, then the level, the source in brackets,
        // the message and any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "[%1$tF %1$tT] %4$s [%2$s] %5$s%6$s%n");

        Logger rootLogger = Logger.getLogger("");
        Level fileLogLevelOverride = configureFileHandler(rootLogger, logLevel, wasDefaultLogLevelUsed, logFile);
        // When a log file is set, console handlers get OFF so output goes only to the file.
        // Without a file, the console uses the requested level.
        Level cliLogLevel = logFile != null ? Level.OFF : logLevel;

        applyLevelToChannels(logLevel, fileLogLevelOverride);
        applyLevelToRootHandlers(rootLogger, cliLogLevel);
    }

    private Level configureFileHandler(Logger rootLogger, Level logLevel, boolean wasDefaultLogLevelUsed,
                                       String logFile) throws IOException {
        if (logFile == null) {
            removeFileHandlerIfPresent(rootLogger);
            return null;
        }

        // This has to run before the null check below. Dropping a handler for a different path
        // sets fileHandler to null, so a new handler is installed.
        replaceHandlerIfPathChanged(rootLogger, logFile);

        if (fileHandler == null) {
            installFileHandler(rootLogger, logFile);
        }

        fileHandler.setLevel(logLevel);
        // A default OFF level with a file still records severe messages. For example, OFF plus a
        // default flag plus "x.log" gives SEVERE for the handler and the channels, and OFF for the
        // console.
        if (logLevel == Level.OFF && wasDefaultLogLevelUsed) {
            fileHandler.setLevel(Level.SEVERE);
            return Level.SEVERE;
        }

        return null;
    }

    private void applyJavaLogServiceParent() {
        LogService logService = Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
        Logger liquibaseLogger = Logger.getLogger("liquibase");
        // Only a JavaLogService gets a parent; other log services are left as they are.
        if (logService instanceof JavaLogService javaLogService) {
            javaLogService.setParent(liquibaseLogger);
        }
    }

    private void replaceHandlerIfPathChanged(Logger rootLogger, String logFile) {
        // When the path is unchanged the handler is kept, so the file is not reopened.
        if (fileHandler != null && !logFile.equals(currentLogFile)) {
            removeFileHandlerIfPresent(rootLogger);
        }
    }

    private void removeFileHandlerIfPresent(Logger rootLogger) {
        if (fileHandler == null) {
            return;
        }

        rootLogger.removeHandler(fileHandler);
        fileHandler.close();
        fileHandler = null;
        currentLogFile = null;
        fileAppenderActive = false;
    }

    private void installFileHandler(Logger rootLogger, String logFile) throws IOException {
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        OutputStream outputStream = pathHandlerFactory.openResourceOutputStream(logFile, new OpenOptions().setAppend(true));
        // Locale.ROOT keeps the ".gz" check independent of the default locale. The true flag turns
        // on sync flushing, so each flush also pushes out compressed data.
        if (logFile.toLowerCase(Locale.ROOT).endsWith(".gz")) {
            try {
                outputStream = new GZIPOutputStream(outputStream, true);
            } catch (IOException headerFailure) {
                // The GZIP constructor writes a header and can fail. The opened file stream is
                // then closed before the error is rethrown.
                closeQuietly(outputStream);
                throw headerFailure;
            }
        }

        StreamHandler handler;
        try {
            handler = new FlushingStreamHandler(outputStream, new SimpleFormatter());
            handler.setEncoding(StandardCharsets.UTF_8.name());
        } catch (IOException handlerFailure) {
            // The opened stream is closed so it does not leak if creating the handler or setting
            // its encoding fails.
            closeQuietly(outputStream);
            throw handlerFailure;
        }

        LogService logService = Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
        JavaLogService.setFormatterOnHandler(logService, handler);
        // The service formatter is applied first. Masking then wraps it only when it is still a
        // plain SimpleFormatter.
        maskCredentialsInText(handler);
        rootLogger.addHandler(handler);
        // State is recorded only after the handler is attached, so an earlier failure leaves the
        // fields unset.
        fileHandler = handler;
        currentLogFile = logFile;
        fileAppenderActive = true;
    }

    private static void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
            // Best-effort release; the original failure is rethrown by the caller.
        }
    }

    private void applyLevelToChannels(Level logLevel, Level fileLogLevelOverride) {
        // An override such as SEVERE replaces the requested level on every resolved channel.
        Level effectiveLevel = fileLogLevelOverride != null ? fileLogLevelOverride : logLevel;
        for (String channel : resolveChannels(logLevel)) {
            // A channel written as "all" is mapped to the root logger name "".
            String normalized = channel.equalsIgnoreCase("all") ? "" : channel;
            Logger.getLogger(normalized).setLevel(effectiveLevel);
        }
    }

    private List<String> resolveChannels(Level logLevel) {
        String configured = LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();
        if (configured.equalsIgnoreCase("all")) {
            return new ArrayList<>(Arrays.asList("", "liquibase"));
        }
        List<String> channels = StringUtil.splitAndTrim(configured, ",");
        // With OFF, the root logger is added too. For example, "liquibase,sql" under OFF sets
        // "liquibase", "sql" and "" to the effective level.
        if (logLevel == Level.OFF) {
            channels.add("");
        }
        return channels;
    }

    private void applyLevelToRootHandlers(Logger rootLogger, Level cliLogLevel) {
        LogService logService = Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
        for (Handler handler : rootLogger.getHandlers()) {
            // Only console handlers get the CLI level; the file handler keeps the level set in
            // configureFileHandler.
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(cliLogLevel);
            }
            JavaLogService.setFormatterOnHandler(logService, handler);
            maskCredentialsInText(handler);
        }
    }

    private static void maskCredentialsInText(Handler handler) {
        Formatter formatter = handler.getFormatter();
        // The exact class test skips subclasses and formatters that are already wrapped, so
        // repeated configure calls do not wrap twice.
        if (formatter == null || formatter.getClass() != SimpleFormatter.class) {
            return;
        }
        ExceptionMessageSanitizerChain chain = ExceptionMessageSanitizerChain.forCurrentScope();
        chain.mask("");
        handler.setFormatter(new SanitizingFormatter((SimpleFormatter) formatter, chain));
    }

}
