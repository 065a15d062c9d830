package com.dradedex.liquibase.ext.rawsql;

/**
 * Rollback SQL and the line it was found on.
 */
public record RollbackMarker(String sql, int line) {
}
