package liquibase.exception;

import liquibase.logging.mdc.MdcManager;
import liquibase.plugin.Plugin;

/**
 * Plugin for stamping exception-derived MDC keys (such as {@code errorClassification})
 * when an error is recorded.
 */
public interface ExceptionMdcEnrichmentService extends Plugin {

    /**
     * Returned by each implementation to rank it among other enrichment services; the Pro
     * implementation returns 2.
     */
    int getPriority();

    /**
     * Stamp exception-derived MDC keys using the given MDC manager.
     *
     * @param throwable the exception being recorded
     * @param mdcManager the MDC manager for the current scope
     */
    void enrich(Throwable throwable, MdcManager mdcManager);
}
