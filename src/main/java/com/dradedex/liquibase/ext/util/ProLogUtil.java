package com.dradedex.liquibase.ext.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import liquibase.Scope;

/**
 * Logging helpers for long-running metadata reads and writes.
 */
public final class ProLogUtil {

    /**
     * Interval used when the number of items is not known.
     */
    private static final int DEFAULT_PROGRESS_INTERVAL = 10_000;

    private ProLogUtil() {
    }

    /**
     * Logs, at FINE level under the caller's logger, how long a query took.
     *
     * @param startTime {@link System#nanoTime()} before the query
     * @param endTime   {@link System#nanoTime()} after it
     * @param sql       the query, or a short description of it
     */
    public static void printTimingMessage(long startTime, long endTime, String sql, Class<?> callerClass) {
        // The conversion truncates: 1,999,999 ns logs as 1 ms. %,d under Locale.ROOT groups
        // thousands with commas, as in "12,345 ms".
        long millis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
        Scope.getCurrentScope().getLog(callerClass).fine(
                String.format(Locale.ROOT, "Query took %,d ms: %s", millis, sql));
    }

    /**
     * How many items to process between two progress messages: one tenth of {@code count}'s order
     * of magnitude, between 10 and 10,000, so progress lines thin out as the count grows (10 below
     * 100 items, 100 below 1,000, 1,000 below 10,000, then 10,000). A null or non-positive count
     * (total not known) gives 10,000.
     */
    public static int getProgressInterval(Integer count) {
        if (count == null || count <= 0) {
            return DEFAULT_PROGRESS_INTERVAL;
        }
        int interval = 10;
        // For a count of 250, interval reaches 100 but not 1,000. interval never exceeds 10,000,
        // so interval * 10 cannot overflow.
        while (interval < DEFAULT_PROGRESS_INTERVAL && count >= interval * 10) {
            interval *= 10;
        }
        return interval;
    }
}
