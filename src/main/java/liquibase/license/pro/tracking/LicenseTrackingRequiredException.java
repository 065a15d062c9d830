package liquibase.license.pro.tracking;

import liquibase.exception.LiquibaseSystemException;

/**
 * Thrown when the resolved license requires usage tracking but no tracking endpoint
 * could be resolved.
 */
public class LicenseTrackingRequiredException extends LiquibaseSystemException {

	/**
	 * A system exception, not a business one: the run cannot report usage that its license
	 * requires.
	 */
	private static final long serialVersionUID = 1L;

}
