package com.dradedex.liquibase.ext.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import liquibase.executor.jvm.ColumnMapRowMapper;

/**
 * Row handling for queries whose rows are handed over one at a time.
 */
public final class StreamingQueryUtil {

    /**
     * The executor's own row mapper: upper-case column keys in column order, LOB and date values
     * read the way queryForList reads them. It holds no state.
     */
    private static final ColumnMapRowMapper ROW_MAPPER = new ColumnMapRowMapper(false);

    private StreamingQueryUtil() {
    }

    /**
     * Adds the result set's current row to {@code rows} as a column-to-value map. The cursor is not
     * moved.
     */
    @SuppressWarnings("unchecked")
    public static void streamToResultMap(List<Map<String, ?>> rows, ResultSet rs) throws SQLException {
        // The row number passed is the row's index in rows, 0 for the first, not the cursor
        // position. The cast only narrows the Object that mapRow returns.
        rows.add((Map<String, ?>) ROW_MAPPER.mapRow(rs, rows.size()));
    }
}
