/*
 * Declares only the six category constants, with no behaviour of their own.
 */
package com.dradedex.liquibase.ext.rawsql;

/**
 * Coarse statement classification.
 */
public enum StatementType {
    DDL, DML, PLSQL_BLOCK, TRANSACTION_CONTROL, ROLLBACK_MARKER, UNRECOGNIZED
}
