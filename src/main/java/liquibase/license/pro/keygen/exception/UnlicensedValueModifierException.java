package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

/**
 * Thrown when licensed functionality is used without a valid license. Unchecked, like
 * {@link InvalidApiKeyException}.
 */
public class UnlicensedValueModifierException extends LiquibaseUncheckedBusinessException {
	/**
	 * Fixed serial version for this unchecked marker type; it adds no fields to the base class.
	 */
	private static final long serialVersionUID = 1L;
}
