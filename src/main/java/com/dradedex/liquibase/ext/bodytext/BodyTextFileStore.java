package com.dradedex.liquibase.ext.bodytext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.logging.Logger;

/**
 * A JVM-wide temp file that stores SQL body text instead of holding it on the heap.
 *
 * <p>When SQL text is spilled here, only the byte offset and length (a {@link BodyTextHandle}) are
 * kept in memory; the actual text is read back from the file on demand.
 *
 * <p>A JVM shutdown hook closes the channel and deletes the file on normal exit. Files left behind
 * by processes that are no longer alive are removed when a later instance is created.
 */
public class BodyTextFileStore {

  private static volatile BodyTextFileStore instance;
  private static final Object INIT_LOCK = new Object();

  static final String STORE_DIR_CONFIG = "liquibase.bodyTextStoreDir";

  private static final String STORE_FILE_PREFIX = "liquibase-body-store-";
  private static final String STORE_FILE_SUFFIX = ".tmp";
  /**
   * Group 1 captures the PID embedded by the constructor; names without the "<digits>-" form are
   * skipped by the reaper.
   */
  private static final Pattern STORE_FILE_PATTERN = Pattern.compile(
      "^" + Pattern.quote(STORE_FILE_PREFIX) + "(\\d+)-.*" + Pattern.quote(STORE_FILE_SUFFIX) + "$");
  private static final String[] OUTPUT_FILE_CONFIGS = {
      "liquibase.outputFile",
      "liquibase.command.outputFile",
      "liquibase.command.changelogFile",
      "liquibase.command.snapshot.outputFile",
      "liquibase.command.diff.outputFile",
      "liquibase.command.generateChangelog.changelogFile",
  };

  private final Path tempFile;
  private final FileChannel channel;
  private final Object offsetLock = new Object();
  private long nextOffset = 0;

  private BodyTextFileStore() throws IOException {
    Logger log = Scope.getCurrentScope().getLog(getClass());
    // Directory choice and stale-file cleanup run before the file is created, so this JVM's own
    // file is never a reap candidate at that point.
    Path storeDir = resolveStoreDir(log);
    cleanupStaleStoreFiles(storeDir, log);
    long pid = ProcessHandle.current().pid();
    // The PID goes into the name so a later process can tell whether the owner is still alive,
    // e.g. "liquibase-body-store-4312-<random>.tmp".
    this.tempFile = Files.createTempFile(storeDir, STORE_FILE_PREFIX + pid + "-", STORE_FILE_SUFFIX);
    this.channel = FileChannel.open(tempFile, StandardOpenOption.READ, StandardOpenOption.WRITE);

    log.fine("Body text store file opened: " + tempFile);

    // The hook holds a reference to this instance, so the store lives until JVM exit.
    Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "BodyTextFileStore-cleanup"));
  }

  /**
   * Reap orphaned store files left behind by previous runs that exited without running their
   * shutdown hooks. Temp-file names embed the owning JVM's PID in the form
   * {@code <PREFIX><pid>-<random><SUFFIX>}; any file whose PID is no longer alive is deleted.
   * Files belonging to live processes (including this JVM) are left untouched.
   */
  private static void cleanupStaleStoreFiles(Path storeDir, Logger log) {
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(storeDir, STORE_FILE_PREFIX + "*" + STORE_FILE_SUFFIX)) {
      for (Path candidate : stream) {
        Matcher m = STORE_FILE_PATTERN.matcher(candidate.getFileName().toString());
        if (!m.matches()) continue;
        long pid;
        try {
          // Digits too long for a long fail here and the file is left alone.
          pid = Long.parseLong(m.group(1));
        } catch (NumberFormatException ignored) {
          continue;
        }
        // A live PID may belong to an unrelated process that reused the number; such files are
        // kept rather than risk deleting a live store.
        if (ProcessHandle.of(pid).isPresent()) continue;
        try {
          Files.deleteIfExists(candidate);
          log.fine("Reaped stale body text store file from dead PID " + pid + ": " + candidate);
        } catch (IOException e) {
          log.fine("Could not delete stale body text store file " + candidate + ": " + e);
        }
      }
    } catch (IOException e) {
      log.fine("Stale body text store file cleanup skipped: " + e);
    }
  }

  /**
   * Picks the directory to host the store file, in order of preference:
   * <ol>
   *   <li>Explicit {@value #STORE_DIR_CONFIG} setting.</li>
   *   <li>The parent directory of the configured output file (generateChangelog target, snapshot
   *       target, etc.).</li>
   *   <li>Current working directory.</li>
   *   <li>java.io.tmpdir (with a warning when it looks like tmpfs) — last resort.</li>
   * </ol>
   *
   * <p>The first three are picked only if they exist and are writable at probe time.
   */
  private static Path resolveStoreDir(Logger log) {
    Path p;
    if ((p = tryExplicitOverride(log)) != null) return p;
    if ((p = tryOutputFileDir(log)) != null) return p;
    if ((p = tryCurrentWorkingDir(log)) != null) return p;
    return fallbackTmpDir(log);
  }

  private static Path tryExplicitOverride(Logger log) {
    String explicit = readConfig(STORE_DIR_CONFIG);
    if (explicit == null || explicit.isBlank()) return null;
    Path p = Paths.get(explicit).toAbsolutePath();
    if (Files.isDirectory(p) && Files.isWritable(p)) {
      log.info("Body text store dir = " + p + " (from " + STORE_DIR_CONFIG + ")");
      return p;
    }
    log.warning("Body text store dir override " + p + " is not a writable directory; falling through");
    return null;
  }

  private static Path tryOutputFileDir(Logger log) {
    for (String key : OUTPUT_FILE_CONFIGS) {
      String val = readConfig(key);
      if (val == null || val.isBlank()) continue;
      // getParent is null for a bare root path, which is treated as unusable.
      Path dir = Paths.get(val).toAbsolutePath().getParent();
      if (dir != null && Files.isDirectory(dir) && Files.isWritable(dir)) {
        log.info("Body text store dir = " + dir + " (next to " + key + "=" + val + ")");
        return dir;
      }
    }
    return null;
  }

  private static Path tryCurrentWorkingDir(Logger log) {
    Path cwd = Paths.get("").toAbsolutePath();
    if (Files.isDirectory(cwd) && Files.isWritable(cwd)) {
      log.info("Body text store dir = " + cwd + " (current working directory)");
      return cwd;
    }
    return null;
  }

  private static Path fallbackTmpDir(Logger log) {
    // The "/tmp" default only applies when the property is unset.
    Path tmp = Paths.get(System.getProperty("java.io.tmpdir", "/tmp"));
    if (isTmpfs(tmp)) {
      log.warning("Body text store falling back to " + tmp
          + " which appears to be tmpfs (RAM-backed). Storing bodies there will not reduce memory pressure."
          + " Set " + STORE_DIR_CONFIG + " to a non-tmpfs directory.");
    } else {
      log.info("Body text store dir = " + tmp + " (java.io.tmpdir fallback)");
    }
    return tmp;
  }

  /** Reads a config value via liquibase.configuration when available; falls back to system property. */
  private static String readConfig(String key) {
    try {
      LiquibaseConfiguration cfg =
          Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
      // Any failure here, including a missing singleton, drops through to the system property.
      ConfiguredValue<String> v = cfg.getCurrentConfiguredValue(null, null, key);
      if (v != null && v.getValue() != null) return String.valueOf(v.getValue());
    } catch (Exception ignored) {
      // configuration not available — fall back to system property
    }
    return System.getProperty(key);
  }

  /** Path to findmnt (util-linux), resolved once at class init. */
  private static final String FINDMNT_EXE = findFindmnt();

  private static String findFindmnt() {
    for (String candidate : new String[]{"/usr/bin/findmnt", "/bin/findmnt"}) {
      if (Files.isExecutable(Paths.get(candidate))) return candidate;
    }
    return null;
  }

  /**
   * Best-effort check that a path lives on a tmpfs mount. Linux only — uses findmnt; returns false
   * on other platforms or on any execution failure.
   */
  private static boolean isTmpfs(Path p) {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (!os.contains("linux") || FINDMNT_EXE == null) return false;
    try {
      // "-no FSTYPE" prints only the filesystem type with no header, so the whole output can be
      // compared to "tmpfs".
      Process proc = new ProcessBuilder(FINDMNT_EXE, "-no", "FSTYPE", "--target", p.toAbsolutePath().toString())
          .redirectErrorStream(true)
          .start();
      String out = new String(proc.getInputStream().readAllBytes()).trim();
      // Output is read fully before waiting so the child cannot block on a full pipe.
      proc.waitFor();
      return "tmpfs".equals(out);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns the JVM-wide instance, creating it on first call. The temp file is created lazily so
   * that runs where no body exceeds the spill threshold never create a file.
   */
  public static BodyTextFileStore getInstance() {
    // Reading the volatile field once avoids a second volatile read on the fast path.
    BodyTextFileStore inst = instance;
    if (inst != null) {
      return inst;
    }
    synchronized (INIT_LOCK) {
      // Checked again under the lock so two racing first callers create only one file.
      if (instance == null) {
        try {
          instance = new BodyTextFileStore();
        } catch (IOException e) {
          // Surfaced unchecked; ProLazyBodyTextStore catches RuntimeException and falls back to
          // inline storage for that call.
          throw new UncheckedIOException("Failed to create body text store file", e);
        }
      }
      return instance;
    }
  }

  /**
   * Write a body to the file at a freshly reserved offset and return a handle pointing at it.
   */
  public BodyTextHandle spill(String body) throws IOException {
    // Length is counted in UTF-8 bytes, not chars; a 4096-char body with multibyte text takes more
    // than 4096 bytes.
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    long offset;
    // Reserve a slot under a short synchronized block so concurrent spills from
    // different threads don't stomp each other.
    synchronized (offsetLock) {
      offset = nextOffset;
      // Offsets only grow; space is never reused, so the file grows by every spilled body for the
      // life of the JVM.
      nextOffset += bytes.length;
    }
    // Write at the reserved offset using positional write. FileChannel.write(src, position)
    // is independent of channel.position, so concurrent writers at disjoint offsets never race.
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    long writePos = offset;
    while (buf.hasRemaining()) {
      int written = channel.write(buf, writePos);
      // Zero progress is treated as failure to avoid spinning forever.
      if (written <= 0) {
        throw new IOException("Body text store write made no progress at offset " + writePos);
      }
      writePos += written;
    }
    return new BodyTextHandle(offset, bytes.length);
  }

  /**
   * Read a body back from the file using positional read.
   */
  public String resolve(BodyTextHandle handle) throws IOException {
    // byteLength is an int, so one body is limited to Integer.MAX_VALUE bytes.
    ByteBuffer buf = ByteBuffer.allocate(handle.byteLength);
    long pos = handle.offset;
    int totalRead = 0;
    while (totalRead < handle.byteLength) {
      // Positional reads leave channel.position untouched, so reads can run concurrently with
      // spills.
      int read = channel.read(buf, pos + totalRead);
      if (read < 0) {
        throw new IOException("Unexpected EOF reading body at offset " + handle.offset
            + " (length " + handle.byteLength + ", got " + totalRead + ")");
      }
      totalRead += read;
    }
    return new String(buf.array(), 0, handle.byteLength, StandardCharsets.UTF_8);
  }

  /**
   * Close the channel, then delete the temp file. Registered as a JVM shutdown hook.
   */
  private void shutdown() {
    try {
      // Closing first ensures the delete succeeds on platforms that refuse to delete open files.
      channel.close();
    } catch (IOException ignored) {
      // Best-effort: the OS will reclaim the handle on JVM exit anyway.
    }
    try {
      Files.deleteIfExists(tempFile);
    } catch (IOException ignored) {
      // Best-effort: a leftover file is reaped by a later run.
    }
  }
}
