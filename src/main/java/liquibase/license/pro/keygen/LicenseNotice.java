package liquibase.license.pro.keygen;

/**
 * A non-fatal, advisory note produced during a license check: expiration, grace, the local file's
 * download window, a compliance finding, or a pending compliance result. {@code level} is for
 * rendering.
 */
public record LicenseNotice(Kind kind, Level level, String text) {

    public enum Kind {
        EXPIRY, GRACE, FILE_WINDOW, FINDING, COMPLIANCE_PENDING
    }

    public enum Level {
        INFO, WARNING, CRITICAL
    }

    /**
     * Warnings and criticals print on every run; informational notices and the compliance-pending
     * placeholder do not.
     */
    public boolean printsEveryRun() {
        // A compliance-pending notice stays silent even if its level were raised.
        return level != Level.INFO && kind != Kind.COMPLIANCE_PENDING;
    }
}
