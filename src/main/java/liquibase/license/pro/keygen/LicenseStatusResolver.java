package liquibase.license.pro.keygen;

import java.time.LocalDate;

/**
 * Turns a reported status, license kind and term into a {@link LicenseStatus}: on or before
 * {@code expiresAt} → {@code VALID}, after the date but inside the grace window → {@code GRACE},
 * past the grace window → {@code EXPIRED}. All dates are UTC calendar days.
 *
 * <h3>Legacy carve-out</h3>
 * A Legacy license with no stated {@code term.expiresAt} is perpetual and resolves {@code VALID},
 * unless it was reported {@code EXPIRED}. A stated {@code expiresAt} is honoured as for any other kind.
 */
public final class LicenseStatusResolver {

    private LicenseStatusResolver() {
    }

    /**
     * Resolve the status from the term's dates. A reported {@code UNLICENSED} always passes
     * through, as does a reported {@code EXPIRED} for a Legacy license with no stated end date.
     *
     * @param reported the status that was reported
     * @param kind     the kind of license
     * @param term     the term whose {@code expiresAt} drives expiry when stated
     * @param todayUtc the UTC calendar day the evaluation runs on
     */
    public static LicenseStatus resolve(LicenseStatus reported, LicenseKind kind, RuntimeLicense.Term term, LocalDate todayUtc) {
        // UNLICENSED is returned as reported, whatever the kind or term.
        if (reported == LicenseStatus.UNLICENSED) {
            return LicenseStatus.UNLICENSED;
        }
        LocalDate expiresAt = term == null ? null : term.expiresAt();
        // A Legacy license reported as expired with no stated end date stays expired.
        if (reported == LicenseStatus.EXPIRED && kind == LicenseKind.LEGACY && expiresAt == null) {
            return LicenseStatus.EXPIRED;
        }
        // perpetual: no stated end date. Legacy means the holder never expires; everything else
        // is unlicensed until a term is stated.
        if (expiresAt == null) {
            // A license that is not Legacy and has no end date resolves UNLICENSED, even when it
            // was reported VALID.
            return kind == LicenseKind.LEGACY ? LicenseStatus.VALID : LicenseStatus.UNLICENSED;
        }
        // The expiry day itself is still VALID, because only days after it count as expired.
        if (!todayUtc.isAfter(expiresAt)) {
            return LicenseStatus.VALID;
        }
        // Grace is inclusive. For example, expiry 1 March with 7 grace days gives GRACE up to 8
        // March and EXPIRED from 9 March.
        LocalDate graceEnd = expiresAt.plusDays(term.graceDaysOrZero());
        return todayUtc.isAfter(graceEnd) ? LicenseStatus.EXPIRED : LicenseStatus.GRACE;
    }

}
