package liquibase.license.pro.tracking;

import liquibase.exception.LiquibaseBusinessException;

/**
 * Thrown when a usage tracking event's license key cannot be resolved.
 */
public class TrackingKeyUnresolvedException extends LiquibaseBusinessException {

	/**
	 * A checked business exception raised when no license key can be resolved for a tracking
	 * event.
	 */
	private static final long serialVersionUID = 1L;

}
