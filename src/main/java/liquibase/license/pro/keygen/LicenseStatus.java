package liquibase.license.pro.keygen;

/**
 * The status a {@link RuntimeLicense} resolves to.
 */
public enum LicenseStatus {

    /**
     * Licensed and inside any stated validity window.
     */
    VALID,

    /**
     * The validity window has ended but a grace period still permits the work.
     */
    GRACE,

    /**
     * The validity window and any grace period have ended.
     */
    EXPIRED,

    /**
     * The license states no entitlement. Distinct from {@link #EXPIRED}, which means entitlements that
     * have lapsed.
     */
    UNLICENSED
}
