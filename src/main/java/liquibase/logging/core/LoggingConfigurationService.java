package liquibase.logging.core;

import java.util.Comparator;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.plugin.Plugin;

/**
 * Priority-arbitrated plugin for logging backend configuration.
 *
 * <p>The implementation with the highest non-negative priority is the active one.
 * A {@code -1} priority means "inactive"; findActive skips those.
 */
public interface LoggingConfigurationService extends Plugin {

    /** {@code -1} disables this impl; highest non-negative wins. */
    int getPriority();

    void configure(java.util.logging.Level logLevel, boolean wasDefaultLogLevelUsed,
                   String logFile, boolean cliOwnsContext);

    /**
     * Tells the caller whether a log-file appender was configured by this implementation.
     *
     * <p>Default: {@code true}.
     */
    default boolean isFileAppenderActive() {
        return true;
    }

    /** Convenience accessor. Returns the highest-priority impl whose
     *  {@link #getPriority()} is non-negative, or {@code null} if none registered. */
    static LoggingConfigurationService findActive() {
        return Scope.getCurrentScope().getServiceLocator()
                .findInstances(LoggingConfigurationService.class).stream()
                .filter(svc -> svc.getPriority() > -1)
                .max(Comparator.comparingInt(LoggingConfigurationService::getPriority))
                .orElse(null);
    }

    /** Routes through {@link #findActive()} and reports {@link #isFileAppenderActive()}.
     *  If no impl is active, returns {@code true}. */
    static boolean isLogFileAppenderActive() {
        LoggingConfigurationService active = findActive();
        return active == null || active.isFileAppenderActive();
    }

    /**
     * Sanitizes a user-provided log file path before the backend sees it.
     * Escapes the control chars CR / LF / VT / FF / ESC / NUL and the
     * line-separator codepoints ({@code U+0085 U+2028 U+2029}) so they cannot
     * inject synthetic log records (CWE-117). Returns the original string when
     * no escaping is needed.
     *
     * <p>Default implementation delegates to {@link #defaultSanitizeLogFilePath(String)}.
     */
    default String sanitizeLogFilePath(String path) {
        return defaultSanitizeLogFilePath(path);
    }

    /**
     * Baseline sanitizer available to all impls.
     */
    static String defaultSanitizeLogFilePath(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder escaped = null;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            String replacement = escapeIfInjectionChar(c);
            // The builder is only allocated once the first character needs escaping.
            if (replacement != null) {
                if (escaped == null) {
                    escaped = new StringBuilder(path.length() + 8);
                    escaped.append(path, 0, i);
                }
                escaped.append(replacement);
            } else if (escaped != null) {
                escaped.append(c);
            }
        }
        return escaped == null ? path : escaped.toString();
    }

    private static String escapeIfInjectionChar(char c) {
        switch (c) {
            case '\n':      return "\\n";
            case '\r':      return "\\r";
            case '\u000B':  return "\\u000B"; // VT
            case '\u000C':  return "\\u000C"; // FF
            case '\u001B':  return "\\u001B"; // ESC
            case '\u0000':  return "\\u0000"; // NUL
            case '\u0085':  return "\\u0085"; // NEL
            case '\u2028':  return "\\u2028"; // LINE SEPARATOR
            case '\u2029':  return "\\u2029"; // PARAGRAPH SEPARATOR
            default:        return null;
        }
    }
}
