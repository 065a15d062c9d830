package com.dradedex.liquibase.ext.command.filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The column filters and the row count limit of a history listing. Filter keys are column or
 * argument names, each with the values any of which a row may match.
 */
public class HistoryFilter {

    private final Map<String, List<String>> filters;
    private final Integer count;

    public HistoryFilter(Map<String, List<String>> filters, Integer count) {
        // A null map becomes an empty one, so hasFilters and getFilters never see null.
        this.filters = filters == null ? Collections.emptyMap() : filters;
        // A null count means no row limit.
        this.count = count;
    }

    public boolean hasAnyCriteria() {
        return hasFilters() || hasCount();
    }

    public boolean hasFilters() {
        return !filters.isEmpty();
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public boolean hasCount() {
        return count != null;
    }

    public Integer getCount() {
        return count;
    }
}
