package liquibase.license.pro.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import liquibase.license.LicenseTrack;
import liquibase.license.User;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.SourceMode;

import lombok.Builder;
import lombok.Value;

/**
 * The schema-v2 usage event, built from the live {@link RunContext} and the {@link LicenseTrack}
 * assembled for the run.
 *
 * <p>Carries the license identity ({@code licenseRef}, {@code licenseHandle}, {@code sourceMode},
 * {@code complianceStatus}, {@code trackingId}) next to the technical target fields. Null fields are
 * omitted from the serialized document.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageEventV2 {

    /** The schemaVersion this model renders. */
    public static final int SCHEMA_VERSION = 2;

    /** The single product identity for this event model. */
    private static final String PRODUCT = "liquibase-secure";

    /** The {@code sourceMode} value for the endpoint source. */
    private static final String ENDPOINT = "endpoint";
    /** The {@code sourceMode} value for the local-only source. */
    private static final String LOCAL_FILE = "local-file";

    /**
     * Field order here sets the builder's parameters and the record layout. The JSON shape depends
     * only on names and NON_NULL, so reordering fields does not change the document's content.
     */
    int schemaVersion;
    String licenseRef;
    String licenseHandle;
    String sourceMode;
    String complianceStatus;
    String trackingId;
    List<User> users;
    String jdbcUrl;
    String schema;
    String catalog;
    String databaseName;
    String targetId;
    Map<String, String> additionalAttributes;
    /**
     * Boxed Booleans are kept as given, so a null from LicenseTrack leaves the flag out of the
     * JSON instead of writing false.
     */
    Boolean target;
    Boolean reference;
    String dbTypeCode;
    Node node;
    String product;
    String cliVersion;
    Execution execution;
    String targetIdentityHash;
    Timestamps timestamps;
    String idempotencyKey;

    /**
     * Build a usage event for the given tracking data and run context.
     *
     * <p>Stamps {@code targetIdentityHash} and {@code timestamps.event}; both are reused as inputs
     * to the {@code idempotencyKey}.
     */
    public static UsageEventV2 from(LicenseTrack usageData, RunContext context) {
        final RuntimeLicense license = context.license();
        // With no license, licenseRef stays null and is omitted from the JSON. The identity then
        // falls back to licenseHandle, which may also be null.
        final String licenseRef = license == null ? null : license.licenseRef();
        // licenseRef is preferred as the identity; licenseHandle is the fallback.
        final String licenseIdentity = licenseRef != null ? licenseRef : context.licenseHandle();
        // The instant is turned into a string once and shared by timestamps.event and the
        // idempotencyKey. Formatting it twice could give two different strings, and the key would
        // no longer match the stamped time.
        final String eventInstant = context.eventInstant().toString();

        // Computed first so the idempotencyKey can reuse it plus the event instant.
        final String targetIdentityHash = TargetIdentityHash.of(usageData);
        // The idempotencyKey uses the derived targetIdentityHash: the host's LicenseTrack carries no
        // targetId.
        final String targetIdentity = targetIdentityHash;

        // targetIdentityHash is always set, even when a targetId exists, so the event carries both
        // fields and the key input still changes with the target.
        return builder()
                .schemaVersion(SCHEMA_VERSION)
                .licenseRef(licenseRef)
                .licenseHandle(context.licenseHandle())
                .sourceMode(sourceModeOf(license))
                .complianceStatus(complianceStatusOf(license))
                .trackingId(context.trackingId())
                .users(usageData.getUsers())
                .jdbcUrl(ConnectionIdentityMask.identifier(usageData.getJdbcUrl()))
                .schema(ConnectionIdentityMask.part(usageData.getSchema()))
                .catalog(ConnectionIdentityMask.part(usageData.getCatalog()))
                // databaseName, targetId, additionalAttributes, target, reference and dbTypeCode stay
                // null and are omitted: the host's LicenseTrack does not carry them.
                .node(new Node(context.hashedHostname()))
                .product(PRODUCT)
                .cliVersion(context.cliVersion())
                .execution(new Execution(context.command(), context.result()))
                .targetIdentityHash(targetIdentityHash)
                .timestamps(new Timestamps(eventInstant))
                .idempotencyKey(IdempotencyKey.of(
                        licenseIdentity,
                        context.trackingId(),
                        context.hashedHostname(),
                        context.command(),
                        targetIdentity,
                        eventInstant))
                .build();
    }

    // ENDPOINT -> "endpoint", otherwise (including no license) -> "local-file".
    private static String sourceModeOf(RuntimeLicense license) {
        // The reference comparison works because SourceMode is an enum. Any mode other than
        // ENDPOINT, including a future one, is reported as local-file.
        return license != null && license.sourceMode() == SourceMode.ENDPOINT ? ENDPOINT : LOCAL_FILE;
    }

    /**
     * This returns null when there is no license or no compliance, so complianceStatus is dropped
     * from the serialized event rather than sent as an empty value.
     */
    private static String complianceStatusOf(RuntimeLicense license) {
        return license == null || license.compliance() == null ? null : license.compliance().status();
    }

    /** The host node identification, as a hashed hostname. */
    public record Node(String hashedHostname) {}

    /** The execution identification fields. */
    public record Execution(String command, String result) {}

    /** The event-time timestamp. */
    public record Timestamps(String event) {}

}
