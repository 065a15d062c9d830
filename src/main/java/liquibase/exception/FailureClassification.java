package liquibase.exception;

/**
 * Classifies the nature of a failure:
 *
 * <ul>
 *   <li>{@link #BUSINESS} — operator error (bad SQL, missing table, checksum mismatch).</li>
 *   <li>{@link #SYSTEM} — infrastructure failure (network, timeout, pool exhaustion,
 *       lock acquisition).</li>
 *   <li>{@link #INTERNAL} — Liquibase bug.</li>
 * </ul>
 */
public enum FailureClassification {
    /**
     * BUSINESS and SYSTEM are the values the shipped base classes return; no class shown returns
     * INTERNAL.
     */
    BUSINESS,
    SYSTEM,
    INTERNAL
}
