package com.dradedex.liquibase.ext.logging.structured;

import liquibase.logging.mdc.customobjects.ExceptionDetails;

/**
 * Prepares the exception details MDC value for structured log lines.
 */
public final class ExceptionDetailsMdcEnricher {

    private ExceptionDetailsMdcEnricher() {
    }

    /**
     * A copy of the details whose exception text starts on a new line, as the encoder's own
     * exception trace does.
     */
    public static ExceptionDetails withLeadingNewline(ExceptionDetails details) {
        // A copy, so the caller's details keep their original text.
        ExceptionDetails copy = new ExceptionDetails();
        copy.setPrimaryException(details.getPrimaryException());
        copy.setPrimaryExceptionReason(details.getPrimaryExceptionReason());
        copy.setPrimaryExceptionSource(details.getPrimaryExceptionSource());
        String exception = details.getException();
        // Both checks are needed because text may already start with "\n" where the separator is
        // "\r\n". e.g. "boom" becomes lineSeparator + "boom", and null stays null.
        if (exception != null && !exception.startsWith("\n") && !exception.startsWith(System.lineSeparator())) {
            exception = System.lineSeparator() + exception;
        }
        copy.setException(exception);
        return copy;
    }
}
