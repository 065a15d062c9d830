package liquibase.license.pro.keygen;

/**
 * Where the license comes from: endpoint, local file or offline key.
 */
public enum SourceMode {
    /** Resolved from the license endpoint. */
    ENDPOINT,
    /** Read from a local signed license file. */
    LOCAL_FILE,
    /** Read from a license key. */
    KEY
}
