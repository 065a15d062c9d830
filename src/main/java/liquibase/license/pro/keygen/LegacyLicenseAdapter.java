package liquibase.license.pro.keygen;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.function.Supplier;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.Location;
import liquibase.license.pro.DaticalTrueLicenseService;
import liquibase.license.pro.keygen.exception.LicenseFileException;

/**
 * Runs the pre-Keygen.sh legacy license format through the same status vocabulary.
 *
 * <p>A file that installs and validates is resolved against its expiration date. A file that
 * does not is reported EXPIRED when it still states an expiration date, or when the verifier
 * says it expired; otherwise it is rejected as not a license.
 */
public final class LegacyLicenseAdapter {

    /**
     * The product subject the legacy verifier is asked to validate.
     */
    private static final String LEGACY_SUBJECT = "Liquibase Pro";

    /**
     * The reason reported when the legacy verifier stated none.
     */
    private static final String UNSTATED_REASON = "not a valid license";

    private LegacyLicenseAdapter() {}

    /**
     * Installs and validates the file, and levels what comes back onto the runtime model.
     */
    public static RuntimeLicense adapt(Location location) throws LicenseFileException {
        return adapt(location, Clock.systemUTC());
    }

    /**
     * {@link #adapt(Location)} with the decision time injected.
     */
    static RuntimeLicense adapt(Location location, Clock clock) throws LicenseFileException {
        // The verifier is built fresh on every call, so no install state leaks between
        // adaptations.
        return adapt(location, clock, DaticalTrueLicenseService::new);
    }

    /**
     * {@link #adapt(Location, Clock)} with the legacy verifier supplied by the caller.
     */
    static RuntimeLicense adapt(Location location, Clock clock,
            Supplier<DaticalTrueLicenseService> verifier) throws LicenseFileException {
        DaticalTrueLicenseService legacy = verifier.get();
        LicenseInstallResult result = legacy.installLicense(location);

        // A nonzero install code skips licenseIsValid, so validity is asked only of a file that
        // installed.
        if (result.code == 0 && legacy.licenseIsValid(LEGACY_SUBJECT)) {
            // The expiration date is read after installing and validating, since that is when the
            // verifier has read the file.
            RuntimeLicense.Term term = termOf(legacy.getExpirationDate());
            return legacy(LicenseStatusResolver.resolve(null, LicenseKind.LEGACY, term, LocalDate.now(clock)),
                    term, holderOf(legacy));
        }

        // The file did not install or validate, but a stated expiration date makes it expired.
        RuntimeLicense.Term stated = termOf(legacy.getExpirationDate());
        // A term built from a stated date always carries expiresAt, so this is true exactly when
        // the verifier stated a date.
        if (stated != null && stated.expiresAt() != null) {
            return legacy(LicenseStatus.EXPIRED, stated, holderOf(legacy));
        }

        // With no stated date, the verifier saying the license expired still means EXPIRED.
        if (saysExpired(result) || DaticalTrueLicenseService.saysExpired(legacy.getLicenseInfo())) {
            // No holder is reported here, since nothing was accepted from the file.
            return legacy(LicenseStatus.EXPIRED, new RuntimeLicense.Term(null, null, null), null);
        }

        // Anything else was not a license.
        throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0015", location.name, reasonOf(result));
    }

    /** Whether the install messages say the license has expired. */
    static boolean saysExpired(LicenseInstallResult result) {
        // A null result or null message list counts as not expired instead of failing.
        return result != null && result.messages != null
                && DaticalTrueLicenseService.saysExpired(String.join(" ", result.messages));
    }

    /** A legacy runtime license with the given status, term and customer. */
    private static RuntimeLicense legacy(LicenseStatus status, RuntimeLicense.Term term,
            RuntimeLicense.Customer customer) {
        return RuntimeLicense.builder()
                .status(status)
                .kind(LicenseKind.LEGACY)
                .sourceMode(SourceMode.KEY)
                .customer(customer)
                .term(term)
                .build();
    }

    /**
     * Whose license this is, as named by the installed file, or null when it names nobody.
     */
    private static RuntimeLicense.Customer holderOf(DaticalTrueLicenseService legacy) {
        LicenseInfo installed = legacy.getLicenseInfoObject();
        String issuedTo = installed == null ? null : installed.getIssuedTo();
        // A blank name is treated like no name.
        return issuedTo != null && !issuedTo.isBlank()
                ? new RuntimeLicense.Customer(null, issuedTo)
                : null;
    }

    /**
     * The common term carrying the date the legacy layer stated, or an empty term when it
     * stated none.
     */
    private static RuntimeLicense.Term termOf(Date expiration) {
        if (expiration == null) {
            return new RuntimeLicense.Term(null, null, null);
        }
        // The stated expiration is exclusive: the last accepted day holds the millisecond before it.
        Instant lastAccepted = expiration.toInstant().minusMillis(1);
        return new RuntimeLicense.Term(null, LocalDate.ofInstant(lastAccepted, ZoneOffset.UTC), null);
    }

    private static String reasonOf(LicenseInstallResult result) {
        if (result.messages == null) {
            return UNSTATED_REASON;
        }
        // Messages are joined with spaces; if the result is empty after trimming, the fixed reason
        // is used instead.
        String reason = String.join(" ", result.messages).trim();
        return reason.isEmpty() ? UNSTATED_REASON : reason;
    }

}
