package liquibase.exception;

/**
 * Accessor interface for exceptions that hold Liquibase structured-error fields
 * ({@code errorCode} / suggestion / localized message), so {@link liquibase.exception.LiquibaseErrors}
 * can write those fields through a uniform path.
 *
 * <p>The interface is sealed to the two families that hold the enrichment fields:
 * {@link EnrichableLiquibaseException EnrichableLiquibaseException} (checked: the base of
 * {@link LiquibaseBusinessException} and {@link LiquibaseSystemException}) and
 * {@link LiquibaseUncheckedBusinessException LiquibaseUncheckedBusinessException} (unchecked).</p>
 */
public sealed interface Enrichable permits EnrichableLiquibaseException, LiquibaseUncheckedBusinessException {

    /**
     * Null means the exception was never enriched; carryEnrichment and the MDC service treat null
     * as "no code".
     */
    String getErrorCode();

    /**
     * May be null even after enrichment, because suggestion keys are optional.
     */
    String getSuggestion();
}
