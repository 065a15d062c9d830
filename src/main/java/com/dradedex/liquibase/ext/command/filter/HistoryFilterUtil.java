package com.dradedex.liquibase.ext.command.filter;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import liquibase.changelog.RanChangeSet;
import liquibase.util.ISODateFormat;

/**
 * Applies a {@link HistoryFilter} to rows held in memory: a row is kept when, for every filtered
 * key, its value equals one of the given values (ignoring case); then the first count rows are kept.
 */
public final class HistoryFilterUtil {

    private HistoryFilterUtil() {
    }

    /**
     * Splits a comma-separated argument value, trims each part and drops blank ones.
     */
    public static List<String> parseFilterValues(String rawValue) {
        // Null gives an empty list, the same as a value that has only commas and blanks.
        if (rawValue == null) {
            return new ArrayList<>();
        }
        // Example: " a, ,b," gives [a, b]; an empty string gives [].
        return Arrays.stream(rawValue.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .collect(Collectors.toList());
    }

    public static <T> List<T> applyFilters(List<T> rows, HistoryFilter filter, BiFunction<T, String, String> extractor) {
        List<T> kept = new ArrayList<>();
        for (T row : rows) {
            // The limit counts kept rows, not scanned ones, and rows keep their input order. A
            // count of 0 or less keeps nothing.
            if (filter.hasCount() && kept.size() >= filter.getCount()) {
                break;
            }
            if (matches(row, filter, extractor)) {
                kept.add(row);
            }
        }
        return kept;
    }

    private static <T> boolean matches(T row, HistoryFilter filter, BiFunction<T, String, String> extractor) {
        // With no filters, every row matches.
        for (Map.Entry<String, List<String>> entry : filter.getFilters().entrySet()) {
            String value = extractor.apply(row, entry.getKey());
            // A row with a null value never matches, and neither does any row when a key has an
            // empty value list. Matching is whole-value equality, ignoring case.
            if (value == null || entry.getValue().stream().noneMatch(value::equalsIgnoreCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of a DATABASECHANGELOGHISTORY row for a column name.
     */
    public static String dbclhFieldExtractor(DatabaseChangeLogHistoryEntry entry, String columnName) {
        // An unknown column name gives null, so a filter on it refuses every row.
        DatabaseChangeLogHistoryColumns column = DatabaseChangeLogHistoryColumns.findByColumnName(columnName);
        Object value = column == null ? null : column.getValueExtractor().apply(entry);
        // Dates are compared as ISO text, so filter values must be written in that form.
        if (value instanceof Date) {
            return new ISODateFormat().format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * The value of a DATABASECHANGELOG row for a history command filter argument name.
     */
    public static String dbclFieldExtractor(RanChangeSet ranChangeSet, String argumentName) {
        Object value;
        // The keys are argument names, not column names: "filename" reads the changelog path,
        // "md5sum" the last checksum and "liquibase" the version. Unknown names give null.
        switch (argumentName) {
            case "id": value = ranChangeSet.getId(); break;
            case "author": value = ranChangeSet.getAuthor(); break;
            case "filename": value = ranChangeSet.getChangeLog(); break;
            case "dateExecuted": value = ranChangeSet.getDateExecuted(); break;
            case "orderExecuted": value = ranChangeSet.getOrderExecuted(); break;
            case "execType": value = ranChangeSet.getExecType(); break;
            case "md5sum": value = ranChangeSet.getLastCheckSum(); break;
            case "description": value = ranChangeSet.getDescription(); break;
            case "comments": value = ranChangeSet.getComments(); break;
            case "tag": value = ranChangeSet.getTag(); break;
            case "liquibase": value = ranChangeSet.getLiquibaseVersion(); break;
            case "contexts": value = ranChangeSet.getContextExpression(); break;
            case "labels": value = ranChangeSet.getLabels(); break;
            case "deploymentId": value = ranChangeSet.getDeploymentId(); break;
            default: value = null;
        }
        if (value instanceof Date) {
            return new ISODateFormat().format((Date) value);
        }
        return value == null ? null : value.toString();
    }
}
