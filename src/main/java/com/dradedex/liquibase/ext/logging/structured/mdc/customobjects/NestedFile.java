package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

/**
 * A nested file as logged: its name, path and rootStage.
 */
public class NestedFile {

    public String name;
    public String path;
    public String rootStage;
}
