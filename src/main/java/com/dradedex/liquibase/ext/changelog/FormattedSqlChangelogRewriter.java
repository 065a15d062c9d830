/*
 * Supplies the SQL-specific pieces that the inherited formatted-changelog logic works with: the
 * comment marker, the header text, the one-character comment marker and a display name. It also
 * claims a changelog only when the text read from the resource contains the formatted SQL header.
 */
package com.dradedex.liquibase.ext.changelog;

import java.io.IOException;
import java.io.InputStream;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.LiquibaseException;
import liquibase.util.StreamUtil;

public class FormattedSqlChangelogRewriter extends AbstractFormattedChangelogRewriter {

    @Override
    protected String getSingleLineCommentSequence() {
        // Both dashes are backslash-escaped, the form a regular-expression pattern expects.
        return "\\-\\-";
    }

    @Override
    protected String getFirstLine() {
        return "liquibase formatted sql";
    }

    @Override
    protected String getSingleLineCommentOneCharacter() {
        return "-";
    }

    @Override
    protected String getSequenceName() {
        return "SQL";
    }

    @Override
    public boolean supports(String path) throws LiquibaseException {
        try (final InputStream is = Scope.getCurrentScope().getResourceAccessor().getExisting(path).openInputStream()) {
            final String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            final String changelogString = StreamUtil.readStreamAsString(is, encoding);
            // The whole resource is read and lower-cased, so the header matches in any letter case
            // and anywhere in the text, not only on the first line; read failures are rethrown as
            // LiquibaseException.
            return changelogString.toLowerCase().contains(getFirstLine());
        } catch (IOException ioe) {
            throw new LiquibaseException(ioe);
        }
    }

}
