package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.tools.AbstractNativeToolExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.CheckSum;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.DelegatedValidations;
import liquibase.changelog.visitor.ValidatingVisitor;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;

/**
 * ValidatingVisitor that heals known checksum drift in the database and runs extra validations.
 */
public class ProValidatingVisitor extends ValidatingVisitor {

  /**
   * Known-invalid empty-hash checksum that can be stored in DATABASECHANGELOG rows.
   */
  private static final String EMPTY_HASH_CHECKSUM = "9:d41d8cd98f00b204e9800998ecf8427e";

  /**
   * Optional; null means no extra validations and every invalid checksum not healed here is
   * reported.
   */
  private final ValidatingVisitor delegate;

  public ProValidatingVisitor(List<RanChangeSet> ranChangeSetList) {
    this(ranChangeSetList, null);
  }

  public ProValidatingVisitor(List<RanChangeSet> ranChangeSetList, ValidatingVisitor delegate) {
    super(ranChangeSetList);
    this.delegate = delegate;
  }

  ValidatingVisitor getDelegate() {
    return this.delegate;
  }

  @Override
  public void additionalValidations(
      ChangeSet changeSet, Database database, boolean shouldValidate, boolean ran) {

    // In strict mode the rollback changes are validated too.
    if (Boolean.TRUE.equals(ExtendedLiquibaseCommandLineConfiguration.PRO_STRICT.getCurrentValue())) {
      List<Change> rollbackChanges = changeSet.getRollback().getChanges();
      if (rollbackChanges != null) {
        for (Change rollbackChange : rollbackChanges) {
          validateChange(changeSet, database, rollbackChange, shouldValidate);
        }
      }
    }

    // Run the delegate's validations and collect its results
    if (delegate != null) {
      DelegatedValidations.additionalValidations(delegate, changeSet, database, shouldValidate, ran);
      // Delegate results are copied after each changeset, so the delegate accumulates and entries
      // it already returned are added again.
      getWarnings().addAll(delegate.getWarnings());
      getValidationErrors().addAll(delegate.getValidationErrors());
    }
  }

  /**
   * Decides whether an invalid checksum is reported for the given changeset.
   *
   * <p>A stored empty-hash checksum or a V8 checksum that matches under the older default
   * attributes is rebaselined and not reported. Otherwise defer to the delegate, if any.
   * liquibase-core 4.33 asks no such hook: {@link #visit} asks it for the checksum the base visit
   * found invalid.
   */
  public boolean shouldReportInvalidChecksum(ChangeSet changeSet, RanChangeSet ranChangeSet, Database database) {
    // Checked first because a healed empty-hash row needs no V8 variant probing.
    if (validateNullDatabaseV9EmptyChecksum(changeSet, ranChangeSet, database)) {
      return false;
    }
    CheckSum stored = ranChangeSet != null ? ranChangeSet.getLastCheckSum() : null;
    if (validateStripCommentsDefaultV8ChecksumVariant(changeSet, stored, database)) {
      return false;
    }
    // With no delegate, any checksum not healed above is reported.
    // A 4.33 visitor of the host's own reports every invalid checksum.
    return !(delegate instanceof ProValidatingVisitor proDelegate)
        || proDelegate.shouldReportInvalidChecksum(changeSet, ranChangeSet, database);
  }

  /**
   * After the base visitor has processed the changeset, checks runOnChange / alwaysRun changesets
   * for default-attribute checksum drift.
   */
  @Override
  public void visit(
      ChangeSet changeSet,
      DatabaseChangeLog databaseChangeLog,
      Database database,
      Set<ChangeSetFilterResult> filterResults)
      throws LiquibaseException {
    // Healing runs after base validation, so it does not change what the base visit itself reports
    // for this changeset.
    final int invalidBefore = getInvalidMD5Sums().size();
    super.visit(changeSet, databaseChangeLog, database, filterResults);
    // The base visit lists an invalid checksum without asking: a healed one is taken back.
    if (getInvalidMD5Sums().size() > invalidBefore && !shouldReportInvalidChecksum(changeSet,
        getRanIndex().values().stream().filter(ran -> ran.isSameAs(changeSet)).findFirst().orElse(null), database)) {
      getInvalidMD5Sums().remove(getInvalidMD5Sums().size() - 1);
    }
    healRunOnChangeIfDrifted(changeSet, database);
  }

  /**
   * Reconciles a runOnChange / alwaysRun changeset against its stored checksum. When the stored
   * checksum no longer validates, the default-attribute variant check is tried, which rebaselines
   * the row on a match. Does nothing for other changesets.
   */
  void healRunOnChangeIfDrifted(ChangeSet changeSet, Database database) {
    if (!changeSet.shouldRunOnChange() && !changeSet.shouldAlwaysRun()) {
      return;
    }
    CheckSum stored = changeSet.getStoredCheckSum();
    // Nothing to heal when there is no stored checksum or it still validates.
    if (stored == null || changeSet.isCheckSumValid(stored)) {
      return;
    }
    // The result is ignored; a match rebaselines the stored row as a side effect.
    validateStripCommentsDefaultV8ChecksumVariant(changeSet, stored, database);
  }

  /**
   * Checks whether a stored V8 checksum matches the changeset when recomputed with older default
   * attributes ({@code stripComments=true} for SQL changes that use the default, and/or
   * {@code splitStatements=false} under a native-tool runWith). On a match the stored row is
   * rebaselined and {@code true} is returned. All attributes are restored afterwards.
   */
  private boolean
      validateStripCommentsDefaultV8ChecksumVariant(
              ChangeSet changeSet, CheckSum storedCheckSum, Database database) {
    // Only applies to a stored V8 checksum when the current checksum version is V8 or later.
    if (storedCheckSum == null
        || storedCheckSum.getVersion() != ChecksumVersion.V8.getVersion()
        || !ChecksumVersion.V8.lowerOrEqualThan(Scope.getCurrentScope().getChecksumVersion())) {
      return false;
    }
    List<AbstractSQLChange> sqlChanges = changeSet.getChanges().stream()
        .filter(AbstractSQLChange.class::isInstance)
        .map(AbstractSQLChange.class::cast)
        .collect(Collectors.toList());
    if (sqlChanges.isEmpty()) {
      return false;
    }
    boolean anyStripDefault = sqlChanges.stream().anyMatch(AbstractSQLChange::isStripCommentsUsedDefaultValue);
    // The splitStatements probe is only tried for native-tool runs.
    boolean runsWithNativeTool = isRunWithNativeTool(changeSet, database);
    // With neither condition, no probe could alter the checksum.
    if (!anyStripDefault && !runsWithNativeTool) {
      return false;
    }
    // Save the original attribute values so they can be restored after probing.
    final Boolean[] originalStripValues = new Boolean[sqlChanges.size()];
    final Boolean[] originalSplitValues = new Boolean[sqlChanges.size()];
    final Boolean[] originalIgnoreOriginalSplit = new Boolean[sqlChanges.size()];
    final boolean[] originalStripUsedDefault = new boolean[sqlChanges.size()];
    for (int i = 0; i < sqlChanges.size(); i++) {
      AbstractSQLChange c = sqlChanges.get(i);
      originalStripValues[i] = c.isStripComments();
      originalSplitValues[i] = c.isSplitStatements();
      originalIgnoreOriginalSplit[i] = c.isIgnoreOriginalSplitStatements();
      originalStripUsedDefault[i] = c.isStripCommentsUsedDefaultValue();
    }
    // Probe set: each entry is [probeStripValueOrNull, probeSplitValueOrNull]. A null entry means
    // "leave that attribute as-authored".
    final List<Boolean[]> probes = new ArrayList<>();
    // At most three probes in order: strip only, split only, then both; the first match stops the
    // loop.
    if (anyStripDefault) {
      probes.add(new Boolean[] {Boolean.TRUE, null});
    }
    if (runsWithNativeTool) {
      // Split-only probe: stripComments as-authored, splitStatements forced to false.
      probes.add(new Boolean[] {null, Boolean.FALSE});
      if (anyStripDefault) {
        // Both attributes at once.
        probes.add(new Boolean[] {Boolean.TRUE, Boolean.FALSE});
      }
    }
    boolean valid = false;
    try {
      for (Boolean[] probe : probes) {
        Boolean probeStrip = probe[0];
        Boolean probeSplit = probe[1];
        for (int i = 0; i < sqlChanges.size(); i++) {
          AbstractSQLChange c = sqlChanges.get(i);
          // The strip probe only applies to sub-changes whose stripComments used the default value.
          Boolean stripToApply = (probeStrip == null || !originalStripUsedDefault[i])
              ? originalStripValues[i]
              : probeStrip;
          // The second argument false records that stripComments was set explicitly during the
          // probe; the restore step puts back the original flag.
          c.setStripComments(stripToApply, false);
          if (probeSplit != null) {
            // Force ignoreOriginal=true so the probed splitStatements value takes effect.
            c.setSplitStatements(probeSplit);
            c.setIgnoreOriginalSplitStatements(Boolean.TRUE);
          } else {
            c.setSplitStatements(originalSplitValues[i]);
            c.setIgnoreOriginalSplitStatements(originalIgnoreOriginalSplit[i]);
          }
        }
        // The cached checksum must be cleared, or isCheckSumValid would reuse the value from
        // before the attributes changed.
        changeSet.clearCheckSum();
        if (changeSet.isCheckSumValid(storedCheckSum)) {
          valid = true;
          break;
        }
      }
    } finally {
      for (int i = 0; i < sqlChanges.size(); i++) {
        AbstractSQLChange c = sqlChanges.get(i);
        // Restore runs even when probing throws, so the changeset is never left with probe
        // attributes.
        c.setStripComments(originalStripValues[i], originalStripUsedDefault[i]);
        c.setSplitStatements(originalSplitValues[i]);
        c.setIgnoreOriginalSplitStatements(originalIgnoreOriginalSplit[i]);
      }
      // Clearing after restore makes the next checksum use the authored attributes again.
      changeSet.clearCheckSum();
    }
    if (valid) {
      // The row is rewritten only after attributes are restored, so the replacement checksum
      // reflects the changeset as authored.
      try {
        ChangeLogHistoryService historyService = Scope.getCurrentScope()
            .getSingleton(ChangeLogHistoryServiceFactory.class)
            .getChangeLogService(database);
        historyService.replaceChecksum(changeSet);
        Scope.getCurrentScope()
            .getLog(this.getClass())
            .fine(String.format(Locale.ROOT,
                "SECURE-729: healed V8 default-attribute drift on changeset '%s::%s' by recomputing "
                    + "under a pre-4.22.0 default (stripComments=true and/or splitStatements=false "
                    + "under a native-tool runWith) and migrating the DATABASECHANGELOG row to a V9 hash.",
                changeSet.getId(), changeSet.getAuthor()));
      } catch (LiquibaseException e) {
        throw new UnexpectedLiquibaseException(e);
      }
    }
    return valid;
  }

  /** True when the changeset's runWith resolves to a native-tool executor (an AbstractNativeToolExecutor). */
  private boolean isRunWithNativeTool(ChangeSet changeSet, Database database) {
    String runWith = changeSet.getRunWith();
    if (runWith == null || runWith.isEmpty()) {
      return false;
    }
    try {
      // Any lookup failure disables only the split probe; the strip probe can still run.
      Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor(runWith, database);
      return executor instanceof AbstractNativeToolExecutor;
    } catch (Exception e) {
      // If executor lookup fails, skip the native-tool probe.
      Scope.getCurrentScope()
          .getLog(this.getClass())
          .fine(String.format(Locale.ROOT,
              "SECURE-729: skipping native-tool heal for runWith='%s' \u2014 executor lookup threw %s",
              runWith, e));
      return false;
    }
  }

  private boolean validateNullDatabaseV9EmptyChecksum(
      ChangeSet changeSet, RanChangeSet ranChangeSet, Database database) {

    if (ranChangeSet != null && ranChangeSet.getLastCheckSum() != null) {
      // Only rows holding this exact stored value are candidates; all others go to the normal
      // checks.
      if (!EMPTY_HASH_CHECKSUM.equals(ranChangeSet.getLastCheckSum().toString())) {
        return false;
      }

      // Generate a fresh checksum and compare it against the poison value. If they match, the
      // changeset really has the empty hash; otherwise the stored row is rebaselined.
      changeSet.clearCheckSum();
      // Regenerated with the stored row's checksum version so the comparison is like for like.
      CheckSum fresh = changeSet.generateCheckSum(ChecksumVersion.enumFromChecksumVersion(
          ranChangeSet.getLastCheckSum().getVersion()));
      // If the changeset really hashes to this value, the stored row is left alone and the normal
      // checksum check decides.
      if (EMPTY_HASH_CHECKSUM.equals(fresh.toString())) {
        return false;
      }

      try {
        ChangeLogHistoryService historyService = Scope.getCurrentScope()
            .getSingleton(ChangeLogHistoryServiceFactory.class)
            .getChangeLogService(database);
        historyService.replaceChecksum(changeSet);
        // Keep the ran changeset's stored hash in step with the rebaselined row.
        ranChangeSet.setLastCheckSum(fresh);
        Scope.getCurrentScope()
            .getLog(this.getClass())
            .info(String.format(
                "The changeset '%s::%s' had a known-invalid empty-hash MD5SUM in DATABASECHANGELOG "
                    + "(written by Liquibase 4.25.1 through 5.2.0). The row has been rebaselined to the correct "
                    + "MD5SUM (%s); no changeset execution was required.",
                changeSet.getId(), changeSet.getAuthor(), fresh));
        return true;
      } catch (LiquibaseException e) {
        throw new UnexpectedLiquibaseException(e);
      }
    }
    return false;
  }
}
