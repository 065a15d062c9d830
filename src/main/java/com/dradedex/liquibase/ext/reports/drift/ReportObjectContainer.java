/*
 * Pairs a type's display name with its report rows; TextDriftReport keeps one per compared type
 * that has at least one row.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.List;

import lombok.Getter;

@Getter
public class ReportObjectContainer {

    private final String aggregateTypeName;
    private final List<ReportObject> results;

    public ReportObjectContainer(String aggregateTypeName, List<ReportObject> results) {
        this.aggregateTypeName = aggregateTypeName;
        this.results = results;
    }
}
