/*
 * Describes each column of the change log history table once. Each constant ties the database
 * column name to the DatabaseChangeLogHistoryEntry field that holds it, a getter for reading it
 * back, and flags for verbose, date and CLOB handling. The constants are declared in the same
 * order the table generator adds its columns. fromResultSet turns query rows into entries by
 * writing each column's value into the named field through reflection, truncating verbose columns
 * and converting dates along the way. extractStringValue and findByColumnName work in the other
 * direction, reading a value or a constant by column.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import liquibase.changelog.StandardChangeLogHistoryService;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import lombok.Getter;

/**
 * Lombok generates the accessors the code calls, such as getColumnName, getPojoFieldName,
 * isVerboseColumn and isDate.
 */
@Getter
public enum DatabaseChangeLogHistoryColumns {
    ID("ID", "id", false, false, DatabaseChangeLogHistoryEntry::getId),
    AUTHOR("AUTHOR", "author", false, false, DatabaseChangeLogHistoryEntry::getAuthor),
    FILENAME("FILENAME", "filename", false, false, DatabaseChangeLogHistoryEntry::getFilename),
    COMMAND("COMMAND", "command", false, false, DatabaseChangeLogHistoryEntry::getCommand),
    INTERNAL_COMMAND("INTERNAL_COMMAND", "internalCommand", false, false, DatabaseChangeLogHistoryEntry::getInternalCommand),
    ARGUMENTS("ARGUMENTS", "arguments", false, false, DatabaseChangeLogHistoryEntry::getArguments),
    OUTCOME("OUTCOME", "outcome", false, false, DatabaseChangeLogHistoryEntry::getOutcome),
    START("START", "start", false, true, DatabaseChangeLogHistoryEntry::getStart),
    END("END", "end", false, true, DatabaseChangeLogHistoryEntry::getEnd),
    TAG("TAG", "tag", false, false, DatabaseChangeLogHistoryEntry::getTag),
    CONTEXTS("CONTEXTS", "contexts", false, false, DatabaseChangeLogHistoryEntry::getContexts),
    LABELS("LABELS", "labels", false, false, DatabaseChangeLogHistoryEntry::getLabels),
    MD5SUM("MD5SUM", "md5Sum", false, false, DatabaseChangeLogHistoryEntry::getMd5Sum),
    DESCRIPTION("DESCRIPTION", "description", false, false, DatabaseChangeLogHistoryEntry::getDescription),
    COMMENTS("COMMENTS", "comments", false, false, DatabaseChangeLogHistoryEntry::getComments),
    DEPLOYMENT_ID("DEPLOYMENT_ID", "deploymentId", false, false, DatabaseChangeLogHistoryEntry::getDeploymentId),
    /**
     * EXECUTEDSQL and EXTENSIONS are the only verbose and CLOB columns, and START and END the only
     * date columns; the five-argument constructor sets clob to false.
     */
    EXECUTEDSQL("EXECUTEDSQL", "executedSql", true, false, DatabaseChangeLogHistoryEntry::getExecutedSql, true),
    LIQUIBASEVERSION("LIQUIBASEVERSION", "liquibaseVersion", false, false, DatabaseChangeLogHistoryEntry::getLiquibaseVersion),
    HOSTNAME("HOSTNAME", "hostname", false, false, DatabaseChangeLogHistoryEntry::getHostname),
    SYSTEMUSER("SYSTEMUSER", "systemUser", false, false, DatabaseChangeLogHistoryEntry::getSystemUser),
    /**
     * The field name is spelled "iinterface" and must match the entry's field exactly, because
     * fromResultSet looks the field up by this string.
     */
    INTERFACE("INTERFACE", "iinterface", false, false, DatabaseChangeLogHistoryEntry::getIinterface),
    EXTENSIONS("EXTENSIONS", "extensions", true, false, DatabaseChangeLogHistoryEntry::getExtensions, true);

    private final String columnName;
    private final String pojoFieldName;
    private final boolean verboseColumn;
    private final boolean isDate;
    private final Function<DatabaseChangeLogHistoryEntry, Object> valueExtractor;
    private final boolean clob;

    DatabaseChangeLogHistoryColumns(String columnName, String pojoFieldName, boolean verboseColumn, boolean isDate, Function<DatabaseChangeLogHistoryEntry, Object> valueExtractor) {
        this(columnName, pojoFieldName, verboseColumn, isDate, valueExtractor, false);
    }

    DatabaseChangeLogHistoryColumns(String columnName, String pojoFieldName, boolean verboseColumn, boolean isDate, Function<DatabaseChangeLogHistoryEntry, Object> valueExtractor, boolean clob) {
        this.columnName = columnName;
        this.pojoFieldName = pojoFieldName;
        this.verboseColumn = verboseColumn;
        this.isDate = isDate;
        this.valueExtractor = valueExtractor;
        this.clob = clob;
    }

    /**
     * Linear, case-insensitive match, so "deployment_id" finds DEPLOYMENT_ID; an unknown or null
     * name returns null.
     */
    public static DatabaseChangeLogHistoryColumns findByColumnName(String columnName) {
        for (DatabaseChangeLogHistoryColumns col : DatabaseChangeLogHistoryColumns.values()) {
            if (col.getColumnName().equalsIgnoreCase(columnName)) {
                return col;
            }
        }
        return null;
    }

    /**
     * Returns the filter argument name for this column; INTERFACE uses "liquibaseInterface",
     * all others use the POJO field name.
     */
    public String getFilterArgName() {
        if (this == INTERFACE) {
            return "liquibaseInterface";
        }
        return pojoFieldName;
    }

    /**
     * Extracts a string representation of this column's value from a DatabaseChangeLogHistoryEntry.
     */
    public String extractStringValue(DatabaseChangeLogHistoryEntry entry) {
        // The getter's value is converted with toString, so a null value stays null rather than
        // becoming the text "null".
        Object value = valueExtractor.apply(entry);
        return value == null ? null : value.toString();
    }

    /**
     * Builds one entry per row map. Each value is looked up under the column name as written, such
     * as "DEPLOYMENT_ID", and a missing or null value leaves the field null. A verbose argument of
     * null behaves like true, since only Boolean.FALSE triggers truncation.
     */
    public static List<DatabaseChangeLogHistoryEntry> fromResultSet(List<Map<String, ?>> resultSet, Boolean verbose) {
        List<DatabaseChangeLogHistoryEntry> entries = new ArrayList<>(resultSet.size());
        for (Map<String, ?> result : resultSet) {
            DatabaseChangeLogHistoryEntry entry = new DatabaseChangeLogHistoryEntry();

            for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
                final Object columnValue = result.get(column.getColumnName());
                try {
                    // getDeclaredField sees only fields declared on the entry class itself, so a
                    // pojoFieldName without such a field raises NoSuchFieldException, which is
                    // rethrown below as UnexpectedLiquibaseException.
                    Field declaredField = entry.getClass().getDeclaredField(column.getPojoFieldName());
                    declaredField.setAccessible(true);

                    declaredField.set(entry, ObjectUtil.defaultIfNull(columnValue, null, object -> {
                        // Truncation is checked before date conversion. With verbose false, an
                        // EXECUTEDSQL value is cut to 500 characters by StringUtil.limitSize; with
                        // any other verbose value it is kept whole.
                        if (Boolean.FALSE.equals(verbose) && column.isVerboseColumn()) {
                            return StringUtil.limitSize(object.toString(), 500);
                        }

                        // START and END go through convertDate; every other column is stored as
                        // its toString text.
                        if (column.isDate()) {
                            return StandardChangeLogHistoryService.convertDate(object);
                        }

                        return object.toString();
                    }));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            }

            entries.add(entry);
        }

        return entries;
    }
}
