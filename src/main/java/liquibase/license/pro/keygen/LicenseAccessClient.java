package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.net.ssl.SSLHandshakeException;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;

/**
 * Fetches the Keygen.sh license access response from the configured endpoint.
 *
 * <p>Only the response body is handed on for verification; this class decides nothing about
 * it. The caller's timeout is used both as the connect timeout of the HTTP client and as the
 * per-request timeout.
 */
public class LicenseAccessClient {

    /**
     * Package-visible so the same text can be matched where this detail is reported.
     */
    static final String UNTRUSTED_CERTIFICATE = "its TLS certificate is not trusted by this JVM;"
            + " add the certificate, or the CA that issued it, to the JVM truststore";

    // Compared by class name along the superclass chain of each cause.
    private static final String CERTIFICATE_EXCEPTION = "java.security.cert.CertificateException";

    private final HttpClient http;
    private final Duration timeout;

    public LicenseAccessClient(Duration timeout) {
        this.timeout = timeout;
        // Redirects are not followed, so a 3xx answer is reported as a non-200 status rather than
        // fetched from elsewhere.
        this.http = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Retrieves the access response body from {@code endpointUrl}, presenting the
     * configured API key as a Bearer token when it is set.
     *
     * @throws LicenseAccessResponseException when the endpoint URL is blank or not a valid URI;
     *                          code {@code LB-LIC-0014}
     * @throws LicenseEndpointException when the endpoint cannot be reached, refuses the API key
     *                          or answers other than {@code 200}; codes {@code LB-LIC-0010}
     *                          and {@code LB-LIC-0026}
     */
    public String fetch(String endpointUrl) throws LicenseEndpointException, LicenseAccessResponseException {
        if (endpointUrl == null || endpointUrl.isBlank()) {
            // A configuration mistake, not an unreachable endpoint, so the property
            // itself is named instead of a failed connection to nowhere.
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0014",
                    KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        }
        // The raw endpoint URL stays out of every message; only its described form is named.
        String named = EndpointUrl.describe(endpointUrl);
        HttpRequest.Builder builder;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and newBuilder throws it
            // on an unsupported scheme; both land in the catch.
            builder = HttpRequest.newBuilder(URI.create(endpointUrl))
                    .timeout(timeout)
                    .header("Accept", "application/json");
        } catch (IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0014", scrub(e, endpointUrl),
                    new Object[]{KeygenLicenseConfiguration.ENDPOINT_URL.getKey()});
        }
        String apiKey = KeygenLicenseConfiguration.getApiKey();
        // With no API key the request goes out without an Authorization header.
        if (apiKey != null) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        HttpRequest request = builder.GET().build();

        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw unreachable(named, "interrupted while waiting for the response", scrub(e, endpointUrl));
        } catch (Exception e) {
            throw unreachable(named, describeFailure(e, endpointUrl), scrub(e, endpointUrl));
        }

        int status = response.statusCode();
        // Both codes mean the API key was refused, and they name the API key property instead of
        // reporting the endpoint as unreachable.
        if (status == 401 || status == 403) {
            // The endpoint refused the API key.
            throw LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0026", named,
                    KeygenLicenseConfiguration.API_KEY.getKey());
        }
        if (status != 200) {
            // No cause is attached, since the response itself carries nothing to scrub.
            throw unreachable(named, "answered " + status + " instead of a license", null);
        }
        return response.body();
    }

    /**
     * The transport could not deliver a license; the named endpoint and the detail say where
     * and why.
     */
    private static LicenseEndpointException unreachable(String named, String detail, Throwable cause) {
        return LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0010", cause,
                new Object[]{named, detail});
    }

    /**
     * The cause unchanged unless its chain repeats the endpoint URL; otherwise a replacement
     * carrying the cause's class name, its message with the URL hidden, and its stack trace.
     */
    private static Throwable scrub(Throwable cause, String endpointUrl) {
        if (!repeatsUrl(cause, endpointUrl)) {
            return cause;
        }
        // The replacement keeps the original stack trace but drops the cause chain, so no nested
        // message can expose the URL.
        Throwable scrubbed = new Exception(
                cause.getClass().getSimpleName() + ": "
                        + EndpointUrl.hide(describeCause(cause), endpointUrl));
        scrubbed.setStackTrace(cause.getStackTrace());
        return scrubbed;
    }

    /**
     * Whether any message in the cause chain contains something hiding the endpoint URL
     * would change.
     */
    private static boolean repeatsUrl(Throwable cause, String endpointUrl) {
        // A cause that refers to itself ends the walk, guarding against an endless loop on that
        // chain shape.
        for (Throwable current = cause; current != null; current = current.getCause() == current
                ? null : current.getCause()) {
            String message = current.getMessage();
            if (message != null && !message.equals(EndpointUrl.hide(message, endpointUrl))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The failure detail: a certificate the JVM does not trust is named explicitly, since the
     * user can fix it locally; anything else is described by its message with the URL hidden.
     */
    private static String describeFailure(Exception e, String endpointUrl) {
        return isUntrustedCertificate(e)
                ? UNTRUSTED_CERTIFICATE
                : EndpointUrl.hide(describeCause(e), endpointUrl);
    }

    private static boolean isUntrustedCertificate(Throwable e) {
        boolean handshakeFailed = false;
        for (Throwable current = e; current != null; current = current.getCause() == current
                ? null : current.getCause()) {
            // Once a handshake failure has been seen, it stays set, so a certificate exception
            // found deeper in its causes still counts.
            handshakeFailed |= current instanceof SSLHandshakeException;
            if (handshakeFailed && isCertificateException(current.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the type is, or extends, the JDK's CertificateException, compared by class name.
     */
    private static boolean isCertificateException(Class<?> type) {
        // Matching by name along the superclass chain also catches provider subclasses such as
        // certificate path validation failures.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (CERTIFICATE_EXCEPTION.equals(current.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String describeCause(Throwable e) {
        // A missing or blank message falls back to the class name, so the detail is never empty.
        return e.getMessage() != null && !e.getMessage().isBlank()
                ? e.getMessage()
                : e.getClass().getSimpleName();
    }
}
