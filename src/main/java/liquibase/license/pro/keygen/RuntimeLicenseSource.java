package liquibase.license.pro.keygen;

import java.time.Instant;

/**
 * Reports the full mapped license (the runtime model) and a verdict over it.
 */
public interface RuntimeLicenseSource {

    /**
     * The full mapped license (capabilities, modules, quantities, tier/support/product, term,
     * freshness, renewal, compliance verdict).
     */
    RuntimeLicense getRuntimeLicense();

    /**
     * The verdict for these entitlements at {@code now}.
     */
    LicenseVerdict verdict(Instant now);

    /**
     * A human-readable description of where the license came from.
     */
    String describeSource();

    /**
     * Which of the three sources ({@link SourceMode#ENDPOINT}, {@link SourceMode#LOCAL_FILE},
     * {@link SourceMode#KEY}) is resolved.
     */
    SourceMode sourceMode();

    /**
     * @return an acquisition-failure description, or {@code null} by default
     */
    default String getAcquisitionFailure() {
        // Sources that cannot fail to acquire need not override; null means no failure.
        return null;
    }

    /**
     * @return a suggestion accompanying an {@link #getAcquisitionFailure() acquisition failure}, else
     *         {@code null}
     */
    default String getAcquisitionSuggestion() {
        // Meaningful only alongside a non-null acquisition failure; null otherwise.
        return null;
    }

    /**
     * @return why the resolved endpoint fell back to another source, or {@code null} by default
     */
    default String getEndpointFallbackReason() {
        // Null means the endpoint did not fall back, or the source is not an endpoint.
        return null;
    }
}
