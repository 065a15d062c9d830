package com.dradedex.liquibase.ext.analytics;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.dradedex.liquibase.ext.config.UsageTrackingConfiguration;

import java.io.IOException;
import java.net.URL;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.LicenseTrackingListener;
import liquibase.license.pro.keygen.exception.InvalidApiKeyException;
import liquibase.license.pro.keygen.exception.LicenseSettingUnresolvedException;
import liquibase.license.pro.tracking.LicenseTrackingRequiredException;
import liquibase.license.pro.tracking.RunContext;
import liquibase.license.pro.tracking.TrackingEndpointException;
import liquibase.license.pro.tracking.TrackingEndpoints;
import liquibase.license.pro.tracking.TrackingKeyUnresolvedException;
import liquibase.license.pro.tracking.UsagePayload;
import liquibase.license.pro.tracking.UsageSender;
import liquibase.license.pro.tracking.UsageSpool;
import liquibase.logging.Logger;

import lombok.NoArgsConstructor;

/**
 * Reports this run's license usage to the usage tracking server, keeping
 * payloads that could not be delivered in a spool for the next run.
 */
@NoArgsConstructor
public class LiquibaseLicenseTrackingListener implements LicenseTrackingListener {

    @Override
    public int getPriority() {
        // Disabled tracking is expressed only through this priority of -1; handleEvent itself
        // never checks LicenseTrackingArgs.ENABLED.
        return LicenseTrackingArgs.ENABLED.getCurrentValue() ? 10 : -1;
    }

    @Override
    public void handleEvent(LicenseTrackList event) throws LiquibaseException {
        Logger logger = Scope.getCurrentScope().getLog(getClass());
        Level logLevel = LicenseTrackingArgs.LOG_LEVEL.getCurrentValue();

        // A null context means a warning was already given, so nothing is sent and the spool is
        // not touched.
        RunContext context = runContext(event, logger);
        if (context == null) {
            return;
        }

        TrackingEndpoints endpoints;
        try {
            // An endpoint failure fails the run only when tracking is required; otherwise nothing
            // is sent and the spool is not replayed.
            endpoints = TrackingEndpoints.resolve(
                context.license(), LicenseTrackingArgs.URL.getCurrentValue());
        } catch (TrackingEndpointException e) {
            if (trackingRequired()) {
                throw e;
            }
            warn(logger, e.getMessage(), null);
            return;
        }

        String apiKey;
        try {
            apiKey = KeygenLicenseConfiguration.getApiKey();
        } catch (InvalidApiKeyException e) {
            if (trackingRequired()) {
                throw LiquibaseErrors.carryEnrichment(new LiquibaseException(e.getMessage(), e), e);
            }
            // The malformed-key message is already actionable, so it is forwarded as-is.
            warn(logger, e.getMessage(), null);
            return;
        } catch (LicenseSettingUnresolvedException e) {
            // Prefer the cause's message, falling back to the exception's own.
            String failure = e.getCause() != null && e.getCause().getMessage() != null
                ? e.getCause().getMessage() : e.getMessage();
            if (trackingRequired()) {
                // The setting names and the underlying failure text fill the LB-TRK-0003 message.
                throw liquibase.exception.LiquibaseErrors.enrich(new TrackingKeyUnresolvedException(),
                    "LB-TRK-0003", e,
                    KeygenLicenseConfiguration.API_KEY.getKey(),
                    UsageTrackingConfiguration.REQUIRED.getKey(),
                    failure);
            }
            warn(logger, "Usage tracking could not resolve "
                + KeygenLicenseConfiguration.API_KEY.getKey()
                + ", so no usage was sent. The database operation is unaffected. " + failure, null);
            return;
        }

        // Replay what earlier runs kept, then send this run's usage.
        Dispatch dispatch;
        // Building the Dispatch inside the try means a failure while reading the timeout, retry
        // delays, spool or payload version also becomes a warning.
        try {
            dispatch = new Dispatch(endpoints, context, apiKey, logger, logLevel);
            // Replay runs before this run's sends, so earlier usage goes out first. Payloads this
            // run spools are left for the next run instead of being re-sent at once.
            dispatch.replaySpooled();

            // The host's usage list has no unresolved lane, so this run sends on the track lane only.
            dispatch.send(UsageSpool.Lane.TRACK, event.getLicenseTracks());
        } catch (RuntimeException e) {
            // An unexpected failure must not abort the database operation.
            warn(logger, "Usage tracking could not send this run's usage, so nothing was reported. "
                + "The database operation is unaffected.", e);
            return;
        }
        // This call stays outside the try, so the exception it throws when tracking is required is
        // never turned into a warning by the catch above.
        dispatch.reportOutcome();
    }

    /**
     * The given usage payload with its license keys masked.
     */
    static String maskLicenseKeysInJson(String json) {
        return UsagePayload.maskLicenseKeysInJson(json);
    }

    /**
     * The run's reporting context, or null after a warning when it cannot be read.
     */
    private static RunContext runContext(LicenseTrackList event, Logger logger) {
        try {
            return RunContext.current(event, Clock.systemUTC());
        } catch (RuntimeException e) {
            // A failure here must not abort the database operation.
            warn(logger, "Usage tracking could not read this run's license and identity, so no "
                + "usage was sent. The database operation is unaffected.", e);
            return null;
        }
    }

    /** Sends the warning to the UI; the cause, if any, goes to the log. */
    private static void warn(Logger logger, String message, Throwable cause) {
        // Every warning reaches the UI. The cause goes to the log only when one is given, and only
        // at FINE.
        Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
        if (cause != null) {
            logger.fine(message, cause);
        }
    }

    /** Whether usage tracking failures fail the operation instead of warning. */
    private static boolean trackingRequired() {
        // An unset value counts as not required.
        return Boolean.TRUE.equals(UsageTrackingConfiguration.REQUIRED.getCurrentValue());
    }

    /**
     * One handleEvent's dispatch: a sender with retries for this run's usage, a
     * sender without retries for spooled usage, the spool, and the failures
     * that decide how the run is reported.
     */
    private static final class Dispatch {

        private final TrackingEndpoints endpoints;
        private final RunContext context;
        private final Logger logger;
        private final Level logLevel;
        private final UsageSender sender;
        private final UsageSender replaySender;
        private final UsageSpool spool;
        private final int version;
        /**
         * This list holds only this run's non-accepted outcomes. Replay results are never added,
         * so a failed replay alone produces no warning or exception.
         */
        private final List<UsageSender.Outcome> failures = new ArrayList<>();
        /**
         * These counters track this run's payloads that were saved or could not be saved; both
         * stay 0 when there is no spool.
         */
        private int kept;
        private int notKept;
        private String spoolFailure;

        private Dispatch(TrackingEndpoints endpoints, RunContext context, String apiKey, Logger logger,
            Level logLevel) {
            this.endpoints = endpoints;
            this.context = context;
            this.logger = logger;
            this.logLevel = logLevel;
            // This run's usage gets the configured retry delays. Replay gets an empty delay list,
            // so each spooled entry is tried once. Both senders share the timeout and the API key.
            this.sender = new UsageSender(UsageTrackingConfiguration.retryDelaysMillis(),
                LicenseTrackingArgs.TIMEOUT.getCurrentValue().intValue(), apiKey, Thread::sleep);
            this.replaySender = new UsageSender(List.of(),
                LicenseTrackingArgs.TIMEOUT.getCurrentValue().intValue(), apiKey, Thread::sleep);
            // The spool may be null. replaySpooled and keep then do nothing, and keptText never
            // reaches spool.dir() because both counters stay 0.
            this.spool = UsageSpool.configured();
            this.version = UsageTrackingConfiguration.payloadVersion();
        }

        /**
         * Sends the usage kept by earlier runs without retrying. Accepted and
         * rejected entries are deleted; a failed delivery stops the replay so the
         * remaining entries stay for the next run.
         */
        private void replaySpooled() {
            if (spool == null) {
                return;
            }
            // Entries are handled in the order pending() returns them. Stopping at the first
            // failure leaves that entry and every later one in the spool.
            for (UsageSpool.Entry entry : spool.pending()) {
                logger.log(logLevel, "Sending the usage saved at " + entry.file() + ".", null);
                UsageSender.Outcome outcome = replaySender.send(urlFor(entry.lane()), entry.body(), logger, logLevel);
                if (outcome.kind() == UsageSender.Outcome.Kind.FAILED) {
                    logger.log(logLevel, "Could not deliver the usage saved at " + entry.file()
                        + ". It and any usage saved after it will be sent again on the next run.", null);
                    break;
                }
                if (outcome.kind() == UsageSender.Outcome.Kind.REJECTED) {
                    // A rejected entry is deleted too, but logged so it can be told
                    // apart from a delivered one.
                    logger.log(logLevel, "The usage tracking server rejected the usage saved at "
                        + entry.file() + " with HTTP " + outcome.lastStatus()
                        + ", so it was deleted and will not be sent again.", null);
                }
                // This line is reached only for accepted or rejected entries, so a rejected
                // payload is never retried.
                spool.discard(entry);
            }
        }

        /**
         * Sends one payload for a lane, spooling it when the delivery failed. A
         * rejected payload is not spooled.
         */
        private void send(UsageSpool.Lane lane, List<LicenseTrack> tracks) {
            // A null or empty lane sends no request and records no failure.
            if (tracks == null || tracks.isEmpty()) {
                return;
            }
            String body = UsagePayload.body(version, tracks, context);
            logger.log(logLevel, "Sending this run's usage to the usage tracking server."
                + System.lineSeparator() + UsagePayload.prettyForLog(body), null);

            UsageSender.Outcome outcome = sender.send(urlFor(lane), body, logger, logLevel);
            if (outcome.kind() == UsageSender.Outcome.Kind.ACCEPTED) {
                return;
            }
            // Only a failed delivery is spooled; a rejected one is recorded for reporting but
            // dropped.
            if (outcome.kind() == UsageSender.Outcome.Kind.FAILED) {
                keep(lane, body);
            }
            failures.add(outcome);
        }

        /**
         * Reports whatever did not arrive: throws when tracking is required,
         * otherwise warns.
         */
        private void reportOutcome() throws LicenseTrackingRequiredException {
            if (failures.isEmpty()) {
                return;
            }
            // The early return above guarantees failures is non-empty here, so worst() always has
            // an outcome.
            UsageSender.Outcome worst = worst();
            String detail = detail(worst);
            if (trackingRequired()) {
                throw liquibase.exception.LiquibaseErrors.enrich(new LicenseTrackingRequiredException(),
                    "LB-TRK-0001", endpoints.described(), worst.tries(),
                    UsageTrackingConfiguration.REQUIRED.getKey(), detail);
            }
            warn(logger, "Usage tracking to " + endpoints.described() + " failed after " + worst.tries()
                + " tries (" + detail + "). The database operation is unaffected." + keptText(), null);
        }

        private void keep(UsageSpool.Lane lane, String body) {
            if (spool == null) {
                return;
            }
            try {
                // The run's event instant is passed, not the time of saving.
                spool.keep(lane, body, context.eventInstant());
                kept++;
            } catch (IOException e) {
                // The first spool failure is kept for the warning.
                notKept++;
                if (spoolFailure == null) {
                    // A null message falls back to the simple class name, e.g.
                    // "AccessDeniedException".
                    spoolFailure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                }
                logger.log(logLevel, "Could not save the usage in " + spool.dir() + ".", e);
            }
        }

        private static String detail(UsageSender.Outcome outcome) {
            Integer status = outcome.lastStatus();
            // Without an HTTP status, the sender's recorded error text is the only detail.
            if (status == null) {
                return outcome.lastError();
            }
            // 401 and 403 point at the API key, so name the setting it came from.
            if (status == 401 || status == 403) {
                return "HTTP " + status + ", the usage tracking server did not accept the API key in "
                    + KeygenLicenseConfiguration.API_KEY.getKey();
            }
            return "HTTP " + status;
        }

        // A failed delivery is preferred over a rejected one.
        private UsageSender.Outcome worst() {
            // Ties go to the earliest outcome, so TRACK wins over UNRESOLVED when both qualify.
            return failures.stream()
                .filter(o -> o.kind() == UsageSender.Outcome.Kind.FAILED)
                .findFirst()
                .orElse(failures.get(0));
        }

        private String keptText() {
            // With kept=1 and notKept=1 the text reads " Part of the usage was saved in D and will
            // be sent again on the next run. The rest could not be saved in D: <failure>." When
            // both counters are 0 the text is empty.
            StringBuilder tail = new StringBuilder();
            if (kept > 0) {
                tail.append(notKept > 0 ? " Part of the usage was" : " The usage was")
                    .append(" saved in ").append(spool.dir())
                    .append(" and will be sent again on the next run.");
            }
            if (notKept > 0) {
                tail.append(kept > 0 ? " The rest" : " The usage")
                    .append(" could not be saved in ").append(spool.dir())
                    .append(": ").append(spoolFailure).append(".");
            }
            return tail.toString();
        }

        private java.net.URL urlFor(UsageSpool.Lane lane) {
            // Any lane other than TRACK goes to the unresolved endpoint.
            return lane == UsageSpool.Lane.TRACK ? endpoints.track() : endpoints.unresolved();
        }
    }
}
