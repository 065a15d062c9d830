/*
 * Builds the advisory notices a license check shows. `of` takes a status the caller has already
 * resolved and emits at most one term notice (grace, expires today, or expiry within the advance
 * window), followed by compliance notices: one per finding, or a pending placeholder on endpoint
 * runs. `withFileWindow` later splices a download-window warning for non-endpoint files in after
 * the leading term notices. `forEveryRun` keeps only the notices that print on every run. Day
 * counts and dates use UTC calendar days.
 */
package liquibase.license.pro.keygen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Advisory notices derived from an acquired {@link RuntimeLicense}: expiry, grace, the local file's
 * download window, and compliance.
 */
public final class LicenseNotices {

    /**
     * The default advance-notice window: an expiry notice is given when {@code term.expiresAt} is within
     * this many days of today.
     */
    static final int DEFAULT_EXPIRATION_NOTICE_DAYS = 90;

    static final String EXPIRY_TEXT = "This Liquibase Secure license expires on %s, in %d days.";
    static final String EXPIRES_TODAY_TEXT = "This Liquibase Secure license expires today, %s.";
    static final String GRACE_TEXT = "The license term ended on %s; the grace period runs until %s.";
    static final String FILE_WINDOW_TEXT = "The license file's download window ended on %s; download a fresh copy from the Liquibase portal. The license term itself runs to %s.";
    static final String NO_STATED_END_DATE = "no stated end date";

    /**
     * Told on an endpoint run when no compliance status or finding was reported.
     */
    static final String PENDING_TEXT = "License compliance: pending.";

    static final String FINDING_BY_CODE_TEXT = "License compliance finding: %s.";

    private LicenseNotices() {
    }

    /**
     * Whether a compliance status is actually stated; blank and "unknown" count as unstated.
     */
    static boolean statesCompliance(String status) {
        // The value is stripped before the comparison, so " Unknown " counts as unstated, just as
        // null or blank does.
        return status != null && !status.isBlank() && !"unknown".equalsIgnoreCase(status.strip());
    }

    /**
     * The download-window notice for a non-endpoint license whose file is past its window.
     */
    public static Optional<LicenseNotice> fileWindow(RuntimeLicense license, Instant now) {
        // Endpoint licenses are skipped here because `LicenseGate` refuses a stale cached endpoint
        // copy outright instead of warning about it.
        if (license == null || license.sourceMode() == SourceMode.ENDPOINT || license.freshness() == null
            || !license.freshness().isPastItsWindow(now)) {
            return Optional.empty();
        }
        // The window end is an instant, so it is reduced to its UTC calendar date for the message.
        LocalDate windowEnd = LocalDate.ofInstant(license.freshness().staleAfter(), ZoneOffset.UTC);
        LocalDate end = license.term() == null ? null : license.term().expiresAt();
        return Optional.of(new LicenseNotice(LicenseNotice.Kind.FILE_WINDOW, LicenseNotice.Level.WARNING,
            String.format("The license file's download window ended on %s; download a fresh copy from the "
                + "Liquibase portal. The license term itself runs to %s.", windowEnd,
                end == null ? NO_STATED_END_DATE : end)));
    }

    /**
     * Inserts the file-window notice, if any, after the leading expiry and grace notices.
     */
    public static List<LicenseNotice> withFileWindow(List<LicenseNotice> notices, RuntimeLicense license, Instant now) {
        Optional<LicenseNotice> window = fileWindow(license, now);
        if (window.isEmpty()) {
            return notices;
        }

        List<LicenseNotice> told = new ArrayList<>(notices);
        // This counts the leading run of EXPIRY and GRACE notices. For example, [GRACE, FINDING]
        // gives index 1 and yields [GRACE, FILE_WINDOW, FINDING], while an empty list gives index
        // 0.
        int afterTerm = 0;
        while (afterTerm < told.size()
            && (told.get(afterTerm).kind() == LicenseNotice.Kind.EXPIRY
            || told.get(afterTerm).kind() == LicenseNotice.Kind.GRACE)) {
            afterTerm++;
        }
        told.add(afterTerm, window.get());
        // Copies the list so the spliced result cannot be changed; when no window notice applies,
        // the input list is returned as given.
        return List.copyOf(told);
    }

    /**
     * Only the notices that print on every run.
     */
    public static List<LicenseNotice> forEveryRun(List<LicenseNotice> notices) {
        // A null list yields an empty one rather than failing.
        return notices == null ? List.of() : notices.stream().filter(LicenseNotice::printsEveryRun).toList();
    }

    private static void addTermNotice(RuntimeLicense license, LicenseStatus status, LocalDate today,
                                      List<LicenseNotice> notices) {
        RuntimeLicense.Term term = license.term();
        // Without a stated expiry date there is nothing to count down from, so no term notice is
        // given.
        if (term == null || term.expiresAt() == null) {
            return;
        }
        // The grace end is the expiry date plus `graceDaysOrZero`, so an expiry with 14 grace days
        // reads as running until 14 days later.
        if (status == LicenseStatus.GRACE) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.GRACE, LicenseNotice.Level.WARNING,
                String.format("The license term ended on %s; the grace period runs until %s.",
                    term.expiresAt(), term.expiresAt().plusDays(term.graceDaysOrZero()))));
            return;
        }
        // EXPIRED and UNLICENSED licenses get no term notice here, because `LicenseGate` refuses
        // them with its own error.
        if (status != LicenseStatus.VALID) {
            return;
        }
        // The count is positive while expiry is ahead. With the default 90-day window, 10 days
        // left gives "in 10 days", while 120 days left gives no notice; a negative count never
        // matches either branch.
        long daysLeft = ChronoUnit.DAYS.between(today, term.expiresAt());
        // The last valid day gets its own wording.
        if (daysLeft == 0) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.EXPIRY, LicenseNotice.Level.WARNING,
                String.format("This Liquibase Secure license expires today, %s.", term.expiresAt())));
        } else if (daysLeft > 0 && daysLeft <= expirationNoticeDays(license)) {
            notices.add(new LicenseNotice(LicenseNotice.Kind.EXPIRY, LicenseNotice.Level.WARNING,
                String.format("This Liquibase Secure license expires on %s, in %d days.",
                    term.expiresAt(), daysLeft)));
        }
    }

    /**
     * The stated advance-notice window in days, or the default when none or a negative one is stated.
     */
    public static int expirationNoticeDays(RuntimeLicense license) {
        // A negative stated window falls back to 90 days. A stated 0 is honoured, which leaves
        // only the expires-today notice, since that case is checked before the window.
        Integer backendDays = license != null && license.warnings() != null ? license.warnings().expirationNoticeDays() : null;
        return backendDays != null && backendDays >= 0 ? backendDays : DEFAULT_EXPIRATION_NOTICE_DAYS;
    }

    public static List<LicenseNotice> of(RuntimeLicense license, LicenseStatus resolved, LocalDate todayUtc) {
        if (license == null) {
            return List.of();
        }
        List<LicenseNotice> notices = new ArrayList<>();
        // Term notices must come first, because `withFileWindow` inserts after the leading EXPIRY
        // and GRACE entries.
        addTermNotice(license, resolved, todayUtc, notices);
        addComplianceNotices(license, notices);
        return List.copyOf(notices);
    }

    private static void addComplianceNotices(RuntimeLicense license, List<LicenseNotice> notices) {
        RuntimeLicense.Compliance compliance = license.compliance();
        List<RuntimeLicense.Compliance.Finding> detail = compliance == null ? List.of() : compliance.detail();
        // Any finding suppresses the pending placeholder, so findings and pending never appear
        // together.
        if (detail.isEmpty()) {
            // An endpoint run with no findings and no stated compliance status gets a "pending" notice.
            boolean measured = compliance != null && statesCompliance(compliance.status());
            if (!measured && license.sourceMode() == SourceMode.ENDPOINT) {
                notices.add(new LicenseNotice(LicenseNotice.Kind.COMPLIANCE_PENDING, LicenseNotice.Level.INFO,
                    PENDING_TEXT));
            }
            return;
        }
        for (RuntimeLicense.Compliance.Finding finding : detail) {
            String message = ProducerText.safe(finding.message());
            // A null or blank message falls back to wording built from the finding's code.
            String text = message == null || message.isBlank()
                ? String.format("License compliance finding: %s.", ProducerText.safe(finding.code())) : message;
            notices.add(new LicenseNotice(LicenseNotice.Kind.FINDING, levelOf(finding.severity()), text));
        }
    }

    /**
     * Matching ignores case and surrounding spaces, and "warn" counts as a warning. Null or
     * unrecognised severities become INFO, which `printsEveryRun` does not print on every run.
     */
    private static LicenseNotice.Level levelOf(String severity) {
        if (severity == null) {
            return LicenseNotice.Level.INFO;
        }
        String normalized = severity.strip().toLowerCase(Locale.ROOT);
        if ("critical".equals(normalized)) {
            return LicenseNotice.Level.CRITICAL;
        }
        if ("warning".equals(normalized) || "warn".equals(normalized)) {
            return LicenseNotice.Level.WARNING;
        }
        return LicenseNotice.Level.INFO;
    }
}
