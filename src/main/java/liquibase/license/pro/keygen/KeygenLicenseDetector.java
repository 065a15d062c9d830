package liquibase.license.pro.keygen;

/**
 * Detects whether a license value is a keygen license file rather than a <em>true</em> Liquibase Pro license.
 */
public final class KeygenLicenseDetector {

    private KeygenLicenseDetector() {
    }

    /**
     * Whether the value is a keygen license file.
     */
    public static boolean isKeygenLicense(String license) {
        // Whatever KeygenShLicenseFile accepts is treated as keygen here.
        return KeygenShLicenseFile.isLicenseFile(license);
    }

    /**
     * A true liquibase licence — any non-blank value that is not a keygen file.
     */
    public static boolean isTrueLicense(String license) {
        // Null and blank values count as neither kind of licence.
        return license != null && !license.isBlank() && !isKeygenLicense(license);
    }
}
