/*
 * Sets up Logback as the sink for Liquibase's log output, working on the LoggerContext that
 * Slf4jLogService.getSlf4jLoggerFactory hands back. On the command-line path, configure resets
 * that context, routes JUL through SLF4J, builds one text or JSON encoder, attaches either a file
 * appender (gzip-compressed for a .gz name) or a stderr console appender, sets per-channel levels
 * and registers a shutdown hook once per process. The embedded path, tryConfigureJsonForEmbedded,
 * only swaps a JSON console appender onto the "liquibase" logger of the host context. The static
 * fileAppenderActive and SHUTDOWN_HOOK_INSTALLED flags carry state across calls.
 */
package liquibase.logging.core;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.status.WarnStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.LogFormat;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.util.StringUtil;

import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Configures Logback as the host for Liquibase's log output.
 * <p>
 * When the CLI owns the logging context, the shared {@code LoggerContext} is reset, JUL is bridged to SLF4J
 * and a console or file appender is attached. Otherwise the host's context is left as it is.
 */
public class Slf4jLoggingConfigurationService implements LoggingConfigurationService {

    /**
     * Conversion word used as %sanitizedEx in LOG_PATTERN; buildEncoder maps it to
     * SanitizingThrowableConverter, so both places must use the same string.
     */
    private static final String SANITIZED_EXCEPTION = "sanitizedEx";
    /**
     * Renders the timestamp, the JUL-style level name, the logger name, the message, a newline and
     * then any exception through the sanitizing converter.
     */
    private static final String LOG_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss}] %level [%logger] %msg%n%sanitizedEx";
    /**
     * Both appender builders and the embedded JSON path use this name, and
     * doConfigureJsonForEmbedded looks it up to replace an earlier console appender.
     */
    private static final String CONSOLE_APPENDER_NAME = "STDERR";
    /**
     * Compared case-insensitively, so "ALL" and "All" also select every channel.
     */
    private static final String ALL_CHANNELS = "all";

    /**
     * Guards against registering the Logback shutdown hook more than once per process.
     */
    private static final AtomicBoolean SHUTDOWN_HOOK_INSTALLED = new AtomicBoolean(false);

    /**
     * Set to {@code true} once a {@code FILE} appender has been successfully attached by the CLI configure path.
     */
    private static volatile boolean fileAppenderActive = false;

    /**
     * Reflects only the most recent CLI configure call, because each such call clears the flag
     * before deciding whether a file appender is attached.
     */
    @Override
    public boolean isFileAppenderActive() {
        return fileAppenderActive;
    }

    @Override
    public int getPriority() {
        // The rank depends only on whether logback-classic's LoggerContext class can be loaded: 2
        // when it can, -1 when it cannot.
        try {
            Class.forName("ch.qos.logback.classic.LoggerContext");
            return 2;
        } catch (ClassNotFoundException e) {
            return -1;
        }
    }

    @Override
    public void configure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile, boolean cliOwnsContext) {
        // All Logback-typed work is kept in the nested LogbackConfigurer.
        LogbackConfigurer.configure(logLevel, wasDefaultLogLevelUsed, logFile, cliOwnsContext);
    }

    /**
     * Try to configure JSON output on the host Logback context.
     *
     * @return {@code true} if the host Logback context was reachable and JSON output was attached;
     *         {@code false} if the host factory is not Logback or the configuration failed
     */
    public static boolean tryConfigureJsonForEmbedded(String logLevel) {
        try {
            // Catching LinkageError as well means a missing or incompatible Logback on the
            // classpath yields false instead of an error escaping to the caller.
            return LogbackConfigurer.doConfigureJsonForEmbedded(logLevel);
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    /**
     * Sanitize a caller-supplied String for use in a log message; {@code null} becomes {@code "null"}.
     */
    private static String sanitizeForLog(String value) {
        // Guards the delegate, which is only handed non-null paths here.
        if (value == null) {
            return "null";
        }
        return LoggingConfigurationService.defaultSanitizeLogFilePath(value);
    }

    private static final class LogbackConfigurer {

        /**
         * The context is rebuilt from scratch on every call, so running it again (Slf4jLogService
         * may invoke it once early and once with full settings) replaces appenders instead of
         * stacking them.
         */
        static void configure(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile, boolean cliOwnsContext) {
            // When the host owns the context nothing is touched, not even the ownership flag in
            // Slf4jLogService.
            if (!cliOwnsContext) {
                return;
            }

            Slf4jLogService.markCliOwnsLogContext();
            LoggerContext context = getLogbackContext();
            // Reset removes existing appenders, listeners and logger levels, so nothing from the
            // host's setup or an earlier call survives.
            context.reset();
            fileAppenderActive = false;

            // Removing JUL's root handlers before installing the bridge keeps JUL records from
            // printing twice, once through JUL's own handlers and once through SLF4J.
            SLF4JBridgeHandler.removeHandlersForRootLogger();
            SLF4JBridgeHandler.install();
            // The propagator copies Logback level changes onto JUL loggers; it is registered
            // before the ROOT and channel levels are set below, so those settings also reach JUL.
            LevelChangePropagator propagator = new LevelChangePropagator();
            propagator.setContext(context);
            propagator.setResetJUL(true);
            propagator.start();
            context.addListener(propagator);
            ch.qos.logback.classic.Level effectiveLevel = resolveEffectiveLevel(logLevel, wasDefaultLogLevelUsed, logFile);

            // ROOT to WARN so external libraries stay quiet; the configured channels get their own levels below.
            context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(ch.qos.logback.classic.Level.WARN);

            // One encoder is built and shared by whichever appender ends up attached.
            Encoder<ILoggingEvent> encoder = buildEncoder(context);

            if (logFile != null) {
                OutputStreamAppender<ILoggingEvent> fileAppender = buildFileAppender(context, logFile, effectiveLevel, encoder);
                if (fileAppender != null) {
                    context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(fileAppender);
                    fileAppenderActive = true;
                } else {
                    fileAppenderActive = false;
                    context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(buildConsoleAppender(context, encoder));
                    // This warning is emitted while ROOT is still WARN and "liquibase" inherits
                    // it, so it reaches the console appender just attached even if
                    // configureChannels later sets a stricter level.
                    context.getLogger("liquibase")
                           .warn("Failed to open log file '" + sanitizeForLog(logFile) + "'; falling back to console output.");
                }
            } else {
                fileAppenderActive = false;
                context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(buildConsoleAppender(context, encoder));
            }

            // Runs after the appenders exist; it may override the ROOT WARN level when the channel
            // list includes the empty root name.
            configureChannels(context, effectiveLevel, logLevel);

            ensureShutdownHookInstalled(context);
        }

        /**
         * Register a JVM shutdown hook so the Logback {@link LoggerContext} is stopped on exit.
         */
        private static void ensureShutdownHookInstalled(LoggerContext context) {
            // Only the first caller registers; later calls receive the same cached factory from
            // Slf4jLogService, so the captured context is still the one that gets stopped.
            if (!SHUTDOWN_HOOK_INSTALLED.compareAndSet(false, true)) {
                return;
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    // Errors during shutdown are swallowed so they cannot disturb JVM exit.
                    context.stop();
                } catch (Exception ignored) {
                }
            }, "liquibase-logback-shutdown"));
        }

        private static Encoder<ILoggingEvent> buildEncoder(LoggerContext context) {
            // Honor logFormat=JSON/JSON_PRETTY when configured explicitly. The default (TEXT or unset)
            // keeps CLI console output as the human-readable [ts] LEVEL [name] msg pattern.
            if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentConfiguredValue().found()) {
                LogFormat logFormat = LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
                if (LogFormat.JSON.equals(logFormat) || LogFormat.JSON_PRETTY.equals(logFormat)) {
                    LogbackStructuredJsonEncoder jsonEncoder = new LogbackStructuredJsonEncoder();
                    jsonEncoder.setContext(context);
                    jsonEncoder.start();
                    return jsonEncoder;
                }
            }
            // Text path, reached when logFormat is unset, TEXT, or any other value that is not a
            // JSON format.
            PatternLayout layout = new PatternLayout();
            layout.setContext(context);
            layout.setPattern(LOG_PATTERN);
            // Print JUL level names for %level and its aliases %p and %le.
            layout.getInstanceConverterMap().put("level", JulLevelConverter::new);
            layout.getInstanceConverterMap().put("p", JulLevelConverter::new);
            layout.getInstanceConverterMap().put("le", JulLevelConverter::new);
            // Without this mapping the pattern's %sanitizedEx word would have no converter behind
            // it.
            layout.getInstanceConverterMap().put(SANITIZED_EXCEPTION, SanitizingThrowableConverter::new);
            // Every converter must be registered before start, because start parses the pattern.
            layout.start();

            LayoutWrappingEncoder<ILoggingEvent> textEncoder = new LayoutWrappingEncoder<>();
            textEncoder.setContext(context);
            textEncoder.setLayout(layout);
            // Output is UTF-8 whatever the platform default charset is.
            textEncoder.setCharset(StandardCharsets.UTF_8);
            textEncoder.start();
            return textEncoder;
        }

        /**
         * When output goes to a log file and the CLI's {@code logLevel} was left at the default
         * ({@code OFF}), use {@code ERROR} so failures are still captured.
         */
        private static ch.qos.logback.classic.Level resolveEffectiveLevel(Level logLevel, boolean wasDefaultLogLevelUsed, String logFile) {
            // Example: logFile "out.log" with logLevel left at its default OFF gives ERROR; an
            // explicitly set OFF stays OFF, and console output with the default OFF also stays
            // OFF.
            if (logFile != null && logLevel == Level.OFF && wasDefaultLogLevelUsed) {
                return ch.qos.logback.classic.Level.ERROR;
            }
            return toLogback(logLevel);
        }

        private static LoggerContext getLogbackContext() {
            Object factory = Slf4jLogService.getSlf4jLoggerFactory();
            if (factory instanceof LoggerContext loggerContext) {
                return loggerContext;
            }
            // Thrown when the cached factory is not Logback, and configure stops before changing
            // anything beyond the ownership flag.
            throw new IllegalStateException(
                "Logback LoggerContext not found. Check that logback-classic is the active SLF4J binding on the Liquibase classloader."
            );
        }

        private static void configureChannels(LoggerContext context, ch.qos.logback.classic.Level effectiveLevel, Level logLevel) {
            for (String channel : resolveChannelNames(logLevel)) {
                // An empty channel name stands for the root logger.
                context.getLogger(channel.isEmpty() ? Logger.ROOT_LOGGER_NAME : channel).setLevel(effectiveLevel);
            }
        }

        /**
         * Example: "all" gives ["", "liquibase"]; "liquibase, liquibase.executor" with level OFF
         * gives ["liquibase", "liquibase.executor", ""], so ROOT becomes OFF instead of WARN and
         * outside libraries go silent too.
         */
        private static List<String> resolveChannelNames(Level logLevel) {
            String configuredChannels = LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();
            if (configuredChannels.equalsIgnoreCase(ALL_CHANNELS)) {
                return new ArrayList<>(Arrays.asList("", "liquibase"));
            }
            // A mutable copy, so the root entry can be appended below.
            List<String> channels = new ArrayList<>(StringUtil.splitAndTrim(configuredChannels, ","));
            if (logLevel == Level.OFF) {
                channels.add(""); // off => also apply the level to the root logger
            }
            return channels;
        }

        /**
         * Console output goes to stderr, so it stays apart from stdout.
         */
        private static ConsoleAppender<ILoggingEvent> buildConsoleAppender(LoggerContext context, Encoder<ILoggingEvent> encoder) {
            ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
            appender.setContext(context);
            appender.setName(CONSOLE_APPENDER_NAME);
            appender.setTarget("System.err");
            appender.setEncoder(encoder);
            appender.start();
            return appender;
        }

        private static OutputStreamAppender<ILoggingEvent> buildFileAppender(
                LoggerContext context,
                String logFile,
                ch.qos.logback.classic.Level level,
                Encoder<ILoggingEvent> encoder
        ) {
            // The threshold also drops events from other loggers: with an effective level of
            // ERROR, a WARN from an outside library passes ROOT's WARN level but never reaches the
            // file.
            ThresholdFilter filter = new ThresholdFilter();
            filter.setLevel(level.toString());
            filter.start();

            // The check ignores case, so "run.LOG.GZ" is compressed as well.
            boolean gzip = logFile.toLowerCase(java.util.Locale.ROOT).endsWith(".gz");
            OutputStream targetStream;
            try {
                PathHandlerFactory pathHandlerFactory =
                    Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
                // Opens in append mode and creates the file when absent, so earlier runs' output
                // is kept.
                OutputStream fileStream = pathHandlerFactory.openResourceOutputStream(
                    logFile,
                    new OpenOptions().setAppend(true).setCreateIfNeeded(true)
                );
                if (gzip) {
                    try {
                        // With syncFlush true, each flush pushes compressed bytes through to the
                        // file instead of holding them in the deflater.
                        targetStream = new GZIPOutputStream(fileStream, true);
                    } catch (IOException headerFailure) {
                        // Writing the gzip header failed; close the underlying stream so it does not leak.
                        closeQuietly(fileStream);
                        throw headerFailure;
                    }
                } else {
                    targetStream = fileStream;
                }
            } catch (IOException openFailure) {
                // The failure is recorded only as a Logback status on the context; the null return
                // makes configure fall back to the console.
                context.getStatusManager().add(new WarnStatus(
                    "Failed to open log file '" + sanitizeForLog(logFile) + "': " + sanitizeForLog(openFailure.getMessage()),
                    Slf4jLoggingConfigurationService.class.getName()
                ));
                return null;
            }

            OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
            appender.setContext(context);
            appender.setName("FILE");
            appender.setEncoder(encoder);
            appender.addFilter(filter);
            appender.setOutputStream(targetStream);
            appender.start();
            // If the appender did not start, its stream is closed here because nothing else will
            // own it.
            if (!appender.isStarted()) {
                closeQuietly(targetStream);
                return null;
            }
            return appender;
        }

        private static void closeQuietly(OutputStream stream) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
        }

        /**
         * Unmatched levels, such as custom JUL levels, fall back to INFO; CONFIG also maps to INFO
         * and FINER to DEBUG.
         */
        private static ch.qos.logback.classic.Level toLogback(Level julLevel) {
            if (Level.SEVERE.equals(julLevel)) {
                return ch.qos.logback.classic.Level.ERROR;
            }
            if (Level.WARNING.equals(julLevel)) {
                return ch.qos.logback.classic.Level.WARN;
            }
            if (Level.INFO.equals(julLevel) || Level.CONFIG.equals(julLevel)) {
                return ch.qos.logback.classic.Level.INFO;
            }
            if (Level.FINE.equals(julLevel) || Level.FINER.equals(julLevel)) {
                return ch.qos.logback.classic.Level.DEBUG;
            }
            if (Level.FINEST.equals(julLevel) || Level.ALL.equals(julLevel)) {
                return ch.qos.logback.classic.Level.TRACE;
            }
            if (Level.OFF.equals(julLevel)) {
                return ch.qos.logback.classic.Level.OFF;
            }
            return ch.qos.logback.classic.Level.INFO;
        }

        /**
         * Only the "liquibase" logger changes: additivity is turned off so its events stop
         * reaching ROOT's appenders, a null level keeps the current one, and any earlier STDERR
         * appender is stopped and detached before the new stderr JSON appender is added.
         */
        static boolean doConfigureJsonForEmbedded(String logLevel) {
            Object factory = Slf4jLogService.getSlf4jLoggerFactory();
            if (factory instanceof LoggerContext context) {
                LogbackStructuredJsonEncoder encoder = new LogbackStructuredJsonEncoder();
                encoder.setContext(context);
                encoder.start();

                ch.qos.logback.classic.Logger liquibaseLogger = context.getLogger("liquibase");
                liquibaseLogger.setAdditive(false);
                if (logLevel != null) {
                    liquibaseLogger.setLevel(toLogbackFromString(logLevel));
                }
                Appender<ILoggingEvent> existing = liquibaseLogger.getAppender(CONSOLE_APPENDER_NAME);
                if (existing != null) {
                    existing.stop();
                    liquibaseLogger.detachAppender(existing);
                }
                liquibaseLogger.addAppender(buildConsoleAppender(context, encoder));
                return true;
            }
            // The host factory is not Logback; nothing to configure here.
            return false;
        }

        /**
         * JUL names are matched first, then Logback's own names through toLevel with a null
         * default; for example "fine" gives DEBUG, "debug" gives DEBUG through toLevel, and an
         * unknown word such as "loud" gives INFO.
         */
        private static ch.qos.logback.classic.Level toLogbackFromString(String levelStr) {
            if (levelStr == null) {
                return ch.qos.logback.classic.Level.INFO;
            }
            switch (levelStr.toUpperCase(java.util.Locale.ROOT)) {
                case "SEVERE":
                    return ch.qos.logback.classic.Level.ERROR;
                case "WARNING":
                    return ch.qos.logback.classic.Level.WARN;
                case "CONFIG":
                    return ch.qos.logback.classic.Level.INFO;
                case "FINE":
                case "FINER":
                    return ch.qos.logback.classic.Level.DEBUG;
                case "FINEST":
                case "ALL":
                    return ch.qos.logback.classic.Level.TRACE;
                default:
                    ch.qos.logback.classic.Level logbackLevel = ch.qos.logback.classic.Level.toLevel(levelStr, null);
                    return logbackLevel != null ? logbackLevel : ch.qos.logback.classic.Level.INFO;
            }
        }
    }
}
