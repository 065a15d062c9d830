/*
 * Immutable parameters for reading the changelog history table: a verbose flag, filters mapping
 * each key to a list of values, and a row limit.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.List;
import java.util.Map;

import liquibase.statement.AbstractSqlStatement;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Equality and hash code use only these three fields and ignore superclass state.
 */
@Value
@NonFinal
@EqualsAndHashCode(callSuper = false)
public class SelectFromDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    Boolean verbose;
    Map<String, List<String>> filters;
    Integer limit;

    /**
     * This short form leaves filters and limit null.
     */
    public SelectFromDatabaseChangeLogHistoryStatement(Boolean verbose) {
        this(verbose, null, null);
    }

    public SelectFromDatabaseChangeLogHistoryStatement(Boolean verbose, Map<String, List<String>> filters, Integer limit) {
        super();
        this.verbose = verbose;
        this.filters = filters;
        this.limit = limit;
    }

}
