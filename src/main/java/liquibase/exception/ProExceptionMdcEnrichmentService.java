package liquibase.exception;

import liquibase.logging.mdc.MdcManager;

/**
 * {@link ExceptionMdcEnrichmentService} that walks the cause chain of the supplied throwable
 * looking for {@link LiquibaseBusinessException}, {@link LiquibaseUncheckedBusinessException} or
 * {@link LiquibaseSystemException} and stamps the result under the {@code errorClassification} MDC key.
 */
public class ProExceptionMdcEnrichmentService implements ExceptionMdcEnrichmentService {

    /** Values written under the {@code errorClassification} MDC key. */
    public static final String CLASSIFICATION_BUSINESS = "business";
    public static final String CLASSIFICATION_SYSTEM = "system";

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public void enrich(Throwable throwable, MdcManager mdcManager) {
        String classification = deriveClassification(throwable);
        if (classification != null) {
            mdcManager.put("errorClassification", classification, true);
        }
    }

    /**
     * Walk the cause chain. Pass 1 returns the classification of the first business or system
     * exception carrying a non-null {@code errorCode}. Pass 2 falls back to the first business
     * or system exception in the chain, with or without a code.
     */
    private String deriveClassification(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            // Pass 1 prefers an enriched exception; for example, an uncoded system wrapper around
            // a coded business cause yields "business".
            if (t instanceof Enrichable enrichable && enrichable.getErrorCode() != null) {
                if (t instanceof LiquibaseBusinessException || t instanceof LiquibaseUncheckedBusinessException) {
                    return CLASSIFICATION_BUSINESS;
                }
                if (t instanceof LiquibaseSystemException) {
                    return CLASSIFICATION_SYSTEM;
                }
            }
        }
        // The chain walk assumes no cause cycles; a cycle would make either loop run forever.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof LiquibaseBusinessException || t instanceof LiquibaseUncheckedBusinessException) {
                return CLASSIFICATION_BUSINESS;
            }
            if (t instanceof LiquibaseSystemException) {
                return CLASSIFICATION_SYSTEM;
            }
        }
        // Returning null leaves the MDC key unset.
        return null;
    }
}
