package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.integration.commandline.Main;
import liquibase.logging.Logger;
import liquibase.serializer.LiquibaseSerializable;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * Log service that passes through to the SLF4J API, creating {@link Slf4jLogger} wrappers.
 */
public class Slf4jLogService extends AbstractLogService {

    /**
     * One wrapper per class for the life of this service; computeIfAbsent keeps concurrent first
     * calls for the same class from building two wrappers.
     */
    private final Map<Class<?>, Slf4jLogger> loggers = new ConcurrentHashMap<>();

    // Lazily initialized SLF4J factory; see getSlf4jLoggerFactory().
    private static volatile Object cachedFactory;

    /** The cached SLF4J logger factory, or null if it has not been initialized yet. */
    public static Object getCachedFactory() {
        return cachedFactory;
    }

    /**
     * Set once by the CLI configure path and never cleared, so it stays true for the rest of the
     * process.
     */
    private static volatile boolean cliOwnsLogContext = false;

    public static void markCliOwnsLogContext() {
        cliOwnsLogContext = true;
    }

    /** True when the Liquibase CLI owns the Logback LoggerContext in this run. */
    public static boolean isCLIOwnsLogContext() {
        return cliOwnsLogContext;
    }

    /**
     * How far the command line's logging set-up has gone: 0 not yet, 1 with the values known when
     * the command line starts reading its arguments, 2 with its settings complete.
     */
    private static volatile int cliLoggingStage = 0;
    private static final ThreadLocal<Boolean> configuringForCli = ThreadLocal.withInitial(() -> false);

    /**
     * liquibase-core 4.33's command line sets up JUL only, so the active logging configuration
     * service sets up Logback for it: once as soon as the command line runs (its log lines then go
     * to stderr, or nowhere at the default level, instead of Logback's default console on stdout)
     * and again once the command line's scope holds its settings (defaults file included).
     */
    private static void configureForCommandLine() {
        if (configuringForCli.get()) {
            return;
        }
        int stage = Scope.getCurrentScope().has("logLevel") ? 2 : 1;
        if (stage <= cliLoggingStage) {
            return;
        }
        configuringForCli.set(true);
        try {
            LoggingConfigurationService active = LoggingConfigurationService.findActive();
            if (active != null) {
                ConfiguredValue<java.util.logging.Level> logLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentConfiguredValue();
                active.configure(logLevel.getValue(), logLevel.wasDefaultValueUsed(),
                        LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue(), true);
            }
            cliLoggingStage = stage;
        } finally {
            configuringForCli.set(false);
        }
    }

    @Override
    public int getPriority() {
        // Probing by name keeps this service selectable without Logback on the classpath; at -1 it
        // loses to any service with a non-negative priority.
        try {
            Class.forName("ch.qos.logback.classic.LoggerContext");
            return 6;
        } catch (ClassNotFoundException e) {
            return -1;
        }
    }

    @Override
    public Logger getLog(Class clazz) {
        if (Main.runningFromNewCli && cliLoggingStage < 2) {
            configureForCommandLine();
        }
        // The logger name comes from getLogName, so many classes can share one Logback logger
        // while each keeps its own wrapper.
        return loggers.computeIfAbsent(clazz, c -> LogbackHolder.newLogger(getLogName(c)));
    }

    /**
     * Public accessor for subsystems that need the host Logback factory without reaching into the inner holder.
     */
    public static Object getSlf4jLoggerFactory() {
        // Fast path without the lock; once set, cachedFactory is never reset to null, so a
        // non-null read is final.
        if (cachedFactory != null) {
            return cachedFactory;
        }
        return LogbackHolder.initFactory();
    }

    /** Holds the Logback-dependent code so it is only loaded when used. */
    private static final class LogbackHolder {
        static Slf4jLogger newLogger(String name) {
            return new Slf4jLogger(((ILoggerFactory) getSlf4jLoggerFactory()).getLogger(name));
        }

        /**
         * Returns the SLF4J ILoggerFactory: reuses the host factory when it is a Logback LoggerContext,
         * otherwise uses a Logback provider found through the ServiceLoader, falling back to the host factory.
         */
        static Object initFactory() {
            // Class-level lock guards the one-time initialization.
            synchronized (Slf4jLogService.class) {
                // Checked again under the lock because another thread may have finished
                // initialization after the unlocked check.
                if (cachedFactory == null) {
                    ILoggerFactory hostFactory = LoggerFactory.getILoggerFactory();
                    // The host already runs Logback: reuse its context.
                    if (hostFactory instanceof LoggerContext loggerContext) {
                        // Only Logback's default BasicConfigurator setup gets its root level adjusted.
                        if (isAutoConfiguredByBasicConfigurator(loggerContext)) {
                            // Only the basic default setup is raised to INFO; a context the host
                            // configured itself keeps its levels.
                            loggerContext.getLogger("ROOT").setLevel(Level.INFO);
                        }
                        cachedFactory = hostFactory;
                        return cachedFactory;
                    }
                    // The host factory is not Logback: look for a Logback provider on the context class loader
                    // and start it from a clean state.
                    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                    for (SLF4JServiceProvider provider : ServiceLoader.load(SLF4JServiceProvider.class, classLoader)) {
                        // Every provider found is initialized, including non-Logback ones that are
                        // then skipped.
                        provider.initialize();
                        ILoggerFactory factory = provider.getLoggerFactory();
                        if (factory instanceof LoggerContext loggerContext) {
                            // The provider's context is reset so no default appenders or levels it
                            // set up on initialize are carried over.
                            loggerContext.reset();
                            cachedFactory = loggerContext;
                            break;
                        }
                    }
                    // With no Logback provider, the host factory is cached anyway, so later calls
                    // never scan again; callers that need a LoggerContext must check the type.
                    if (cachedFactory == null) {
                        cachedFactory = hostFactory;
                    }
                }
                return cachedFactory;
            }
        }

        /**
         * Returns true when the given context was auto-configured by Logback's BasicConfigurator:
         * a single ConsoleAppender on ROOT targeting System.out.
         */
        static boolean isAutoConfiguredByBasicConfigurator(LoggerContext context) {
            ch.qos.logback.classic.Logger root = context.getLogger("ROOT");
            Iterator<Appender<ILoggingEvent>> it = root.iteratorForAppenders();
            if (!it.hasNext()) {
                return false;
            }
            Appender<ILoggingEvent> appender = it.next();
            // Exactly one appender is required; a second appender on ROOT means the host
            // configured it.
            return !it.hasNext()
                    && appender instanceof ConsoleAppender<?> consoleAppender
                    && "System.out".equals(consoleAppender.getTarget());
        }
    }

    /**
     * Returns the top two package segments for Liquibase classes, e.g. liquibase.database.core.Foo
     * gives "liquibase.database", and "unknown" for null.
     */
    String getLogName(Class<?> clazz) {
        if (clazz == null) {
            return "unknown";
        }

        if (clazz.getPackage() == null) {
            return clazz.getName();
        }

        String pkg = clazz.getPackage().getName();
        if (pkg.equals("liquibase")) {
            return "liquibase";
        } else if (pkg.startsWith("liquibase.")) {
            // The pattern keeps "liquibase." plus the next word segment and drops the rest.
            return pkg.replaceFirst("(liquibase\\.\\w+)\\.?.*", "$1");
        } else {
            // A class outside liquibase takes the name of its first interface, then its
            // superclass, that resolves to something more specific than "liquibase";
            // LiquibaseSerializable is skipped because it would not narrow the name.
            for (Class<?> iface : clazz.getInterfaces()) {
                if (iface.equals(LiquibaseSerializable.class)) {
                    continue;
                }
                String ifaceName = getLogName(iface);
                if (!ifaceName.equals("liquibase")) {
                    return ifaceName;
                }
            }

            Class<?> superclass = clazz.getSuperclass();
            if (superclass != null && !superclass.equals(Object.class)) {
                String superName = getLogName(superclass);
                if (!superName.equals("liquibase")) {
                    return superName;
                }
            }

            // Reached when no interface or superclass gives a narrower name, including classes
            // that extend Object directly.
            return "liquibase";
        }
    }

}
