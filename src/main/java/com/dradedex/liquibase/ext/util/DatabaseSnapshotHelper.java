package com.dradedex.liquibase.ext.util;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.snapshot.SnapshotControl;

/**
 * Snapshot settings shared by the commands.
 */
public final class DatabaseSnapshotHelper {

    private DatabaseSnapshotHelper() {
    }

    /**
     * A snapshot of every object type that leaves the named tables out.
     */
    public static SnapshotControl createSnapshotControlExcludingTables(Database database, List<String> tableNames) {
        // Each name is quoted, so regex characters in it match literally. For example, "a.b"
        // becomes "table:\Qa.b\E".
        String filter = tableNames.stream()
                .map(name -> "table:" + Pattern.quote(name))
                .collect(Collectors.joining(","));
        return new SnapshotControl(database, new StandardObjectChangeFilter(StandardObjectChangeFilter.FilterType.EXCLUDE, filter));
    }
}
