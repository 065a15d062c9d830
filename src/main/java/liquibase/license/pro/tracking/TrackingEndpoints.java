package liquibase.license.pro.tracking;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.pro.keygen.EndpointUrl;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.SourceMode;

/**
 * The resolved usage tracking endpoints for a run: the event URL plus the unresolved-scripts
 * URL.
 * <p>
 * An endpoint-mode license with tracking enabled that names its own tracking endpoint is
 * tracked against that endpoint, resolved against the license endpoint URL. Otherwise, or
 * when that resolution fails, the configured tracking URL is used.
 * <p>
 * The unresolved-scripts endpoint is the event URL followed by {@code /unresolved}. Both
 * URLs are derived together to keep them self-consistent.
 *
 * @param track         the resolved endpoint for usage tracking events
 * @param unresolved    the resolved endpoint for unresolved-scripts findings
 * @param described     description of the event endpoint
 * @param fromResponse  {@code true} when the response-named endpoint was used
 */
public record TrackingEndpoints(URL track, URL unresolved, String described, boolean fromResponse) {

	/**
	 * Derives the event and unresolved-scripts endpoint URLs for a run, following the
	 * license's response-named tracking endpoint when it has one, and falling back to the
	 * configured tracking endpoint otherwise.
	 *
	 * @param license          the resolved run license, or {@code null}
	 * @param localBaseUrl     the configured usage tracking base URL
	 * @return the resolved endpoints
	 * @throws TrackingEndpointException if the configured tracking URL is needed and is no
	 *                                   usable URL
	 */
	public static TrackingEndpoints resolve(RuntimeLicense license, String localBaseUrl) throws TrackingEndpointException {
		// Non-null only for an endpoint-mode license with tracking explicitly TRUE and a non-blank
		// endpoint.
		String named = trackingEndpointOf(license);
		if (named != null) {
			TrackingEndpoints endpoints = resolveAgainstLicenseEndpoint(named);
			if (endpoints != null) {
				return endpoints;
			}
			// The response-named endpoint could not be resolved against the license
			// endpoint's origin; tracking still happens, against the local endpoint.
		}
		// Also reached when the response-named endpoint fails; this path throws instead of
		// returning null.
		return localEndpoints(localBaseUrl);
	}

	/**
	 * The response-named tracking endpoint of an endpoint-mode license with tracking on;
	 * {@code null} when the license is not endpoint-mode, names none, or has tracking disabled.
	 */
	private static String trackingEndpointOf(RuntimeLicense license) {
		if (license == null || license.sourceMode() != SourceMode.ENDPOINT) {
			return null;
		}
		RuntimeLicense.TrackingConfig config = license.trackingConfig();
		// A null enabled flag counts as disabled; only Boolean.TRUE turns the response endpoint
		// on.
		if (config == null || !Boolean.TRUE.equals(config.enabled())) {
			return null;
		}
		String named = config.endpoint();
		return named == null || named.isBlank() ? null : named;
	}

	/**
	 * Resolves a response-named tracking endpoint against the license endpoint URL,
	 * deriving the unresolved-scripts endpoint from the result.
	 *
	 * @return the resolved endpoints, or {@code null} when the license endpoint cannot be
	 * 	used as a base for resolution and the configured endpoint should be used instead
	 */
	private static TrackingEndpoints resolveAgainstLicenseEndpoint(String named) {
		String licenseEndpointUrl = KeygenLicenseConfiguration.ENDPOINT_URL.getCurrentValue();
		if (licenseEndpointUrl == null || licenseEndpointUrl.isBlank()) {
			logResponseEndpointDropped(licenseEndpointUrl);
			return null;
		}
		try {
			// URI.resolve handles relative names such as "track" against the license URL, and
			// absolute URLs replace it entirely.
			URL track = new URI(licenseEndpointUrl).resolve(named).toURL();
			// The unresolved endpoint is built from the resolved track URL, so both share one
			// origin and path.
			URL unresolved = URI.create(track + "/unresolved").toURL();
			return new TrackingEndpoints(track, unresolved, EndpointUrl.describe(track.toString()), true);
		} catch (URISyntaxException | IllegalArgumentException | MalformedURLException e) {
			logResponseEndpointDropped(licenseEndpointUrl);
			return null;
		}
	}

	/**
	 * Logs that the response-named tracking address could not be resolved, so usage
	 * tracking falls back to the configured tracking URL.
	 */
	private static void logResponseEndpointDropped(String licenseEndpointUrl) {
		Scope.getCurrentScope().getLog(TrackingEndpoints.class).fine(
				"The license response named a usage tracking address, but "
						+ EndpointUrl.describe(licenseEndpointUrl)
						+ " could not be used as its origin; falling back to "
						+ LicenseTrackingArgs.URL.getKey() + ".");
	}

	/**
	 * Derives the endpoints from the configured tracking URL, appending the fixed paths.
	 */
	private static TrackingEndpoints localEndpoints(String localBaseUrl) throws TrackingEndpointException {
		String base = localBaseUrl.endsWith("/") ? localBaseUrl : localBaseUrl + "/";
		try {
			// new URI rejects bad syntax and toURL rejects a relative URI or unknown scheme; each
			// ends in the catch below.
			URL track = new URI(base + "v1/track").toURL();
			URL unresolved = URI.create(track + "/unresolved").toURL();
			return new TrackingEndpoints(track, unresolved, EndpointUrl.describe(track.toString()), false);
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			// Errors carry code LB-TRK-0002, the setting's key, and a short reason for the
			// message.
			throw LiquibaseErrors.enrich(new TrackingEndpointException(), "LB-TRK-0002",
					LicenseTrackingArgs.URL.getKey(), reasonUnusable(localBaseUrl));
		}
	}

	/**
	 * Names why an unusable tracking URL failed, for the error message.
	 */
	private static String reasonUnusable(String localBaseUrl) {
		// Checks run from coarsest to finest: no scheme, then no host, else a generic reason.
		if (!localBaseUrl.contains("://")) {
			return "it has no scheme";
		}
		try {
			return new URI(localBaseUrl).getHost() == null ? "it has no host" : "it is not a URL";
		} catch (URISyntaxException e) {
			return "it is not a URL";
		}
	}

}
