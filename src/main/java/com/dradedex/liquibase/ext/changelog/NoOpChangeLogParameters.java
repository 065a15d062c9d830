/*
 * Changelog parameters that never expand anything: expandExpressions returns its input unchanged,
 * so placeholders stay literal in the text.
 */
package com.dradedex.liquibase.ext.changelog;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.UnknownChangeLogParameterException;

public class NoOpChangeLogParameters extends ChangeLogParameters {

    @Override
    public String expandExpressions(String string, DatabaseChangeLog changeLog) throws UnknownChangeLogParameterException {
        return string;
    }

}
