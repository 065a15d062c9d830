package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;
import com.dradedex.liquibase.ext.rawsql.DdlDmlClassifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.Enrichable;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.Resource;

/**
 * Decorates each SQL script of a batch into a changelog and builds the root changelog's
 * includes for the decorated outputs.
 */
final class DecorateSqlBatchDriver {

  private DecorateSqlBatchDriver() {
  }

  /** Decoration result for one source script. */
  static final class PerScriptDecoration {
    final Resource source;
    final String sourceOriginalPath;
    final String sourceDisplayPath;
    final String outputPath;
    final DecorateSqlCommandStep.SynthesisResult result;

    PerScriptDecoration(Resource source, String sourceOriginalPath, String sourceDisplayPath,
                        String outputPath,
                        DecorateSqlCommandStep.SynthesisResult result) {
      this.source = source;
      this.sourceOriginalPath = sourceOriginalPath;
      this.sourceDisplayPath = sourceDisplayPath;
      this.outputPath = outputPath;
      this.result = result;
    }

    /**
     * The source's name together with its location, for diagnostics.
     */
    String sourceTerminalName() {
      return BatchSourceResolver.nameWithLocation(sourceDisplayPath, sourceOriginalPath);
    }

    DatabaseChangeLog getChangeLog() {
      return result.changeLog();
    }
  }

  static final class BatchResult {
    final String rootFile;
    final List<ChangeLogInclude> rootIncludes;
    final List<PerScriptDecoration> perScripts;

    BatchResult(String rootFile, List<ChangeLogInclude> rootIncludes,
                List<PerScriptDecoration> perScripts) {
      this.rootFile = rootFile;
      this.rootIncludes = rootIncludes;
      this.perScripts = perScripts;
    }
  }

  /**
   * Runs the dialect checks on each source's already-fetched resource. Read failures are
   * wrapped per source.
   */
  static void checkDialects(List<BatchSourceResolver.ResolvedSource> sources,
                            DecorateSqlCommandStep.DialectCheck check)
      throws LiquibaseException {
    for (BatchSourceResolver.ResolvedSource source : sources) {
      try {
        DecorateSqlCommandStep.checkDialectSignals(
            "batch script", source.terminalName(), source.resource, check);
      } catch (IOException e) {
        throw wrapPerSourceFailure(source, e);
      }
    }
  }

  /**
   * Synthesizes a changelog for every source, named like the source but with the root file's
   * extension, and builds one root include per output.
   */
  static BatchResult decorateBatch(List<BatchSourceResolver.ResolvedSource> sources,
                                   String rootFile, DdlDmlClassifier classifier,
                                   String dbType, String executor,
                                   String author, boolean allowInBlockTxnControl,
                                   boolean allowTxnControlLoss)
      throws LiquibaseException {
    String rootExtension = rawExtensionOf(rootFile);
    List<PerScriptDecoration> results = new ArrayList<>();
    List<ChangeLogInclude> rootIncludes = new ArrayList<>();

    // Outputs, per-script results and root includes are added in source order, so the three lists
    // stay index-aligned.
    for (BatchSourceResolver.ResolvedSource source : sources) {
      // swap only the extension, keeping the rest of the source path
      String outputPath = swapExtension(source.originalPath, rootExtension);
      DecorateSqlCommandStep.SynthesisResult result =
          synthesizeOrFail(source, outputPath, classifier, dbType, executor,
              author, allowInBlockTxnControl, allowTxnControlLoss);
      results.add(new PerScriptDecoration(source.resource, source.originalPath,
          source.displayPath, outputPath, result));
      rootIncludes.add(buildInclude(outputPath, rootFile));
    }

    return new BatchResult(rootFile, rootIncludes, results);
  }

  /**
   * Builds the root include for an output path: relative to the root's directory if possible,
   * else relative to the search path, else the path as given. A fully qualified path that can be
   * expressed neither way fails.
   */
  private static ChangeLogInclude buildInclude(String outputPath, String rootFile)
      throws LiquibaseException {
    // Both paths are converted to local form before any relativizing, so the checks below compare
    // like with like.
    outputPath = BatchSourceResolver.toLocalPath(outputPath);
    rootFile = BatchSourceResolver.toLocalPath(rootFile);
    ChangeLogInclude include = new ChangeLogInclude();
    String rootRelative = relativizeToRoot(outputPath, rootFile);
    if (rootRelative != null) {
      include.setFile(rootRelative);
      include.setRelativeToChangelogFile(true);
    } else {
      String searchPathRelative = relativizeToSearchPath(outputPath);
      if (searchPathRelative != null) {
        include.setFile(searchPathRelative);
        include.setRelativeToChangelogFile(false);
      } else if (isFullyQualified(outputPath)) {
        throw LiquibaseErrors.enrich(new DecorateSqlBatchException(),
            "LB-CMD-0048", outputPath);
      } else {
        include.setFile(outputPath);
        include.setRelativeToChangelogFile(false);
      }
    }
    return include;
  }

  private static boolean isFullyQualified(String path) {
    if (isRemote(path)) {
      return true;
    }
    try {
      return Paths.get(path).isAbsolute();
    } catch (IllegalArgumentException unparseable) {
      return false;
    }
  }

  private static String relativizeToSearchPath(String outputPath) {
    return BatchSourceResolver.searchPathRelative(outputPath);
  }

  private static boolean isRemote(String path) {
    return BatchSourceResolver.isRemote(path);
  }

  /**
   * Expresses {@code outputPath} relative to the directory of {@code rootFile}, with forward
   * slashes. Local paths relativize against a local root, remote paths against a remote root.
   * Null when no such relative path can be built.
   */
  private static String relativizeToRoot(String outputPath, String rootFile) {
    if (!isRemote(outputPath) && !isRemote(rootFile)) {
      try {
        Path output = Paths.get(outputPath).toAbsolutePath().normalize();
        // A root with no parent directory cannot anchor a relative path, so null is returned.
        Path rootDir = Paths.get(rootFile).toAbsolutePath().normalize().getParent();
        if (rootDir == null) {
          return null;
        }
        // Separators are turned into forward slashes so the include reads the same on every
        // platform.
        return rootDir.relativize(output).toString().replace(File.separatorChar, '/');
      } catch (IllegalArgumentException unparseable) {
        return null;
      }
    }
    if (isRemote(outputPath) && isRemote(rootFile)) {
      return relativizeRemoteToRoot(outputPath, rootFile);
    }
    // A local output with a remote root, or the reverse, cannot be relativized.
    return null;
  }

  /**
   * Relativizes a remote output path against a remote root on the same backend; null otherwise.
   */
  private static String relativizeRemoteToRoot(String outputPath, String rootFile) {
    URI output = parseUri(outputPath);
    URI root = parseUri(rootFile);
    // Only URIs on the same scheme and authority can share a directory, so anything else falls
    // back to the search path.
    if (output == null || root == null || !sameBackend(output, root)) {
      return null;
    }
    try {
      Path rootDir = Paths.get(root.getPath()).getParent();
      if (rootDir == null) {
        return null;
      }
      return rootDir.relativize(Paths.get(output.getPath()))
          .toString()
          .replace(File.separatorChar, '/');
    } catch (IllegalArgumentException unparseable) {
      Scope.getCurrentScope().getLog(DecorateSqlBatchDriver.class)
          .fine("decorate-sql could not express '" + outputPath + "' relative to '"
              + rootFile + "'", unparseable);
      return null;
    }
  }

  /**
   * Same scheme and authority, and both URIs have a path.
   */
  private static boolean sameBackend(URI output, URI root) {
    return output.getScheme() != null
        && output.getScheme().equalsIgnoreCase(root.getScheme())
        && output.getAuthority() != null
        && output.getAuthority().equalsIgnoreCase(root.getAuthority())
        && output.getPath() != null
        && root.getPath() != null;
  }

  private static URI parseUri(String path) {
    return BatchSourceResolver.cloudUri(path);
  }

  /**
   * Synthesizes one source. Checked exceptions and enrichable runtime exceptions are wrapped per
   * source; other runtime exceptions propagate unchanged.
   */
  private static DecorateSqlCommandStep.SynthesisResult synthesizeOrFail(
      BatchSourceResolver.ResolvedSource source, String outputPath,
      DdlDmlClassifier classifier, String dbType, String executor,
      String author, boolean allowInBlockTxnControl, boolean allowTxnControlLoss)
      throws LiquibaseException {
    try {
      return DecorateSqlCommandStep.synthesizeFromResource(source.resource, source.terminalName(),
          source.displayPath, outputPath, classifier, dbType, executor,
          author, allowInBlockTxnControl, allowTxnControlLoss);
    } catch (RuntimeException enriched) {
      if (enriched instanceof Enrichable) {
        throw wrapPerSourceFailure(source, enriched);
      }
      throw enriched;
    } catch (Exception checked) {
      throw wrapPerSourceFailure(source, checked);
    }
  }

  /**
   * Returns the first {@link IOException} in the cause chain, or null if any exception in the
   * chain already carries an error code.
   */
  private static IOException unenrichedReadFailure(Throwable failure) {
    IOException readFailure = null;
    for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
      // An error code anywhere in the chain means the failure was already classified, so it is not
      // treated as a plain read failure.
      if (cause instanceof Enrichable && ((Enrichable) cause).getErrorCode() != null) {
        return null;
      }
      // Only the first IOException found is kept, the outermost one in the chain.
      if (readFailure == null && cause instanceof IOException) {
        readFailure = (IOException) cause;
      }
    }
    return readFailure;
  }

  /**
   * Wraps a per-source failure: a read failure as LB-CMD-0045, anything else as LB-CMD-0031,
   * keeping the original as the cause.
   */
  private static LiquibaseException wrapPerSourceFailure(
      BatchSourceResolver.ResolvedSource source, Exception failure) {
    IOException readFailure = unenrichedReadFailure(failure);
    // No unclassified read failure means LB-CMD-0031 with the original message; String.valueOf
    // turns a null message into "null".
    if (readFailure == null) {
      return LiquibaseErrors.enrich(new DecorateSqlBatchException(failure),
          "LB-CMD-0031", source.terminalName(),
          String.valueOf(failure.getMessage()));
    }
    return LiquibaseErrors.enrich(new DecorateSqlBatchException(failure),
        "LB-CMD-0045", source.terminalName(),
        BatchIoFailures.describe(readFailure, source.terminalName()));
  }

  /**
   * Replaces the extension of the last path segment, or appends the new extension when that
   * segment has none.
   */
  static String swapExtension(String path, String newExtension) {
    int dot = path.lastIndexOf('.');
    int lastSep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    // The dot must follow the last separator so "dir.v1/file" gains ".xml" instead of losing
    // "v1/file"; "a.sql" with "xml" gives "a.xml".
    if (dot >= 0 && dot >= lastSep) {
      return path.substring(0, dot + 1) + newExtension;
    }
    return path + "." + newExtension;
  }

  /**
   * The text after the last dot, case-preserved; empty when there is no dot.
   */
  private static String rawExtensionOf(String path) {
    int dot = path.lastIndexOf('.');
    // This takes the last dot anywhere in the path, unlike swapExtension, which ignores dots
    // before the last separator.
    return dot < 0 ? "" : path.substring(dot + 1);
  }

}
