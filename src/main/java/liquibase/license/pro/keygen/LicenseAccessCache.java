package liquibase.license.pro.keygen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import liquibase.Scope;
import liquibase.license.pro.OwnerOnlyFile;

/**
 * The most recently fetched access response on disk, for use when the endpoint is not there.
 *
 * <p>The whole response body is cached next to a file naming the endpoint it came from, and
 * only the body is read back, so the caller decides again what it means. Failures to read or
 * write are logged and never thrown.
 */
public final class LicenseAccessCache {

    private final Path file;

    public LicenseAccessCache(Path file) {
        this.file = file;
    }

    /**
     * The cached response body for this endpoint if one exists and was written for it, null
     * otherwise.
     *
     * <p>A response stored for another endpoint is left in place and simply not used.
     */
    public String read(String endpointUrl) {
        // A missing file, or a directory at that path, is a cache miss and not an error.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The origin is checked before the body is read, so a response for another endpoint is
        // never returned.
        if (!writtenFor(endpointUrl)) {
            Scope.getCurrentScope().getLog(getClass()).fine("The cached license at "
                    + file + " was written for a different endpoint and will not be used");
            return null;
        }
        try {
            String body = Files.readString(file, StandardCharsets.UTF_8);
            // A blank cached body is treated as no cache.
            return body.isBlank() ? null : body;
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Could not read the cached license at "
                    + file + "; it will be fetched again", e);
            return null;
        }
    }

    /**
     * Stores the body, replacing whatever is there, together with the endpoint it was fetched
     * from. Blank bodies are ignored so a failed fetch can never erase the last good response.
     */
    public void write(String responseBody, String endpointUrl) {
        if (responseBody == null || responseBody.isBlank()) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "There is no license response to cache at " + file);
            return;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The old response goes first, so it is never left paired with the new origin.
            Files.deleteIfExists(file);
            // Endpoints are compared by EndpointUrl.identity on both write and read, so URLs with
            // the same identity share the cache.
            OwnerOnlyFile.writeAtomically(originFile(), EndpointUrl.identity(endpointUrl));
            OwnerOnlyFile.writeAtomically(file, responseBody);
        } catch (IOException | RuntimeException e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Could not cache the license at "
                    + file + "; the next endpoint outage will have nothing to fall back on", e);
        }
    }

    public Path location() {
        return file;
    }

    private boolean writtenFor(String endpointUrl) {
        Path origin = originFile();
        // This also accepts a body from a write that crashed before the origin was written, though
        // write deletes the body first.
        if (!Files.isRegularFile(origin)) {
            // A cache without an origin file names no endpoint to contradict, so it is used.
            return true;
        }
        try {
            // Stripped before comparison, so a trailing newline in the origin file still matches.
            return Files.readString(origin, StandardCharsets.UTF_8).strip()
                    .equals(EndpointUrl.identity(endpointUrl));
        } catch (IOException e) {
            // An unreadable origin cannot vouch for the response next to it.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not read the origin of the cached license at " + file
                            + "; the cached license will not be used", e);
            return false;
        }
    }

    private Path originFile() {
        // For example a cache file license.json gets the sibling license.json.endpoint.
        return file.resolveSibling(file.getFileName() + ".endpoint");
    }
}
