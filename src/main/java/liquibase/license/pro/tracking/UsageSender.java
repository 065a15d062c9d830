package liquibase.license.pro.tracking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import liquibase.license.pro.keygen.EndpointUrl;
import liquibase.logging.Logger;
import liquibase.util.ExceptionUtil;

import org.apache.commons.io.IOUtils;

// Posts a usage body, retrying with the given delays through an injectable sleep.
public final class UsageSender {

    /**
     * Waits between retries, so tests can drive the retries without a wall-clock wait.
     */
    @FunctionalInterface
    public interface Sleeper {
        /**
         * An interrupt ends the retry loop with a FAILED outcome.
         */
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * tries counts the POSTs made, at least 1; lastStatus is null when the last try failed in
     * transport, and lastError is set only then.
     */
    public record Outcome(Kind kind, int tries, Integer lastStatus, String lastError) {
        public enum Kind {
            ACCEPTED, FAILED, REJECTED
        }
    }

    private final List<Long> delaysMillis;
    private final int timeoutMillis;
    private final String bearerToken;
    private final Sleeper sleeper;

    public UsageSender(List<Long> delaysMillis, int timeoutMillis, Sleeper sleeper) {
        this(delaysMillis, timeoutMillis, null, sleeper);
    }

    // A non-null bearerToken is sent as `Authorization: Bearer …` on the POST; a null one sends no such header.
    public UsageSender(List<Long> delaysMillis, int timeoutMillis, String bearerToken, Sleeper sleeper) {
        this.delaysMillis = delaysMillis;
        this.timeoutMillis = timeoutMillis;
        this.bearerToken = bearerToken;
        this.sleeper = sleeper;
    }

    // Returns an Outcome, never throws: a broken endpoint must not fail the command.
    // The caller picks the log level. Retries on transport trouble, 5xx and 429, once per
    // configured delay. Any other 4xx is the endpoint rejecting the batch; retrying the
    // same bytes cannot help, so it gives up at once.
    public Outcome send(final URL endpointUrl, final String body, final Logger log, final Level level) {
        // status and error keep the last attempt's result so the FAILED outcome reports it.
        Integer status = null;
        String error = null;
        int tries = 0;
        do {
            try {
                status = post(endpointUrl, body, log, level);
                // Any 2xx counts as accepted; 3xx falls through and is retried like a 5xx.
                if (status / 100 == 2) {
                    return new Outcome(Outcome.Kind.ACCEPTED, tries + 1, status, null);
                }
                if (isClientRejection(status)) {
                    return new Outcome(Outcome.Kind.REJECTED, tries + 1, status, null);
                }
                // A retried HTTP status clears the error left by an earlier transport failure.
                error = null;
            } catch (IOException e) {
                status = null;
                String raw = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // The endpoint URL is hidden in the message because transport errors often echo
                // it.
                error = EndpointUrl.hide(raw, endpointUrl.toString());
            }
            // With n delays there are at most n + 1 tries; an empty delay list means a single try.
            if (tries >= delaysMillis.size()) {
                return new Outcome(Outcome.Kind.FAILED, tries + 1, status, error);
            }
            try {
                sleeper.sleep(delaysMillis.get(tries));
                tries++;
            } catch (InterruptedException e) {
                // Restore the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                // tries + 1 because the sleep that was cut short came after a try that already
                // counted.
                return new Outcome(Outcome.Kind.FAILED, tries + 1, status, error);
            }
        } while (true);
    }

    // A 4xx other than 429 ("busy, try later") will not succeed when sent again as built.
    private static boolean isClientRejection(int status) {
        return status >= 400 && status < 500 && status != 429;
    }

    private int post(final URL url, final String body, final Logger log, final Level level) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            // Timeouts apply to connecting and to each read, not to the whole exchange.
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            try (final OutputStream os = conn.getOutputStream()) {
                // Closing the stream before getResponseCode finishes the request body.
                IOUtils.write(body, os, StandardCharsets.UTF_8);
            }

            final int status = conn.getResponseCode();
            // A 4xx/5xx carries its body on the error stream; HttpURLConnection hands out null
            // for whichever side this response never had.
            final InputStream responseStream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String responseBody = responseStream == null ? null
                    : ExceptionUtil.doSilently(() -> IOUtils.toString(responseStream, StandardCharsets.UTF_8));
            if (responseBody == null) {
                responseBody = "";
            }
            // Only the response is logged, with any license key echoed back by the endpoint masked.
            log.log(level, "Usage tracking server answered " + status + " "
                    + UsagePayload.maskLicenseKeysInJson(responseBody), null);
            // The connection is disconnected in every case, even when reading or logging throws.
            return status;
        } finally {
            conn.disconnect();
        }
    }
}
