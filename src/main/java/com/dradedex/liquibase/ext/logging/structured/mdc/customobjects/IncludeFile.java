package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

/**
 * One included file as logged: its name and path.
 */
public class IncludeFile {

    public String name;
    public String path;
}
