package com.dradedex.liquibase.ext.exception;

/**
 * A snapshot failed its checks, e.g. it holds references to objects it does not contain.
 */
public class SnapshotValidationException extends Exception {

    /**
     * Fixed so serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    public SnapshotValidationException(String message) {
        super(message);
    }
}
