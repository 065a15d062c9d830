package com.dradedex.liquibase.ext.logging;

import liquibase.logging.ExceptionMessageSanitizer;

/**
 * Hides credentials inside exception messages: the credentials of a URI
 * authority ({@code user:password@host}) and the values of SQL password clauses.
 */
public class CredentialScrubbingExceptionSanitizer implements ExceptionMessageSanitizer {

    @Override
    public String sanitizeMessage(final String message) {
        // Null passes through unchanged.
        if (message == null) {
            return null;
        }
        // Authority credentials are masked first, so the SQL scrubber sees user:password@ spans
        // already replaced.
        return SqlPasswordClauseScrubber.scrub(AuthorityCredentialScrubber.scrub(message));
    }
}
