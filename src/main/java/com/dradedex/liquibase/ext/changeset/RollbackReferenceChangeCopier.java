/*
 * Gives a changeset's rollback its own copy of a referenced SQL change, so the two changesets do
 * not share one Change instance. copy builds the new instance through its public no-argument
 * constructor. It then fills the copy from the change metadata parameters, the SQL settings,
 * RawSQLChange's rerunnable flag and the attributes. Each copy is recorded in ORIGINALS, so that
 * refreshFromOriginal can later pull the strip-comments and end-delimiter settings back from its
 * source. Any change that is not an AbstractSQLChange, or that cannot be copied, is returned as
 * is, and a warning says that it is shared.
 */
package com.dradedex.liquibase.ext.changeset;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.change.ChangeMetaData;
import liquibase.change.ChangeParameterMetaData;
import liquibase.change.core.RawSQLChange;

/**
 * Creates private copies of SQL changes used by the rollback of a changeset that references another changeset, so
 * that the two changesets do not share a {@link Change} instance. This is only possible when the referenced change
 * type can be copied by using its public no-argument constructor and its change metadata parameters.
 */
final class RollbackReferenceChangeCopier {
    /**
     * Maps each copy to the change it was made from. The key is held weakly and the value is a
     * WeakReference, so this map keeps neither object alive. It is synchronized because copies may
     * be made and refreshed from different threads.
     */
    private static final Map<AbstractSQLChange, WeakReference<AbstractSQLChange>> ORIGINALS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * These parameter names are skipped by the generic parameter copy. copySqlSettings sets the
     * first three directly, so that their "was set" and "used default" flags are kept.
     */
    private static final Set<String> SETTINGS_COPIED_SEPARATELY =
            Set.of("splitStatements", "stripComments", "endDelimiter", "displaySql");

    private RollbackReferenceChangeCopier() {
    }

    /**
     * Returns the given change itself in three cases: it is not an SQL change, its class has no
     * public no-argument constructor, or copying throws. Only the last two cases log a warning.
     */
    static Change copy(Change change) {
        if (!(change instanceof AbstractSQLChange original)) {
            return change;
        }
        if (!hasPublicNoArgumentConstructor(original.getClass())) {
            warnSharing(original, "it has no public no-argument constructor");
            return change;
        }
        try {
            return copyOf(original);
        } catch (ReflectiveOperationException | RuntimeException e) {
            warnSharing(original, e.toString());
            Scope.getCurrentScope().getLog(RollbackReferenceChangeCopier.class)
                    .fine("Copy failure", e);
            return change;
        }
    }

    /**
     * Does nothing for a change that copy did not produce, or whose original has been
     * garbage-collected. splitStatements is not re-read here.
     */
    static void refreshFromOriginal(Change change) {
        if (!(change instanceof AbstractSQLChange copy)) {
            return;
        }
        WeakReference<AbstractSQLChange> reference = ORIGINALS.get(copy);
        AbstractSQLChange original = reference == null ? null : reference.get();
        if (original == null) {
            return;
        }
        copy.setStripComments(original.isStripComments(), original.isStripCommentsUsedDefaultValue());
        copy.setEndDelimiter(original.getEndDelimiter());
    }

    private static boolean hasPublicNoArgumentConstructor(Class<?> type) {
        return Arrays.stream(type.getConstructors()).anyMatch(constructor -> constructor.getParameterCount() == 0);
    }

    private static void warnSharing(AbstractSQLChange original, String reason) {
        Scope.getCurrentScope().getLog(RollbackReferenceChangeCopier.class).warning(
                "Cannot copy " + original.getClass().getName() + " for the rollback of a changeset that references " +
                        original.getChangeSet() + " (" + reason + "). Both changesets share the change, so settings a " +
                        "native executor (runWith) applies to one of them also apply to the other.");
    }

    private static AbstractSQLChange copyOf(AbstractSQLChange original) throws ReflectiveOperationException {
        // Fails with NoSuchMethodException when the constructor is not public, which copy catches.
        AbstractSQLChange copy = original.getClass().getConstructor().newInstance();
        copy.setChangeSet(original.getChangeSet());
        copyChangeParameters(original, copy);
        copySqlSettings(original, copy);
        copyNonParameterState(original, copy);
        copyAttributes(original, copy);
        // Registered only after every step has succeeded, so a copy that fails partway is never
        // refreshed.
        ORIGINALS.put(copy, new WeakReference<>(original));
        return copy;
    }

    private static void copyChangeParameters(AbstractSQLChange original, AbstractSQLChange copy) {
        ChangeFactory changeFactory = Scope.getCurrentScope().getSingleton(ChangeFactory.class);
        ChangeMetaData copyMetaData = changeFactory.getChangeMetaData(copy);
        changeFactory.getParameters(original).forEach((name, value) -> {
            if (!SETTINGS_COPIED_SEPARATELY.contains(name)) {
                // A parameter name unknown to the copy's metadata gives null here, and the call
                // below then throws NullPointerException. copy catches it as a RuntimeException
                // and falls back to sharing the change.
                ChangeParameterMetaData parameter = copyMetaData.getParameters().get(name);
                parameter.setValue(copy, value);
            }
        });
    }

    private static void copySqlSettings(AbstractSQLChange original, AbstractSQLChange copy) {
        // splitStatements is copied only when it was set explicitly; otherwise the copy keeps its
        // constructor default.
        if (original.isSplitStatementsSet()) {
            copy.setSplitStatements(original.isSplitStatements());
        }
        copy.setStripComments(original.isStripComments(), original.isStripCommentsUsedDefaultValue());
        copy.setEndDelimiter(original.getEndDelimiter());
    }

    private static void copyNonParameterState(AbstractSQLChange original, AbstractSQLChange copy) {
        if (original instanceof RawSQLChange rawOriginal && copy instanceof RawSQLChange rawCopy) {
            // 4.33 changes hold no source line number or display SQL: rerunnable is the only such state.
            rawCopy.setRerunnable(rawOriginal.isRerunnable());
        }
    }

    private static void copyAttributes(AbstractSQLChange original, AbstractSQLChange copy) {
        for (String attribute : original.getAttributes()) {
            Object value = original.get(attribute, Object.class);
            // Null attribute values are skipped, so they never overwrite anything the copy already
            // holds.
            if (value != null) {
                copy.set(attribute, value);
            }
        }
    }
}
