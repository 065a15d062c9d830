package liquibase.license.pro;

import java.util.Locale;

import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;

/**
 * The verifier of pre-6 ("true license") keys. Verifying such a key needs the issuer's public
 * keystore, which is not part of this tree, so no key can be verified: every key is refused, and
 * nothing is ever installed. It is used only by LegacyLicenseAdapter and never registered as the
 * host's license service.
 */
public class DaticalTrueLicenseService implements LicenseService {

    private static final String NOT_A_LICENSE = "not a valid license";

    public DaticalTrueLicenseService() {
    }

    @Override
    public int getPriority() {
        return PRIORITY_NOT_APPLICABLE;
    }

    @Override
    public boolean licenseIsInstalled() {
        return false;
    }

    @Override
    public boolean licenseIsValid(String subject) {
        return false;
    }

    @Override
    public String getLicenseInfo() {
        return "No license installed";
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        return null;
    }

    /**
     * Refuses every location with install code 1; the caller names the location.
     */
    @Override
    public LicenseInstallResult installLicense(Location... locations) {
        return new LicenseInstallResult(1, NOT_A_LICENSE);
    }

    @Override
    public void disable() {
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        return false;
    }

    @Override
    public int daysTilExpiration() {
        return -1;
    }

    /**
     * Whether a verifier message says the license has expired.
     */
    public static boolean saysExpired(String message) {
        return message != null && message.toLowerCase(Locale.ROOT).contains("expired");
    }
}
