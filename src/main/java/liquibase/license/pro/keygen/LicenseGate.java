package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.ExpiredLicenseException;
import liquibase.license.pro.keygen.exception.LicenseNotConfiguredException;
import liquibase.license.pro.keygen.exception.StaleLicenseDataException;
import liquibase.license.pro.keygen.exception.UnlicensedByProducerException;

/**
 * Judges an acquired {@link RuntimeLicense} into the run's launch verdict.
 *
 * <p>In order: a missing license is refused; an unlicensed or expired status is refused; anything else
 * is allowed, unless an endpoint license served from cache is past its freshness window or dated in
 * the future.</p>
 */
public final class LicenseGate {

    private static final String NO_STATED_END_DATE = "no stated end date";
    private static final String A_DATE_BEFORE_TODAY = "a date before today";

    private LicenseGate() {
    }

    /**
     * @param license            the acquired license, or null when none was acquired
     * @param source             the acquisition provenance cited in error messages
     * @param acquisitionRefusal the acquirer's own refusal, applied when {@code license} is null
     */
    public static LicenseVerdict evaluate(RuntimeLicense license, String source,
                                          LicenseVerdict.Refusal acquisitionRefusal, Instant now) {
        // The acquirer's refusal is honoured only when no license was acquired.
        if (license == null) {
            // Without a license, use the acquirer's refusal or fall back to the not-configured one.
            LicenseVerdict.Refusal refusal = acquisitionRefusal != null ? acquisitionRefusal
                : LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(
                new LicenseNotConfiguredException(),
                "LB-LIC-0021",
                KeygenLicenseConfiguration.ENDPOINT_URL.getKey(),
                LiquibaseLabsConfiguration.LICENSE_KEY.getKey(),
                LiquibaseLabsConfiguration.LICENSE_FILE.getKey()));
            return LicenseVerdict.refused(refusal, null, List.of());
        }
        // Today is taken in UTC so the term is judged the same way the adapter converts dates.
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        // The status is resolved again against this instant, since the license may have been
        // adapted under another clock.
        LicenseStatus status = LicenseStatusResolver.resolve(license.status(), license.kind(), license.term(), today);
        List<LicenseNotice> notices = LicenseNotices.of(license, status, today);

        if (status == LicenseStatus.UNLICENSED) {
            return refused(LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(
                new UnlicensedByProducerException(), "LB-LIC-0020",
                source, statedTermEnd(license))), status, notices);
        }
        if (status == LicenseStatus.EXPIRED) {
            return refused(LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(
                new ExpiredLicenseException(), "LB-LIC-0018",
                endedTermEnd(license), KeygenLicenseConfiguration.ENDPOINT_URL.getKey())),
                status, notices);
        }

        // The file-window notice is added only after the term refusals, so a refused license never
        // carries it.
        List<LicenseNotice> told = LicenseNotices.withFileWindow(notices, license, now);

        // An endpoint license served from cache is also judged by the age of its saved copy.
        RuntimeLicense.Freshness freshness = license.freshness();
        // File and other non-endpoint sources are never refused for staleness; they only get the
        // advisory notice.
        if (freshness == null || license.sourceMode() != SourceMode.ENDPOINT || !license.servedFromCache()) {
            return LicenseVerdict.allowed(status, told);
        }
        // The future check runs before the window check, so a rolled-back clock is reported with
        // its own code rather than as stale.
        if (freshness.isFromTheFuture(now)) {
            // A saved copy obtained after the current time means the clock was rolled back.
            return refused(LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(
                new StaleLicenseDataException(), "LB-LIC-0017",
                freshness.obtainedAt(), now)), status, told);
        }
        if (freshness.isPastItsWindow(now)) {
            return refused(LicenseVerdict.Refusal.of(LiquibaseErrors.enrich(
                new StaleLicenseDataException(), "LB-LIC-0011",
                source, freshness.staleAfter(), freshness.obtainedAt(), statedTermEnd(license))),
                status, told);
        }
        return LicenseVerdict.allowed(status, told);
    }

    /**
     * A refused verdict keeps its notices except the compliance-pending one.
     */
    private static LicenseVerdict refused(LicenseVerdict.Refusal refusal, LicenseStatus status,
                                          List<LicenseNotice> notices) {
        // Compliance-pending is removed because a refused run will not reach a compliance result.
        return LicenseVerdict.refused(refusal, status,
            notices.stream().filter(n -> n.kind() != LicenseNotice.Kind.COMPLIANCE_PENDING).toList());
    }

    /**
     * The term end cited in refusal messages, with a stand-in when none is stated.
     */
    private static Object statedTermEnd(RuntimeLicense license) {
        LocalDate end = license.term() == null ? null : license.term().expiresAt();
        return end == null ? NO_STATED_END_DATE : end;
    }

    /**
     * An expired license with no stated end is described as ended before today rather than as
     * having no end.
     */
    private static Object endedTermEnd(RuntimeLicense license) {
        LocalDate end = license.term() == null ? null : license.term().expiresAt();
        return end == null ? A_DATE_BEFORE_TODAY : end;
    }
}
