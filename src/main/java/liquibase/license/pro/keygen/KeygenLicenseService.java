package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import com.dradedex.liquibase.ext.util.ProConfigurationUtil;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.EnrichableLiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseInfo;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.Location;
import liquibase.license.pro.LicenseFileSetting;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;
import liquibase.license.pro.keygen.exception.LicenseVerifyKeyException;
import liquibase.license.pro.keygen.exception.StaleLicenseDataException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;
import liquibase.logging.Logger;
import liquibase.util.LiquibaseUtil;

/**
 * The Keygen.sh-backed {@link LicenseService}. It verifies a signed license
 * file offline, reads a license from a configured
 * {@linkplain LicenseAccessClient endpoint}, and adapts a legacy license key.
 */
public class KeygenLicenseService implements LicenseService, RuntimeLicenseSource {

    private static final String LICENSED_MESSAGE = "Liquibase Secure license issued to %s, valid until %s";
    private static final String UNLIMITED_MESSAGE = "Liquibase Secure license issued to %s, no expiration";
    private static final String OPEN_SOURCE_MESSAGE = "Liquibase Open Source ";

    private static final String LEGACY_LICENSE_MESSAGE = "Since Liquibase 6 licenses use a new format. The license in %s predates it, so it "
        + "was verified with the previous format and remains valid.";

    private static final String VERIFIED_FILE_MESSAGE = "License verified offline via Keygen.sh signed license file.";

    /**
     * Provenance line for a license read live from the license access endpoint;
     * the source name is appended.
     */
    private static final String ENDPOINT_LICENSE_MESSAGE = "License read from ";

    private static final String UNANSWERED_WITHOUT_MESSAGE = "The license endpoint %s did not supply a license (%s).";

    private static final String UNANSWERED_UNNAMED = "The license endpoint %s did not supply a license: %s";

    private static final String ENDPOINT_UNREADABLE_MESSAGE = "The license endpoint could not be read: ";

    private static final String CONFIGURATION_UNREADABLE_MESSAGE = "The license configuration could not be read: ";

    private static final String UNKNOWN_CUSTOMER = "unknown";

    private static final String WARNING_NOTICE = "WARNING: ";

    private static final String CRITICAL_NOTICE = "CRITICAL: ";

    /**
     * The position the Keygen.sh service takes in the license service chain.
     */
    private static final int DEFAULT_SERVICE_PRIORITY = 1;

    private final Clock clock;

    /**
     * The most recently installed license, or {@code null} when none has been
     * presented.
     */
    private volatile RuntimeLicense runtimeLicense;

    /**
     * Whether an installation attempt found a license, a refusal or a source;
     * an attempt that found nothing is made again on the next query.
     */
    private volatile boolean attemptedInstall;

    /**
     * Why the configured location could not be acquired or verified, or
     * {@code null}.
     */
    private volatile LicenseVerdict.Refusal acquisitionRefusal;

    /**
     * The name of the location the license was read from.
     */
    private volatile String sourceName;

    /**
     * Why the endpoint was not used although one was configured, or {@code null}
     * when it was asked and answered.
     */
    private volatile String endpointFallback;

    /**
     * Marks the threads that are inside an installation or an acquisition, so
     * that status queries made from there do not start another acquisition.
     */
    private final ThreadLocal<Boolean> acquiring = new ThreadLocal<>();

    public KeygenLicenseService() {
        this(Clock.systemUTC());
    }

    KeygenLicenseService(Clock clock) {
        this.clock = clock;
    }

    @Override
    public int getPriority() {
        return DEFAULT_SERVICE_PRIORITY;
    }

    @Override
    public boolean licenseIsInstalled() {
        ensureValidationAttempted();
        return runtimeLicense != null;
    }

    /**
     * A license is valid when the runtime {@link LicenseGate} allows it. The
     * {@code subject} is not consulted; {@code licenseIsValid} and
     * {@link #verdict(Instant)} share this single definition.
     */
    @Override
    public boolean licenseIsValid(String subject) {
        // The subject plays no part in the verdict.
        return verdict(clock.instant()).allowed();
    }

    @Override
    public String getLicenseInfo() {
        Instant now = clock.instant();
        LicenseVerdict verdict = verdict(now);
        RuntimeLicense current = runtimeLicense;

        List<String> lines = new ArrayList<>();
        // Without a license the verdict refusal is shown, except when there is neither a license
        // nor a recorded refusal. In that case only the Open Source line appears.
        if (current == null || !verdict.allowed()) {
            lines.add(unlicensedInfo(current == null && acquisitionRefusal == null ? null : verdict.refusal()));
        } else {
            Date expiration = getExpirationDate();
            String licensed = expiration == null
                ? String.format(UNLIMITED_MESSAGE, getLicenseName())
                : String.format(LICENSED_MESSAGE, getLicenseName(), expiration);
            // A license served from cache gets the cache note in parentheses after the license
            // line.
            String cached = LicenseProvenance.servedFromCache(current);
            lines.add(cached == null ? licensed : licensed + " (" + cached + ")");

            // Notices that apply on every run follow the license line.
            for (LicenseNotice notice : LicenseNotices.forEveryRun(verdict.notices())) {
                lines.add(stated(notice));
            }
        }
        // The whole text is passed through ProducerText.safe, including refusal messages and the
        // customer name.
        return ProducerText.safe(join(lines.toArray(String[]::new)));
    }

    private static String stated(LicenseNotice notice) {
        String marker = notice.level() == LicenseNotice.Level.CRITICAL ? CRITICAL_NOTICE : WARNING_NOTICE;
        return marker + notice.text();
    }

    @Override
    public LicenseInfo getLicenseInfoObject() {
        LicenseVerdict verdict = verdict(clock.instant());
        RuntimeLicense current = runtimeLicense;
        if (!verdict.allowed() || current == null) {
            return null;
        }
        return new LicenseInfo(getLicenseName(), getExpirationDate(),
            LicenseProvenance.servedFromCache(current), null);
    }

    @Override
    public synchronized LicenseInstallResult installLicense(Location... locations) {
        // Stays 0 when no locations are given.
        LicenseInstallResult result = new LicenseInstallResult(0);
        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Status queries made during installation must not start an acquisition.
        boolean nested = enterAcquisition();
        try {
            // Resolved once rather than once per location.
            List<String> trustedKeys = trustedKeys();

            for (Location location : locations) {
                String locationValue = location.getValue();
                // Set before the location is examined, so even a location that fails leaves a
                // source name behind and the attempt counts as made.
                this.sourceName = location.name;
                try {
                    if (!KeygenShLicenseFile.isLicenseFile(locationValue)) {
                        // Not a signed license file: treat it as a legacy license key.
                        RuntimeLicense legacy = LegacyLicenseAdapter.adapt(location, clock);
                        if (install(legacy, location.name,
                            String.format(LEGACY_LICENSE_MESSAGE, location.name), result, log)) {
                            // The first location that installs ends the loop, and later locations
                            // are not examined.
                            return result;
                        }
                        continue;
                    }
                    // An empty key list refuses every license file. Legacy keys above do not need
                    // it.
                    if (trustedKeys.isEmpty()) {
                        // Without a trusted key no license file can be verified.
                        fail(result, log, LiquibaseErrors.enrich(new LicenseVerifyKeyException(), "LB-LIC-0009"));
                        continue;
                    }
                    KeygenShLicenseFile file = KeygenShLicenseFile.verify(locationValue, trustedKeys, location.name);
                    if (installVerified(file, location.name, result, log)) {
                        return result;
                    }
                } catch (LicenseFileException | UntrustedLicenseKeyException
                    | LicenseVerifyKeyException e) {
                    fail(result, log, e);
                } catch (UnexpectedLiquibaseException e) {
                    // Reported as a refusal with the exception's own message.
                    fail(result, log, e.getMessage(), null, e);
                }
            }
            return result;
        } finally {
            // Only an attempt that left a license, a refusal or a source name counts as attempted.
            // An attempt that found nothing is made again on the next query.
            this.attemptedInstall = foundSomething();
            leaveAcquisition(nested);
        }
    }

    /**
     * Whether the attempt left a license, a refusal or a source name behind.
     */
    private boolean foundSomething() {
        return this.sourceName != null || this.runtimeLicense != null || this.acquisitionRefusal != null;
    }

    /**
     * The hex-encoded keys trusted to verify license file signatures.
     */
    List<String> trustedKeys() {
        return DevVerifyKey.hexKeys();
    }

    /**
     * Adapts a verified license file and installs it, unless its term refuses
     * today's date.
     */
    boolean installVerified(KeygenShLicenseFile file, String locationName,
                            LicenseInstallResult result, Logger log) throws LicenseFileException {
        RuntimeLicense adapted = LicenseFileAdapter.adaptStandalone(file, clock, locationName);
        // The term is checked against today's date in UTC, matching today().
        String refusal = DevVerifyKey.termRefusal(adapted, LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC));
        if (refusal != null) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0028", locationName, refusal);
        }
        return install(adapted, locationName, VERIFIED_FILE_MESSAGE, result, log);
    }

    /**
     * Records the license and its source, then reports whether the runtime gate
     * allows it. An unlicensed local file without an expiry date is refused
     * outright.
     */
    private boolean install(RuntimeLicense candidate, String locationName, String how,
                            LicenseInstallResult result, Logger log) {
        Instant now = clock.instant();
        // An unlicensed local file with no expiry date could never become valid, so it is refused
        // before it is recorded.
        if (statusOn(candidate, LocalDate.ofInstant(now, ZoneOffset.UTC)) == LicenseStatus.UNLICENSED
            && candidate.sourceMode() == SourceMode.LOCAL_FILE
            && (candidate.term() == null || candidate.term().expiresAt() == null)) {
            fail(result, log, LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0019", locationName));
            return false;
        }
        // The candidate is recorded before the gate runs, so a license the gate refuses still
        // becomes the running license. The later verdict then reports its refusal rather than an
        // absent license.
        this.sourceName = locationName;
        this.runtimeLicense = candidate;
        LicenseVerdict verdict = LicenseGate.evaluate(candidate, locationName, null, now);
        if (!verdict.allowed()) {
            fail(result, log, verdict.refusal(), null);
            return false;
        }
        warnIfStampedInTheFuture(candidate, now, log);
        succeed(result, candidate, how, log);
        return true;
    }

    /**
     * Warns when a local license file states it was checked out later than the
     * current time, which points at a wrong clock on this host.
     */
    private void warnIfStampedInTheFuture(RuntimeLicense candidate, Instant now, Logger log) {
        RuntimeLicense.Freshness freshness = candidate.freshness();
        // Only local files are checked, and only when they carry freshness data.
        if (candidate.sourceMode() == SourceMode.LOCAL_FILE && freshness != null
            && freshness.isFromTheFuture(now)) {
            log.warning("The license file states that it was checked out at " + freshness.obtainedAt()
                + ", which is later than this machine's current time. Check the clock on this host; until it is"
                + " right, Liquibase cannot tell when this copy of the file goes stale.");
        }
    }

    @Override
    public synchronized void disable() {
        // Clearing attemptedInstall makes the next query acquire again from configuration.
        this.runtimeLicense = null;
        this.acquisitionRefusal = null;
        this.sourceName = null;
        this.endpointFallback = null;
        this.attemptedInstall = false;
    }

    @Override
    public void reset() {
        disable();
    }

    @Override
    public boolean licenseIsAboutToExpire() {
        // Uses the verdict's expiry notice rather than a separate threshold.
        Instant now = clock.instant();
        // True only when the verdict carries an expiry notice. The timing comes entirely from the
        // gate.
        return verdict(now).notices().stream().anyMatch(n -> n.kind() == LicenseNotice.Kind.EXPIRY);
    }

    @Override
    public int daysTilExpiration() {
        ensureValidationAttempted();
        LocalDate expiresAt = expiryDate();
        // Counted in whole UTC days. For example, an expiry ten days after today gives 10, and a
        // past expiry gives a negative count. With no expiry date the result is Integer.MAX_VALUE.
        return expiresAt == null ? Integer.MAX_VALUE : (int) ChronoUnit.DAYS.between(today(), expiresAt);
    }

    @Override
    public Date getExpirationDate() {
        ensureValidationAttempted();
        LocalDate expiresAt = expiryDate();
        if (expiresAt == null) {
            return null;
        }
        // Midnight of the expiry day in the system zone, whereas day counts use UTC, so the two
        // can differ by the zone offset.
        return Date.from(expiresAt.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The configured license key, offered only when it is a true license and no
     * endpoint is configured.
     */
    @Override
    public ConfiguredValue<String> getLicenseKey() {
        // With an endpoint configured no key is offered, even when a true license key is set.
        if (KeygenLicenseConfiguration.isEndpointConfigured()) {
            // An endpoint supplies the license, so no key is offered.
            return null;
        }
        ConfiguredValue<String> configured = configuredLicense();
        String value = configured == null ? null : configured.getValue();
        // A value that is not a true license, including null, yields null.
        return KeygenLicenseDetector.isTrueLicense(value) ? configured : null;
    }

    /**
     * The configured license key setting.
     */
    private static ConfiguredValue<String> configuredLicense() {
        return LiquibaseLabsConfiguration.getLicenseKey();
    }

    @Override
    public String getInvalidLicenseMessage(String[] commandNames) {
        ensureValidationAttempted();
        // The generic message, followed by the recorded refusal and its suggestion.
        LicenseVerdict.Refusal refusal = this.acquisitionRefusal;
        // Null and empty parts are dropped by join, so without a recorded refusal only the generic
        // message remains.
        return join(LicenseService.super.getInvalidLicenseMessage(commandNames),
            refusal == null ? null : refusal.message(),
            refusal == null ? null : refusal.suggestion());
    }

    @Override
    public RuntimeLicense getRuntimeLicense() {
        ensureValidationAttempted();
        return this.runtimeLicense;
    }

    @Override
    public String getAcquisitionFailure() {
        ensureValidationAttempted();
        LicenseVerdict.Refusal refusal = this.acquisitionRefusal;
        return refusal == null ? null : refusal.message();
    }

    @Override
    public String getAcquisitionSuggestion() {
        ensureValidationAttempted();
        LicenseVerdict.Refusal refusal = this.acquisitionRefusal;
        return refusal == null ? null : refusal.suggestion();
    }

    @Override
    public String getEndpointFallbackReason() {
        ensureValidationAttempted();
        return this.endpointFallback;
    }

    @Override
    public LicenseVerdict verdict(Instant now) {
        ensureValidationAttempted();
        return LicenseGate.evaluate(this.runtimeLicense, this.sourceName, this.acquisitionRefusal, now);
    }

    @Override
    public String describeSource() {
        ensureValidationAttempted();
        return this.sourceName;
    }

    /**
     * Where the license comes from according to configuration: the endpoint
     * unless it fell back, then a license file, then a configured key.
     */
    @Override
    public SourceMode sourceMode() {
        ensureValidationAttempted();
        try {
            // A non-null fallback reason means the endpoint was configured but did not answer, so
            // the source reported is the file or key actually used.
            if (KeygenLicenseConfiguration.isEndpointConfigured() && this.endpointFallback == null) {
                return SourceMode.ENDPOINT;
            }
            if (LicenseFileSetting.isConfigured()) {
                return SourceMode.LOCAL_FILE;
            }
            ConfiguredValue<String> configured = configuredLicense();
            // A value that is not found, null or blank counts as no source.
            boolean stated = configured != null && configured.found()
                && configured.getValue() != null && !configured.getValue().isBlank();
            if (!stated) {
                return null;
            }
            // A stated line is either a signed file, installed offline, or a legacy license key.
            return KeygenShLicenseFile.isLicenseFile(configured.getValue()) ? SourceMode.LOCAL_FILE : SourceMode.KEY;
        } catch (RuntimeException e) {
            // Unreadable configuration is logged rather than thrown from this query.
            Scope.getCurrentScope().getLog(getClass())
                .warning(CONFIGURATION_UNREADABLE_MESSAGE + e.getClass().getSimpleName(), e);
            // Configuration errors make this query return null instead of throwing.
            return null;
        }
    }

    /**
     * The customer name of the running license, falling back to its customer id
     * and then to {@code "unknown"}.
     */
    public String getLicenseName() {
        ensureValidationAttempted();
        return nameOf(this.runtimeLicense);
    }

    private static String nameOf(RuntimeLicense license) {
        if (license == null) {
            return null;
        }
        // A license without customer data is named "unknown" rather than null. Only a missing
        // license gives null.
        if (license.customer() == null) {
            return UNKNOWN_CUSTOMER;
        }
        String name = ProducerText.safe(license.customer().customerName());
        // An empty name falls back to the customer id, and an empty id falls back to "unknown".
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String id = ProducerText.safe(license.customer().customerId());
        return id != null && !id.isEmpty() ? id : UNKNOWN_CUSTOMER;
    }

    private void ensureValidationAttempted() {
        // Fast path without the lock. A thread already inside installation or acquisition returns
        // at once, so status queries made from there see the partial state instead of starting
        // another acquisition. The synchronized blocks are reentrant, so without this check such a
        // query would recurse into acquire.
        if (this.attemptedInstall || Boolean.TRUE.equals(this.acquiring.get())) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have finished an
            // acquisition while this one waited.
            if (this.attemptedInstall) {
                return;
            }
            acquire();
        }
    }

    /**
     * Acquires a license from the endpoint, when one is configured, and
     * otherwise from the license file or the configured key.
     */
    void acquire() {
        boolean nested = enterAcquisition();
        try {
            EnrichableLiquibaseException unanswered = null;
            if (KeygenLicenseConfiguration.isEndpointConfigured()) {
                unanswered = obtainFromEndpoint();
                // A null here means the endpoint either installed a license or recorded a refusal.
                if (unanswered == null) {
                    // Answered, or refused — either way the outcome stands.
                    return;
                }
            }

            boolean fileConfigured = LicenseFileSetting.isConfigured();
            ConfiguredValue<String> configured;
            if (fileConfigured) {
                // The file's description is recorded as the source before reading, so a file that
                // cannot be read still marks the attempt as made.
                this.sourceName = LicenseFileSetting.describe();
                announceFallback(unanswered);
                try {
                    configured = LicenseFileSetting.read();
                } catch (LicenseFileException e) {
                    fail(Scope.getCurrentScope().getLog(getClass()), LicenseVerdict.Refusal.of(e), null);
                    return;
                }
            } else {
                configured = configuredLicense();
            }

            // A missing, null or blank value counts as nothing configured.
            if (configured == null || !configured.found()
                || configured.getValue() == null || configured.getValue().isBlank()) {
                // Nothing configured: only an unanswered endpoint is reported.
                if (unanswered != null) {
                    fail(Scope.getCurrentScope().getLog(getClass()),
                        LicenseVerdict.Refusal.of(unanswered), null);
                }
                return;
            }
            if (!fileConfigured) {
                // With a license file the fallback has already been announced.
                announceFallback(unanswered);
            }
            // Re-enters installLicense while still marked as acquiring. enterAcquisition then
            // reports the call as nested, so only this outer call clears the thread mark.
            installLicense(new Location(configured.getProvidedValue().describe(), configured.getValue()));
        } catch (LicenseSettingUnresolvedException e) {
            fail(Scope.getCurrentScope().getLog(getClass()), LicenseVerdict.Refusal.of(e), null);
        } catch (RuntimeException e) {
            // Unreadable configuration is recorded as a refusal, not as an absent license.
            fail(Scope.getCurrentScope().getLog(getClass()),
                LicenseVerdict.Refusal.untyped(CONFIGURATION_UNREADABLE_MESSAGE
                    + e.getClass().getSimpleName(), null), e);
        } finally {
            // Same rule as in installLicense. When nothing is configured and no endpoint answered,
            // the next query tries to acquire again.
            attemptedInstall = foundSomething();
            leaveAcquisition(nested);
        }
    }

    /**
     * Reads the license live from the configured endpoint.
     *
     * @return the failure to be reported, or {@code null} when the read settled
     *         the outcome one way or the other
     */
    private EnrichableLiquibaseException obtainFromEndpoint() {
        String endpointUrl = KeygenLicenseConfiguration.getEndpointUrl();
        Logger log = Scope.getCurrentScope().getLog(getClass());
        String named = EndpointUrl.describe(endpointUrl);
        this.sourceName = named;
        try {
            // A null result means no install result is filled; only the refusal or the success is
            // recorded.
            install(endpointSource().obtain(endpointUrl), named, ENDPOINT_LICENSE_MESSAGE + named, null, log);
            return null;
        } catch (LicenseAccessResponseException e) {
            // LB-LIC-0014 settles the outcome; other responses leave it unanswered.
            if ("LB-LIC-0014".equals(e.getErrorCode())) {
                fail(log, LicenseVerdict.Refusal.of(e), null);
                return null;
            }
            return e;
        } catch (LicenseEndpointException | StaleLicenseDataException e) {
            return e;
        } catch (UntrustedLicenseKeyException e) {
            return e;
        } catch (InvalidApiKeyException e) {
            // An invalid API key, an unresolved setting and unexpected failures settle the
            // outcome, so there is no fallback. Endpoint, stale-data and untrusted-key failures at
            // 556 to 560 are returned and do fall back.
            fail(log, LicenseVerdict.Refusal.of(e), null);
            return null;
        } catch (LicenseSettingUnresolvedException e) {
            fail(log, LicenseVerdict.Refusal.of(e), null);
            return null;
        } catch (UnexpectedLiquibaseException e) {
            fail(log, LicenseVerdict.Refusal.untyped(e.getMessage(), null), e);
            return null;
        } catch (RuntimeException e) {
            // Any other failure settles the outcome as a refusal.
            fail(log, LicenseVerdict.Refusal.untyped(ENDPOINT_UNREADABLE_MESSAGE
                + e.getClass().getSimpleName(), null), e);
            return null;
        }
    }

    /**
     * Records and reports why the endpoint did not supply the license.
     */
    private void announceFallback(EnrichableLiquibaseException unanswered) {
        if (unanswered == null) {
            return;
        }
        String reason = unanswered.getMessage();
        String named = EndpointUrl.describe(KeygenLicenseConfiguration.getEndpointUrl());
        // A null or blank message is replaced by the exception's simple class name.
        if (reason == null || reason.isBlank()) {
            this.endpointFallback = String.format(UNANSWERED_WITHOUT_MESSAGE, named,
                unanswered.getClass().getSimpleName());
        } else {
            // The endpoint name is prefixed only when the reason does not already contain it, so
            // it is not stated twice.
            this.endpointFallback = reason.contains(named)
                ? reason
                : String.format(UNANSWERED_UNNAMED, named, reason);
        }
        String sentence = LicenseProvenance.fellBackToNode(this.endpointFallback);
        Scope.getCurrentScope().getLog(getClass()).warning(ProducerText.safe(sentence));
        // Also shown on the console when running from the command line.
        if (LicenseConsole.isCommandLine()) {
            LicenseConsole.warn(sentence);
        }
    }

    /**
     * The source that reads the license from the configured endpoint.
     */
    EndpointLicenseSource endpointSource() {
        // A new client and cache are built on every read, with the configuration current at that
        // moment.
        return new EndpointLicenseSource(
            new LicenseAccessClient(
                Duration.ofSeconds(KeygenLicenseConfiguration.getEndpointTimeoutSeconds())),
            new LicenseAccessCache(KeygenLicenseConfiguration.getCacheFile()),
            this.clock,
            trustedKeys());
    }

    private String unlicensedInfo(LicenseVerdict.Refusal refusal) {
        List<String> lines = new ArrayList<>();
        if (refusal != null) {
            lines.add(refusal.message());
            if (refusal.suggestion() != null) {
                lines.add(refusal.suggestion());
            }
        }
        // Only the Open Source build names its version here.
        if (!ProConfigurationUtil.isProDistribution()) {
            // Pro distributions print no version line, so an unlicensed Pro run may produce only
            // the refusal lines, or an empty string.
            lines.add(OPEN_SOURCE_MESSAGE + LiquibaseUtil.getBuildVersionInfo());
        }
        return join(lines.toArray(String[]::new));
    }

    private void succeed(LicenseInstallResult result, RuntimeLicense candidate, String how, Logger log) {
        if (result != null) {
            // Resets the code to 0 even after an earlier location failed. The earlier failure
            // messages remain in the list.
            result.code = 0;
            result.messages.add(how);
        }
        // An installed license clears any earlier refusal.
        this.acquisitionRefusal = null;
        // Logged even when no install result is filled, as happens when the license comes from the
        // endpoint.
        log.info(how + " Issued to " + nameOf(candidate) + ".");
    }

    private void fail(LicenseInstallResult result, Logger log, EnrichableLiquibaseException exception) {
        fail(result, log, LicenseVerdict.Refusal.of(exception), null);
    }

    private void fail(LicenseInstallResult result, Logger log, String message, String suggestion, Throwable cause) {
        fail(result, log, LicenseVerdict.Refusal.untyped(message, suggestion), cause);
    }

    private void fail(LicenseInstallResult result, Logger log, LicenseVerdict.Refusal refusal, Throwable cause) {
        if (result != null) {
            // A failure sets the code to 1, but a later location that installs sets it back to 0.
            result.code = 1;
            result.messages.add(refusal.message());
        }
        fail(log, refusal, cause);
    }

    private void fail(Logger log, LicenseVerdict.Refusal refusal, Throwable cause) {
        // Recorded before it is logged.
        this.acquisitionRefusal = refusal;
        if (cause == null) {
            log.warning(refusal.message());
        } else {
            log.warning(refusal.message(), cause);
        }
    }

    /**
     * Returns whether the thread was already marked. Only the outermost caller may remove the
     * mark, otherwise a nested exit would reopen acquisition for the rest of the outer call.
     */
    private boolean enterAcquisition() {
        boolean nested = Boolean.TRUE.equals(this.acquiring.get());
        this.acquiring.set(Boolean.TRUE);
        return nested;
    }

    private void leaveAcquisition(boolean nested) {
        if (!nested) {
            this.acquiring.remove();
        }
    }

    private static LicenseStatus statusOn(RuntimeLicense license, LocalDate day) {
        return LicenseStatusResolver.resolve(license.status(), license.kind(), license.term(), day);
    }

    private LocalDate expiryDate() {
        RuntimeLicense current = this.runtimeLicense;
        return current != null && current.term() != null ? current.term().expiresAt() : null;
    }

    private LocalDate today() {
        return LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC);
    }

    private static String join(String... lines) {
        List<String> stated = new ArrayList<>();
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                stated.add(line);
            }
        }
        // Null and empty lines are dropped. When all are dropped the result is an empty string.
        return String.join(System.lineSeparator(), stated);
    }
}
