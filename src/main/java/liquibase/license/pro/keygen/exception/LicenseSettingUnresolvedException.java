package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

/**
 * Thrown when a licensing setting cannot be resolved. Unchecked, like
 * {@link InvalidApiKeyException}.
 */
public class LicenseSettingUnresolvedException extends LiquibaseUncheckedBusinessException {
	/**
	 * Fixed serial version for this unchecked marker type; it adds no fields to the base class.
	 */
	private static final long serialVersionUID = 1L;
}
