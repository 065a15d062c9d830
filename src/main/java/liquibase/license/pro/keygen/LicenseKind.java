package liquibase.license.pro.keygen;

import java.util.Locale;

/**
 * The provider-neutral license kind.
 *
 * <p>{@link #fromWire} maps the wire names this library understands and returns null for anything
 * else; it never fails.</p>
 */
public enum LicenseKind {

    /**
     * A license that stands on its own terms.
     */
    BASE("base"),

    /**
     * A license that adds to a base license.
     */
    ADD_ON("add-on"),

    /**
     * A renewal license.
     */
    RENEWAL("renewal"),

    /**
     * A license consolidated into one flat grant block.
     */
    CONSOLIDATED("consolidated"),

    /**
     * The legacy license shape.
     */
    LEGACY("legacy");

    private final String wireName;

    LicenseKind(String wireName) {
        this.wireName = wireName;
    }

    /**
     * The wire name for this kind.
     */
    public String wireName() {
        return wireName;
    }

    /**
     * The kind a wire name names; null for the absent or unrecognised.
     */
    public static LicenseKind fromWire(String kind) {
        if (kind == null) {
            return null;
        }
        // Matching ignores surrounding whitespace and case, so " Add-On " maps to ADD_ON.
        String normalized = kind.strip().toLowerCase(Locale.ROOT);
        for (LicenseKind candidate : values()) {
            if (candidate.wireName.equals(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Whether this kind is complete on its own; only add-ons are not.
     */
    public boolean standsAlone() {
        // A null kind never reaches this; callers check for null separately.
        return this != ADD_ON;
    }
}
