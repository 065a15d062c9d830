package liquibase.license.pro.keygen;

/**
 * Shared wording about where the run's license came from.
 */
final class LicenseProvenance {

    /**
     * The endpoint-served, cached clause, with the time the copy was obtained.
     */
    static final String SERVED_FROM_CACHE = "served from cache since %s; the license endpoint did not supply a license";

    /**
     * The cached clause when no freshness is known.
     */
    static final String SERVED_FROM_CACHE_UNDATED = "served from cache; the license endpoint did not supply a license";

    /**
     * The sentence appended to a reason for falling back to the node's license.
     */
    static final String FELL_BACK_TO_NODE = "Liquibase falls back to the license configured on this node.";

    private LicenseProvenance() {
    }

    /**
     * The endpoint-served-from-cache clause, or null when the license was not served from cache.
     */
    static String servedFromCache(RuntimeLicense license) {
        if (license == null || license.sourceMode() != SourceMode.ENDPOINT || !license.servedFromCache()) {
            return null;
        }
        // Endpoint-and-cached is the same condition the gate uses for its freshness checks.
        return license.freshness() == null
            ? SERVED_FROM_CACHE_UNDATED
            : String.format(SERVED_FROM_CACHE, license.freshness().obtainedAt());
    }

    /**
     * The given reason followed by the fall-back sentence, or null when no reason is given.
     */
    static String fellBackToNode(String cause) {
        if (cause == null || cause.isBlank()) {
            return null;
        }
        // Add a full stop only when the reason does not already end a sentence.
        String stated = cause.strip();
        boolean endsSentence = stated.endsWith(".") || stated.endsWith("!") || stated.endsWith("?");
        // For example, "timeout" becomes "timeout. Liquibase falls back..." while "timeout." only
        // gains a space.
        return stated + (endsSentence ? " " : ". ") + FELL_BACK_TO_NODE;
    }

}
