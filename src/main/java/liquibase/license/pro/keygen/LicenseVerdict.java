package liquibase.license.pro.keygen;

import java.util.List;

import liquibase.exception.Enrichable;

/**
 * The value a license check yields: whether the command may run, the status, and the ordered
 * human notices callers print.
 *
 * <p>A refusal carries its message, suggestion, error code and, when there is one, the typed
 * {@link Enrichable} cause.
 */
public final class LicenseVerdict {

    /**
     * A refusal: the reason the command stops, with the typed cause that produced it, if any.
     */
    public record Refusal(String errorCode, String message, String suggestion, Enrichable typed) {

        /** Capture a typed Pro failure as the outcome. */
        public static <E extends Throwable & Enrichable> Refusal of(E typed) {
            // The typed exception is kept alongside its extracted fields, so callers can rethrow
            // exactly what produced the refusal.
            return new Refusal(typed.getErrorCode(), typed.getMessage(), typed.getSuggestion(), typed);
        }

        /** A refusal without a typed cause; its {@code errorCode} is {@code null}. */
        public static Refusal untyped(String message, String suggestion) {
            // A null error code marks the refusal as untyped. The report shows a generic code in
            // its place.
            return new Refusal(null, message, suggestion, null);
        }

        /** The exact producing exception for a typed cause, else null. */
        public Throwable typedCause() {
            // The cast holds, because typed is only ever set through of() to an instance that is
            // also a Throwable, or left null.
            return (Throwable) typed;
        }
    }

    private final Refusal refusal;
    private final LicenseStatus status;
    private final List<LicenseNotice> notices;

    private LicenseVerdict(Refusal refusal, LicenseStatus status, List<LicenseNotice> notices) {
        this.refusal = refusal;
        this.status = status;
        // The notices are copied so later changes to the caller's list cannot alter the verdict,
        // and null becomes an empty list. copyOf rejects null elements.
        this.notices = notices == null ? List.of() : List.copyOf(notices);
    }

    public static LicenseVerdict allowed(LicenseStatus status, List<LicenseNotice> notices) {
        return new LicenseVerdict(null, status, notices);
    }

    /** A refusal verdict; {@code status} is recorded for display but does not permit the command. */
    public static LicenseVerdict refused(LicenseVerdict.Refusal refusal, LicenseStatus status, List<LicenseNotice> notices) {
        return new LicenseVerdict(refusal, status, notices);
    }

    /** Whether the command may run, i.e. there is no refusal. */
    public boolean allowed() {
        // Whether the command is allowed depends only on the refusal. Status has no effect here,
        // so a refused verdict may still carry VALID.
        return refusal == null;
    }

    /** The refusal carrying its producing Pro message and cause, or null when allowed. */
    public Refusal refusal() {
        return refusal;
    }

    /** The refusal's error code for display/telemetry, or null when allowed or no code was produced. */
    public String errorCode() {
        return refusal == null ? null : refusal.errorCode();
    }

    /** The resolved license status. */
    public LicenseStatus status() {
        return status;
    }

    /** Ordered human-visible notices (may be empty); informational even when {@link #allowed()} is false. */
    public List<LicenseNotice> notices() {
        return notices;
    }

}
