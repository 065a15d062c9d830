/*
 * Pairs one formatted issue message with its severity, so buffered summary entries can be filtered
 * and ordered by severity.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

class Entry {
    public SeverityEnum severityEnum;
    public String message;

    public Entry(SeverityEnum severityEnum, String message) {
        this.severityEnum = severityEnum;
        this.message = message;
    }
}
