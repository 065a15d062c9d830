package liquibase.license.pro.tracking;

import liquibase.exception.LiquibaseBusinessException;

/**
 * Thrown when the configured usage tracking URL cannot be used to build the tracking
 * endpoints.
 */
public class TrackingEndpointException extends LiquibaseBusinessException {

	/**
	 * A checked business exception, raised when the tracking URL setting cannot be turned into the
	 * endpoint URLs.
	 */
	private static final long serialVersionUID = 1L;

}
