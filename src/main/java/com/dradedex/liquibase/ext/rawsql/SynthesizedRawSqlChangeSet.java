package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;

/**
 * A {@code ProChangeSet} for synthesized changesets, whose comment is shown in its string form.
 */
public class SynthesizedRawSqlChangeSet extends ProChangeSet {

    private static final String RUN_WITH = "runWith";

    public SynthesizedRawSqlChangeSet(String id, String author, String filePath, String runWith,
            boolean alwaysRun, boolean runOnChange, DatabaseChangeLog databaseChangeLog) {
        // Arguments are passed by position to ProChangeSet; runWith goes ahead of the fixed true
        // and LEGACY quoting, so any reordering must follow that constructor.
        super(id, author, alwaysRun, runOnChange, filePath, null, null, runWith, null, true,
                ObjectQuotingStrategy.LEGACY, databaseChangeLog);
    }

    /**
     * The host's changeset leaves runWith out of XML, YAML and JSON changelogs; a synthesized changeset that runs
     * with a native executor writes it.
     */
    @Override
    public Set<String> getSerializableFields() {
        Set<String> fields = new LinkedHashSet<>(super.getSerializableFields());
        if (getRunWith() != null) {
            fields.add(RUN_WITH);
        }
        return fields;
    }

    @Override
    public Object getSerializableFieldValue(String field) {
        return RUN_WITH.equals(field) ? getRunWith() : super.getSerializableFieldValue(field);
    }

    /**
     * The base description, followed by the comment in parentheses when one is set.
     */
    @Override
    public String toString(boolean includeMD5Sum) {
        String base = super.toString(includeMD5Sum);
        String comment = getComments();
        // An empty comment is treated like a missing one, so no "()" suffix appears.
        if (comment == null || comment.isEmpty()) {
            return base;
        }
        return base + " (" + comment + ")";
    }

    @Override
    public String toString() {
        // The plain form leaves the checksum out.
        return toString(false);
    }
}
