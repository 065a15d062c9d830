package liquibase.logging.core;

import java.util.logging.Level;

/**
 * Liquibase logger that hands every message to an SLF4J logger, mapping the JUL levels Liquibase
 * uses onto the SLF4J ones.
 */
public class Slf4jLogger extends AbstractLogger {

    private final org.slf4j.Logger logger;

    public Slf4jLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void log(Level level, String message, Throwable e) {
        if (level == null || level.intValue() == Level.OFF.intValue()) {
            return;
        }
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            logger.error(message, e);
        } else if (value >= Level.WARNING.intValue()) {
            logger.warn(message, e);
        } else if (value >= Level.CONFIG.intValue()) {
            logger.info(message, e);
        } else if (value >= Level.FINER.intValue()) {
            logger.debug(message, e);
        } else {
            logger.trace(message, e);
        }
    }
}
