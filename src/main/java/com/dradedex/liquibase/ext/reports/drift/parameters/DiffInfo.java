package com.dradedex.liquibase.ext.reports.drift.parameters;

import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the drift report shows of the diff: whether drift was found, the object groups per category, each category as
 * JSON, the unified SQL diff, the counts and the filters the diff ran with.
 */
@Getter
@AllArgsConstructor
public class DiffInfo {

    private final boolean foundDrift;
    private final boolean hasMissing;
    private final boolean hasUnexpected;
    private final boolean hasChanged;
    private final List<ReportObjectContainer> missing;
    private final List<ReportObjectContainer> unexpected;
    private final List<ReportObjectContainer> changed;
    private final String jsonMissing;
    private final String jsonUnexpected;
    private final String jsonChanged;
    private final String sqlDiff;
    private final boolean suppressSql;
    /**
     * The counts are held as text.
     */
    private final String numberMissing;
    private final String numberUnexpected;
    private final String numberChanged;
    private final String schemas;
    private final String diffTypes;
    private final String excludeObjects;
    private final String includeObjects;
    private final boolean includeSchema;
    private final boolean includeCatalog;
    private final boolean includeTablespace;
    private final boolean largeSchemaMode;
}
