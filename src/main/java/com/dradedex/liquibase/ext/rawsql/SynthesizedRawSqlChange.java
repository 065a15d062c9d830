package com.dradedex.liquibase.ext.rawsql;

import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.RawSQLChange;

/**
 * A {@code RawSQLChange} that accepts a {@code sourceLine} field, recorded as its source tag
 * line number. Sibling of {@link SynthesizedRawSqlChangeSet}.
 */
public class SynthesizedRawSqlChange extends RawSQLChange {

    /**
     * The Integer is passed as is, so null reaches setSourceTagLineNumber unchanged.
     */
    public void setSourceLine(Integer line) {
        setSourceTagLineNumber(line);
    }

    // The host's AbstractSQLChange keeps no source line, so this change keeps its own.
    private Integer sourceTagLineNumber;

    @DatabaseChangeProperty(isChangeProperty = false)
    public Integer getSourceTagLineNumber() {
        return sourceTagLineNumber;
    }

    public void setSourceTagLineNumber(Integer sourceTagLineNumber) {
        this.sourceTagLineNumber = sourceTagLineNumber;
    }
}
