package liquibase.license.pro.tracking;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.pro.keygen.RuntimeLicense;
import liquibase.license.pro.keygen.RuntimeLicenseSource;
import liquibase.logging.mdc.MdcKey;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemProperties;

/**
 * The per-run context shared by the usage tracking events of one run: the license,
 * license handle, tracking identity, hashed hostname, CLI version, event instant, and the
 * stated command and outcome.
 *
 * @param license         the resolved run license, or {@code null} when the current license
 *                        service is not a runtime license source
 * @param licenseHandle   the non-reversible handle of the presented license key, or
 *                        {@code null} when none is presented
 * @param trackingId      the resolved tracking identity
 * @param hashedHostname  the digest of the local node's hostname
 * @param cliVersion      the build version of the running CLI
 * @param eventInstant    the event instant, truncated to whole seconds
 * @param command         the stated command, or {@link #UNKNOWN} when none is stated
 * @param result          the stated outcome, or {@link #UNKNOWN} when none is stated
 */
public record RunContext(RuntimeLicense license, String licenseHandle, String trackingId, String hashedHostname,
                         String cliVersion, Instant eventInstant, String command, String result) {

    /**
     * The sentinel for the command and the outcome when none is stated.
     */
    public static final String UNKNOWN = "unknown";

    /**
     * Resolves the run context for the current scope.
     *
     * @param list  the usage list carrying the command state
     * @param clock the event-time source
     * @return the run context for the current scope
     */
    public static RunContext current(LicenseTrackList list, Clock clock) {
        // Can be null when no factory singleton is registered; the helpers below allow for that.
        LicenseService service = licenseService();
        // The license is only filled in when the service is a runtime license source; the key
        // handle is still derived from any service.
        return new RunContext(service instanceof RuntimeLicenseSource
                ? ((RuntimeLicenseSource) service).getRuntimeLicense() : null,
                LicenseHandle.of(presentedKey(service)),
                resolvedTrackingId(),
                NodeIdentity.localHashedHostname(),
                LiquibaseUtil.getBuildVersion(),
                clock.instant().truncatedTo(ChronoUnit.SECONDS),
                // 4.33's usage list states neither the command nor the outcome: the values the run
                // keeps in the MDC state them.
                stated(mdcValue(MdcKey.LIQUIBASE_COMMAND_NAME)),
                stated(mdcValue(MdcKey.OPERATION_OUTCOME)));
    }

    /**
     * Maps an absent stated value to the {@link #UNKNOWN} sentinel.
     */
    private static String stated(String value) {
        return value == null ? UNKNOWN : value;
    }

    private static String mdcValue(String key) {
        Object value = Scope.getCurrentScope().getMdcManager().getAll().get(key);
        return value == null ? null : value.toString();
    }

    private static LicenseService licenseService() {
        LicenseServiceFactory factory = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class);
        return factory == null ? null : factory.getLicenseService();
    }

    private static String presentedKey(LicenseService service) {
        if (service == null) {
            return null;
        }
        ConfiguredValue<String> configured = service.getLicenseKey();
        // A key counts as presented only when the configuration actually found a value, not from a
        // default.
        return configured != null && configured.found() ? configured.getValue() : null;
    }

    private static String resolvedTrackingId() {
        ConfiguredValue<String> explicit = LicenseTrackingArgs.TRACKING_ID.getCurrentConfiguredValue();
        // Without an explicit tracking ID, falls back to "user@host" from the JVM user name and
        // the local hostname.
        return explicit.found()
                ? explicit.getValue()
                : StringUtils.joinWith("@", SystemProperties.getUserName(), NetUtil.getLocalHostName());
    }
}
