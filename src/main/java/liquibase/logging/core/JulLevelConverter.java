package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * This class controls how JUL-sourced log levels are presented in the output logline. Java log levels can be any
 * Integer, while JUL uses specific levels. This converter handles remapping the Logback Levels back to JUL
 */
public class JulLevelConverter extends ClassicConverter {

    @Override
    public String convert(ILoggingEvent event) {
        // Logback stores levels as fixed integers, so each known value maps back to a JUL name;
        // any other value falls through to Logback's own level name.
        switch (event.getLevel().toInt()){
            case Level.TRACE_INT: return "FINEST";
            case Level.DEBUG_INT: return "FINE";
            case Level.INFO_INT: return "INFO";
            case Level.WARN_INT: return "WARNING";
            case Level.ERROR_INT: return "SEVERE";
            default: return event.getLevel().toString();
        }
    }
}
