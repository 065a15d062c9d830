/*
 * Turns a comma-separated list of object type names into the set of types a Liquibase snapshot
 * should collect, adding types that the chosen ones depend on. createSnapshotControl and
 * getAutoAddedTypes both go through determineTypesToSnapshot. That method parses the filter with
 * DiffCommandStep and appends Index and/or Column when constraints or indexes are chosen, and
 * getAutoAddedTypes reports just what was appended. getStandardTypes and getAvailableTypes build
 * display strings of type names. All methods are static, share no state and log through the
 * current Liquibase Scope.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.command.ProReferenceSnapshotCommandStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DatabaseObjectFactory;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

public class SnapshotControlUtil {

    /**
     * Builds a {@link SnapshotControl} from the comma-separated object filter,
     * including the auto-added Index/Column required for constraint and
     * index/column dependency resolution.
     */
    public static SnapshotControl createSnapshotControl(Database database, String filter) {
        // Returns null when the filter is null; SnapshotControl then receives a null type array,
        // which takes every standard type, and the log line names no filter.
        Class<? extends DatabaseObject>[] types = determineTypesToSnapshot(filter);

        // Simple names are used only for the info log; with a null filter the joined list is
        // empty.
        List<String> typeNames = types == null ? Collections.emptyList() : Arrays.stream(types)
                .map(Class::getSimpleName)
                .collect(Collectors.toList());
        Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).info(
                String.format("Running snapshot with filters: %s", StringUtil.join(typeNames, ","))
        );
        // The array may include Index or Column even when the caller never named them.
        return new SnapshotControl(database, types);
    }

    /**
     * Lists every standard type the DatabaseObjectFactory knows as sorted simple names joined by a
     * comma and a space, e.g. Column, Index, Table; an empty set yields an empty string.
     */
    public static String getStandardTypes() {
        Set<Class<? extends DatabaseObject>> standardTypes = DatabaseObjectFactory.getInstance().getStandardTypes();
        List<String> typesList = new ArrayList<>();
        standardTypes.forEach(type -> {
            // The class name is split on dots and only the last part is kept, so
            // liquibase.structure.core.Table becomes Table.
            String[] parts = type.getName().split("\\.");
            typesList.add(parts[parts.length - 1]);
        });

        StringBuilder builder = new StringBuilder();
        Collections.sort(typesList);
        typesList.forEach(name -> {
            // The separator goes before every name except the first, so no trailing comma is left.
            if (builder.length() == 0) {
                builder.append(name);
            } else {
                builder.append(", ").append(name);
            }
        });
        return builder.toString();
    }

    // Fixed list of the types that may be given as a snapshot filter.
    public static String getAvailableTypes() {
        return "Catalog, CheckConstraint, Column, DatabasePackage, DatabasePackageBody, ForeignKey, Function, Index, PrimaryKey, Schema, Sequence, StoredProcedure, Synonym, Table, Trigger, UniqueConstraint, View";
    }

    /**
     * Returns only the types that determineTypesToSnapshot appended to the user's filter, so
     * callers can tell them apart from chosen ones; a null filter gives an empty set. For example,
     * ForeignKey parses to one type and expands to ForeignKey, Index, Column, so the result is
     * Index and Column.
     */
    public static Set<Class<? extends DatabaseObject>> getAutoAddedTypes(String filter) {
        if (filter == null) {
            return Collections.emptySet();
        }

        Class<? extends DatabaseObject>[] userTypes = DiffCommandStep.parseSnapshotTypes(filter);
        // This second pass repeats the fine log lines about auto-added types.
        Class<? extends DatabaseObject>[] expandedTypes = determineTypesToSnapshot(filter);

        // Expansion only appends, so equal lengths mean nothing was added and the set difference
        // can be skipped.
        if (expandedTypes != null && userTypes.length != expandedTypes.length) {
            Set<Class<? extends DatabaseObject>> userSet = new HashSet<>(Arrays.asList(userTypes));
            Set<Class<? extends DatabaseObject>> added = new HashSet<>();
            for (Class<? extends DatabaseObject> type : expandedTypes) {
                if (!userSet.contains(type)) {
                    added.add(type);
                }
            }
            return added;
        }

        return Collections.emptySet();
    }

    // Auto add Index/Column to the snapshot when the user selects constraints
    // (PK/FK/UC) or Index, so the snapshot can resolve their dependencies.
    private static Class<? extends DatabaseObject>[] determineTypesToSnapshot(String filter) {
        if (filter == null) {
            return null;
        }

        Class<? extends DatabaseObject>[] types = DiffCommandStep.parseSnapshotTypes(filter);

        boolean foundConstraintClass = false;
        boolean foundIndexClass = false;
        boolean foundColumnClass = false;

        // isAssignableFrom is true when the listed type is the named class or one of its
        // supertypes, so a broader type in the filter also sets these flags.
        for (Class<? extends DatabaseObject> type : types) {
            if (type.isAssignableFrom(PrimaryKey.class) || type.isAssignableFrom(ForeignKey.class) || type.isAssignableFrom(UniqueConstraint.class)) {
                foundConstraintClass = true;
            }
            if (type.isAssignableFrom(Index.class)) {
                foundIndexClass = true;
            }
            if (type.isAssignableFrom(Column.class)) {
                foundColumnClass = true;
            }
        }

        // Constraints need both Index and Column, each appended only if absent; for PrimaryKey
        // alone the result is PrimaryKey, Index, Column.
        if (foundConstraintClass) {
            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));
            if (!foundIndexClass) {
                list.add(Index.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Auto-added Index for constraint dependency resolution");
            }
            if (!foundColumnClass) {
                list.add(Column.class);
                Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Auto-added Column for constraint dependency resolution");
            }
            // When both were already present nothing was appended, and the parsed array is
            // returned as it is.
            if (list.size() > types.length) {
                types = list.toArray(new Class[0]);
            }
        } else if (foundIndexClass && !foundColumnClass) {
            List<Class<? extends DatabaseObject>> list = new ArrayList<>(Arrays.asList(types));
            list.add(Column.class);
            Scope.getCurrentScope().getLog(ProReferenceSnapshotCommandStep.class).fine("Auto-added Column for index dependency resolution");
            types = list.toArray(new Class[0]);
        }

        return types;
    }
}
