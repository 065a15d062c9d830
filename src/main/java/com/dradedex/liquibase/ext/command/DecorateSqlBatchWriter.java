package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.ChangeLogChild;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;

final class DecorateSqlBatchWriter {

    private static final String ROOT_OWNER = "the root changelog (--changelog-file)";

    private DecorateSqlBatchWriter() {
    }

    static void write(final DecorateSqlBatchDriver.BatchResult result, final boolean force) throws LiquibaseException {
        write(result, force, Scope.getCurrentScope().getSingleton(PathHandlerFactory.class));
    }

    /**
     * Writes the batch through the given {@code PathHandlerFactory} instead of the one registered in the current
     * scope.
     */
    static void write(final DecorateSqlBatchDriver.BatchResult result, final boolean force,
                      final PathHandlerFactory pathHandlerFactory) throws LiquibaseException {
        // This runs before the existence check and before any write. A batch whose outputs name
        // the same file twice therefore fails without touching the disk, whether or not `force` is
        // set.
        failIfOutputsCollide(result);

        if (!force) {
            failIfAnyTargetExists(pathHandlerFactory, result);
        } else {
            // Overwriting is allowed, but the outputs are still checked against existing files first.
            BatchOutputIdentity.failIfOutputsAreExistingFiles(result, ROOT_OWNER);
        }

        // Outputs written so far, in order. On any failure every file touched by this run is rolled back.
        final List<String> written = new ArrayList<>();
        // A file that did not exist before the run is rolled back by deletion. A file that did exist is snapshotted
        // before it is overwritten and restored from that snapshot on failure; it is never deleted.
        final Map<String, byte[]> replaced = new LinkedHashMap<>();
        // This records that a file existed even when its snapshot could not be read. Without it, a
        // file whose read failed would look newly created, and the rollback would delete it.
        final Set<String> preExisting = new LinkedHashSet<>();
        // Files opened for writing in this run; once opened, their original content may already be gone.
        final Set<String> truncated = new LinkedHashSet<>();
        // The file currently being written. It may already exist half-written before it joins `written`.
        String inFlight = null;
        // Guards against the same output being written twice in this run.
        final BatchOutputIdentity.WrittenFiles writtenFiles = new BatchOutputIdentity.WrittenFiles();
        try {
            for (final DecorateSqlBatchDriver.PerScriptDecoration psd : result.perScripts) {
                writtenFiles.failIfAlreadyWritten(psd.outputPath, psd.sourceTerminalName());
                // This is set before the snapshot and the open. A failure while truncating or
                // serializing then still finds this path, even though it has not yet joined
                // `written`.
                inFlight = psd.outputPath;
                capturePriorContent(pathHandlerFactory, psd.outputPath, replaced, preExisting);
                writeChangeLogChildren(pathHandlerFactory, psd.outputPath, psd.getChangeLog().getChangeSets(), truncated);
                written.add(psd.outputPath);
                writtenFiles.record(psd.outputPath, psd.sourceTerminalName());
            }
            // The root changelog is written last.
            writtenFiles.failIfAlreadyWritten(result.rootFile, ROOT_OWNER);
            inFlight = result.rootFile;
            capturePriorContent(pathHandlerFactory, result.rootFile, replaced, preExisting);
            writeChangeLogChildren(pathHandlerFactory, result.rootFile, result.rootIncludes, truncated);
            written.add(result.rootFile);
        } catch (final IOException e) {
            // Roll back, then build an error that names whatever could not be cleaned up.
            throw reportFailure(e, inFlight,
                    rollbackWrittenFiles(pathHandlerFactory, touched(written, inFlight), replaced, preExisting, truncated));
        } catch (final DecorateSqlBatchException | RuntimeException e) {
            // Any other failure is rolled back too. The original error is rethrown unchanged; leftovers are reported
            // to the user separately.
            final RollbackOutcome outcome = rollbackWrittenFiles(pathHandlerFactory, touched(written, inFlight), replaced, preExisting, truncated);
            // Leftovers are announced before the rethrow, because the original exception carries
            // no rollback details.
            announceLeftovers(outcome);
            throw e;
        }
    }

    /**
     * Builds the failure for an I/O error. When the error will name the unrestored files, the files left behind are
     * announced separately, since the error message does not list them.
     */
    private static LiquibaseException reportFailure(final IOException cause, final String inFlight,
                                                   final RollbackOutcome outcome) {
        // The error raised when files are unrestored lists only those files, so any created files
        // that could not be removed are printed to the user here. The unrestored list is passed
        // empty so those files are not printed as well.
        if (!outcome.unrestored.isEmpty()) {
            announceLeftovers(new RollbackOutcome(outcome.remaining, List.of()));
        }
        return writeFailure(cause, inFlight, outcome);
    }

    /**
     * Builds the error for a failed write from the rollback outcome:
     * <ul>
     *   <li>{@code LB-CMD-0043}- the rollback was clean</li>
     *   <li>{@code LB-CMD-0050}- some overwritten changelogs could not be restored; takes precedence</li>
     *   <li>{@code LB-CMD-0049}- some written changelogs could not be removed</li>
     * </ul>
     */
    static LiquibaseException writeFailure(final IOException cause, final String path, final RollbackOutcome outcome) {
        if (outcome.isClean()) {
            return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause),
                    "LB-CMD-0043", path, BatchIoFailures.describe(cause, path));
        }
        // Lost contents take precedence over leftover files, because they cannot be recovered by
        // re-running. Leftover files can simply be replaced on a re-run.
        if (!outcome.unrestored.isEmpty()) {
            return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause), "LB-CMD-0050",
                    path,
                    BatchIoFailures.describe(cause, path),
                    String.join(", ", outcome.unrestored));
        }
        return LiquibaseErrors.enrich(new DecorateSqlBatchException(cause), "LB-CMD-0049",
                path,
                BatchIoFailures.describe(cause, path),
                String.join(", ", outcome.remaining));
    }

    /**
     * Tells the user which changelogs were left behind and which lost their previous contents. Prints nothing for
     * an empty set.
     */
    private static void announceLeftovers(final RollbackOutcome outcome) {
        if (!outcome.remaining.isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage(
                    "decorate-sql could not remove the changelogs it had already written: "
                    + String.join(", ", outcome.remaining)
                    + ". A re-run with --overwrite-output-file=true replaces them; without it, delete them first.");
        }
        if (!outcome.unrestored.isEmpty()) {
            Scope.getCurrentScope().getUI().sendMessage(
                    "decorate-sql overwrote these changelogs and could not restore them, so their previous contents are lost: "
                    + String.join(", ", outcome.unrestored)
                    + ". Recover them from source control or a backup before re-running; do not delete them.");
        }
    }

    private static void failIfOutputsCollide(final DecorateSqlBatchDriver.BatchResult result) throws LiquibaseException {
        // Keyed by real path, so different spellings of one file collide.
        final Map<String, DecorateSqlBatchDriver.PerScriptDecoration> byPath = new LinkedHashMap<>();
        for (final DecorateSqlBatchDriver.PerScriptDecoration psd : result.perScripts) {
            final String key = collisionKey(psd.outputPath);
            // `put` returns the earlier owner of the key, so the first duplicate found stops the
            // loop. For example, `a/x.xml` and `a/../a/x.xml` share a key.
            final DecorateSqlBatchDriver.PerScriptDecoration previous = byPath.put(key, psd);
            if (previous != null) {
                throw collision(psd.outputPath, previous.outputPath,
                        previous.sourceTerminalName(), psd.sourceTerminalName(), key);
            }
        }
        final String rootKey = collisionKey(result.rootFile);
        // The root is checked against the per-script outputs only after they are all registered.
        // This catches a script output that names the root changelog itself.
        final DecorateSqlBatchDriver.PerScriptDecoration rootOwner = byPath.get(rootKey);
        if (rootOwner != null) {
            throw collision(result.rootFile, rootOwner.outputPath, rootOwner.sourceTerminalName(), ROOT_OWNER, rootKey);
        }
    }

    /** Names the input sources behind the path so a self-inflicted collision explains which inputs to fix. */
    private static DecorateSqlBatchException collision(
            final String path, final String otherPath,
            final String firstOwner, final String secondOwner, final String sharedFile) {
        // Same normalized path: report that path.
        if (lexicalKey(path).equals(lexicalKey(otherPath))) {
            return LiquibaseErrors.enrich(new DecorateSqlBatchException(),
                    "LB-CMD-0046", path, firstOwner, secondOwner);
        }
        // Different spellings of one file: report the shared file.
        return LiquibaseErrors.enrich(new DecorateSqlBatchException(),
                "LB-CMD-0053", firstOwner, secondOwner, sharedFile);
    }

    /** URLs are kept as they are; file paths are made absolute and normalized. */
    private static String lexicalKey(final String path) {
        // Strings containing `://` skip `File` resolution, since making a URL absolute against the
        // working directory would give a meaningless path.
        if (path.contains("://")) {
            return path;
        }
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * URLs are kept as they are; file paths are keyed by {@code BatchSourceResolver.realPathKey}, so aliases such as
     * symlinks of one file share a key.
     */
    private static String collisionKey(final String path) {
        if (path.contains("://")) {
            return path;
        }
        return BatchSourceResolver.realPathKey(new File(path).getAbsoluteFile().toPath());
    }

    private static void failIfAnyTargetExists(final PathHandlerFactory pathHandlerFactory, final DecorateSqlBatchDriver.BatchResult result) throws LiquibaseException {
        // The root is checked first. This only reports which target already exists and changes
        // nothing, so the order does not affect what is on disk.
        failIfTargetExists(pathHandlerFactory, result.rootFile);
        for (final DecorateSqlBatchDriver.PerScriptDecoration psd : result.perScripts) {
            failIfTargetExists(pathHandlerFactory, psd.outputPath);
        }
    }

    private static void failIfTargetExists(final PathHandlerFactory pathHandlerFactory, final String path) throws LiquibaseException {
        final Resource resource;
        try {
            resource = pathHandlerFactory.getResource(path);
        } catch (final IOException e) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(e),
                    "LB-CMD-0043", path, BatchIoFailures.describe(e, path));
        }
        // A null resource counts as not existing, so writing goes ahead.
        if (resource != null && resource.exists()) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(),
                    "LB-CMD-0032", path);
        }
    }

    private static void writeChangeLogChildren(final PathHandlerFactory pathHandlerFactory, final String path,
                                               final List<? extends ChangeLogChild> children,
                                               final Set<String> truncated) throws IOException {
        // The serializer is chosen by the output path's extension.
        final ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance()
                .getSerializer(DecorateSqlCommandStep.extensionOf(path));
        final Resource resource = pathHandlerFactory.getResource(path);
        // `setCreateIfNeeded(true)` lets new outputs be created. The restore path opens without
        // it, because a restored file already exists.
        try (final OutputStream out = resource.openOutputStream(new OpenOptions().setCreateIfNeeded(true))) {
            // Opening for write may already have discarded the old content, so record it before serializing.
            truncated.add(path);
            serializer.write(children, out);
        }
    }

    /**
     * {@code written} plus the in-flight file, which may exist half-written if the failure struck during its write.
     */
    private static List<String> touched(final List<String> written, final String inFlight) {
        // The in-flight path is appended only when the failure came before it joined `written`.
        // Checking `contains` keeps a path from being listed twice, which would make the rollback
        // run on it twice.
        if (inFlight == null || written.contains(inFlight)) {
            return written;
        }
        final List<String> all = new ArrayList<>(written);
        all.add(inFlight);
        return all;
    }

    /**
     * Snapshots an existing output before it is overwritten, so a later failure can restore it. A read failure is
     * tolerated: the file is still marked pre-existing, but without a snapshot it cannot be restored.
     */
    private static void capturePriorContent(final PathHandlerFactory pathHandlerFactory, final String path,
                                            final Map<String, byte[]> replaced, final Set<String> preExisting) {
        try {
            final Resource resource = pathHandlerFactory.getResource(path);
            if (resource == null || !resource.exists()) {
                return;
            }
            preExisting.add(path);
            try (final InputStream in = resource.openInputStream()) {
                // The whole file is held in memory until the run ends. Each overwritten output
                // costs its full size in heap.
                replaced.put(path, in.readAllBytes());
            }
        } catch (final IOException e) {
            Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                    "decorateSql batch: could not read existing " + path
                            + " before overwriting it, so it cannot be restored on rollback: " + e.getMessage());
        }
    }

    /**
     * Result of a rollback:
     * <ul>
     *   <li><b>remaining</b>- files this run created that could not be removed</li>
     *   <li><b>unrestored</b>- files this run overwrote whose previous contents could not be restored</li>
     * </ul>
     */
    static final class RollbackOutcome {
        /** Created by this run and left on disk. */
        final List<String> remaining;
        /** Overwritten by this run; previous contents lost. */
        final List<String> unrestored;

        RollbackOutcome(final List<String> remaining, final List<String> unrestored) {
            this.remaining = remaining;
            this.unrestored = unrestored;
        }

        /** Clean when nothing was left behind and nothing was lost. */
        boolean isClean() {
            return remaining.isEmpty() && unrestored.isEmpty();
        }
    }

    /**
     * Undoes the given writes: files this run created are deleted, overwritten files are restored from their
     * snapshot, and pre-existing files that were never opened for writing are left alone.
     */
    static RollbackOutcome rollbackWrittenFiles(final PathHandlerFactory pathHandlerFactory, final List<String> writtenPaths,
                                                final Map<String, byte[]> replaced, final Set<String> preExisting,
                                                final Set<String> truncated) {
        final List<String> remaining = new ArrayList<>();
        // Both lists start empty, so a run with nothing to undo yields a clean outcome and the
        // error reported is LB-CMD-0043.
        final List<String> unrestored = new ArrayList<>();
        for (final String path : writtenPaths) {
            try {
                final Resource resource = pathHandlerFactory.getResource(path);
                if (resource != null && resource.exists()) {
                    // A pre-existing file with no snapshot is one whose read failed in
                    // capturePriorContent. It is never deleted, because deleting it would destroy
                    // a file this run did not create.
                    if (!replaced.containsKey(path) && preExisting.contains(path)) {
                        // Pre-existing but without a snapshot.
                        if (truncated.contains(path)) {
                            // It was opened for writing, so its previous contents are gone.
                            unrestored.add(path);
                            continue;
                        }
                        Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                                "decorateSql batch rollback: leaving pre-existing " + path + " alone.");
                        continue;
                    }
                    // The failure struck after the snapshot was taken but before the file was
                    // opened, so its bytes are still the originals. Writing the snapshot back
                    // would only add another chance of failure.
                    if (replaced.containsKey(path) && !truncated.contains(path)) {
                        // Snapshotted but never opened for writing, so the file is unchanged.
                        continue;
                    }
                    if (replaced.containsKey(path)) {
                        if (!restorePriorContent(resource, path, replaced.get(path))) {
                            unrestored.add(path);
                        }
                        continue;
                    }
                    if (!deleteCreated(resource)) {
                        remaining.add(path);
                    }
                }
            } catch (final Exception cleanupError) {
                Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                        "decorateSql batch rollback: failed to delete " + path + ": " + cleanupError.getMessage());
                // A file never opened for writing is unchanged. An opened file is left behind if this run created it,
                // otherwise its previous contents are lost.
                if (!truncated.contains(path)) {
                    continue;
                }
                // Only a file with no snapshot that did not exist before the run counts as
                // created. Anything else that was opened has lost its original bytes, even if a
                // snapshot existed.
                if (!replaced.containsKey(path) && !preExisting.contains(path)) {
                    remaining.add(path);
                    continue;
                }
                unrestored.add(path);
            }
        }
        return new RollbackOutcome(remaining, unrestored);
    }

    /**
     * Writes the snapshot back over the overwritten output. If that fails, the file still counts as restored only
     * when its current bytes match the snapshot.
     *
     * @return whether the prior content is in place
     */
    private static boolean restorePriorContent(final Resource resource, final String path, final byte[] prior) {
        try (final OutputStream out = resource.openOutputStream(new OpenOptions())) {
            out.write(prior);
            return true;
        } catch (final Exception restoreFailed) {
            Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                    "decorateSql batch rollback: could not restore " + path + ": " + restoreFailed.getMessage());
            // A write that fails during close may already have put every byte in place. Reading
            // the file back keeps such a file from being reported as lost.
            return holdsExactly(resource, path, prior);
        }
    }

    /**
     * Whether the resource's current bytes equal {@code expected}. A read failure counts as not matching.
     */
    private static boolean holdsExactly(final Resource resource, final String path, final byte[] expected) {
        try (final InputStream in = resource.openInputStream()) {
            return Arrays.equals(in.readAllBytes(), expected);
        } catch (final Exception unreadable) {
            Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                    "decorateSql batch rollback: could not read back " + path + " to check whether it is intact: "
                    + unreadable.getMessage());
            return false;
        }
    }

    /**
     * Deletes a file this run created. Only {@code file:} resources can be deleted; any other resource is reported
     * as left behind.
     *
     * @return {@code true} if the file was deleted or is already absent, {@code false} for a non-file resource
     * @throws IOException when the file cannot be resolved or deleted
     */
    private static boolean deleteCreated(final Resource resource) throws IOException {
        final URI uri = resource.getUri();
        // Rollback can only delete through `java.nio.file`, and `Paths.get(uri)` accepts only file
        // URIs. Any other scheme, such as a remote resource, is reported as left behind rather
        // than throwing here.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            Scope.getCurrentScope().getLog(DecorateSqlBatchWriter.class).fine(
                    "decorateSql batch rollback: cannot delete non-file resource " + uri
                            + " through Resource SPI; reporting it as left behind.");
            return false;
        }
        Files.deleteIfExists(createdFileAt(Paths.get(uri)));
        return true;
    }

    /** Resolves a symlink to the file it points to; any other path is returned as is. */
    private static Path createdFileAt(final Path recorded) throws IOException {
        // Deleting a symlink would remove only the link. Resolving it first deletes the file that
        // was written through it, which keeps this consistent with `collisionKey` using real
        // paths.
        return Files.isSymbolicLink(recorded) ? recorded.toRealPath() : recorded;
    }
}
