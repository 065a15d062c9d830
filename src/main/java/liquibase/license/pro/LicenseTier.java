package liquibase.license.pro;

/**
 * The license tier a feature requires.
 */
public enum LicenseTier {
    PRO
}
