package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;

/**
 * Tells decorate-sql's batch outputs apart by the file they really are, so no output replaces one of the batch's
 * SQL scripts and no file is written twice in one run.
 */
final class BatchOutputIdentity {

    private BatchOutputIdentity() {
    }

    /**
     * Refuses a batch in which an output changelog is one of the SQL scripts being decorated: with overwriting on,
     * writing it would destroy the input.
     */
    static void failIfOutputsAreExistingFiles(DecorateSqlBatchDriver.BatchResult result, String rootOwner)
            throws LiquibaseException {
        // Only sources with a file URI get a key, so sources from other schemes can never clash
        // with an output.
        Map<String, DecorateSqlBatchDriver.PerScriptDecoration> sources = new LinkedHashMap<>();
        for (DecorateSqlBatchDriver.PerScriptDecoration psd : result.perScripts) {
            String key = sourceKey(psd);
            if (key != null) {
                sources.put(key, psd);
            }
        }
        for (DecorateSqlBatchDriver.PerScriptDecoration psd : result.perScripts) {
            failIfSource(sources, psd.outputPath, psd.sourceTerminalName());
        }
        // The root changelog is checked as well, under the owner name the caller gives.
        failIfSource(sources, result.rootFile, rootOwner);
    }

    private static void failIfSource(Map<String, DecorateSqlBatchDriver.PerScriptDecoration> sources,
                                     String outputPath, String owner) throws LiquibaseException {
        String key = key(outputPath);
        DecorateSqlBatchDriver.PerScriptDecoration source = key == null ? null : sources.get(key);
        if (source != null) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0054",
                    outputPath, owner, source.sourceTerminalName());
        }
    }

    private static String sourceKey(DecorateSqlBatchDriver.PerScriptDecoration psd) {
        URI uri = psd.source == null ? null : psd.source.getUri();
        // Only a file: URI names a local file; anything else has no real path to compare.
        if (uri == null || !"file".equals(uri.getScheme())) {
            return null;
        }
        return BatchSourceResolver.realPathKey(Paths.get(uri));
    }

    /** The real-path key of a local output path; null for a URL. */
    private static String key(String path) {
        // An output path containing "://" is treated as a URL and is never compared with the
        // sources.
        if (path == null || path.contains("://")) {
            return null;
        }
        // Made absolute first, so a relative output resolves against the working directory, where
        // it will be written.
        Path local = new File(path).getAbsoluteFile().toPath();
        return BatchSourceResolver.realPathKey(local);
    }

    /**
     * The files written so far in one run, by real path, with the input each was written for.
     */
    static final class WrittenFiles {
        private final Map<String, String> owners = new LinkedHashMap<>();

        /** Refuses to write {@code path} when an earlier output of this run is the same file. */
        void failIfAlreadyWritten(String path, String owner) throws LiquibaseException {
            // keyOf falls back to the path text for a URL, so two URLs clash only when they are
            // spelled the same.
            String previous = owners.get(keyOf(path));
            if (previous != null) {
                throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0053", previous, owner, path);
            }
        }

        void record(String path, String owner) {
            // A later record for the same file replaces the owner; callers call
            // failIfAlreadyWritten first.
            owners.put(keyOf(path), owner);
        }

        private static String keyOf(String path) {
            String key = key(path);
            return key == null ? path : key;
        }
    }
}
