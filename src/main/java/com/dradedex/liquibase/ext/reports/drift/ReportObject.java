package com.dradedex.liquibase.ext.reports.drift;

import java.util.Objects;

import liquibase.structure.DatabaseObject;

import lombok.Getter;

/**
 * One row of the drift report. Rows are also map keys, rebuilt from an object's text, so two rows are equal when their
 * type and text are equal, whatever objects they were built from.
 */
@Getter
public class ReportObject {

    private final String type;
    private final String objectString;
    private final DatabaseObject databaseObject;
    /**
     * Stored as given, not copied, so changes to the array show in this row.
     */
    private final DatabaseObject[] parentObjects;

    public ReportObject(String type, String objectString, DatabaseObject databaseObject, DatabaseObject[] parentObjects) {
        this.type = type;
        this.objectString = objectString;
        this.databaseObject = databaseObject;
        this.parentObjects = parentObjects;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportObject)) {
            return false;
        }
        ReportObject that = (ReportObject) o;
        // databaseObject and parentObjects are left out. In a HashMap, the first row put under a
        // key stays as that key.
        return Objects.equals(type, that.type) && Objects.equals(objectString, that.objectString);
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals.
        return Objects.hash(type, objectString);
    }
}
