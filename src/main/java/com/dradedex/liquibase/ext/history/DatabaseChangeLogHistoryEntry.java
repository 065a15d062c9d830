package com.dradedex.liquibase.ext.history;

import java.util.Date;

import liquibase.logging.mdc.CustomMdcObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One DATABASECHANGELOGHISTORY row. The field names are the pojoFieldName of
 * {@code DatabaseChangeLogHistoryColumns}, which finds them by reflection on this class.
 */
@Getter
@Setter
@NoArgsConstructor
public class DatabaseChangeLogHistoryEntry implements CustomMdcObject {
    /**
     * The column mapping finds these fields by name. A rename must match its pojoFieldName, or the
     * column is no longer filled.
     */
    private String id;
    private String author;
    private String filename;
    private String command;
    private String internalCommand;
    private String arguments;
    private String outcome;
    private Date start;
    private Date end;
    private String tag;
    private String contexts;
    private String labels;
    private String md5Sum;
    private String description;
    private String comments;
    private String deploymentId;
    private String executedSql;
    private String liquibaseVersion;
    private String hostname;
    private String systemUser;
    /**
     * Keep this exact spelling; the column mapping looks the field up by it.
     */
    private String iinterface;
    private String extensions;
}
