/*
 * Unchecked, business-classified exception left without message until LiquibaseErrors.enrich
 * writes code, message and suggestion.
 */
package liquibase.exception;

public class TypedValueNotationException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
