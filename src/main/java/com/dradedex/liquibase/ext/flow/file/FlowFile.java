package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A loaded flow file: its stages in file order, the end stage that always runs, its variables,
 * includes and user metadata.
 */
@Getter
@Setter
public class FlowFile {

    /**
     * A LinkedHashMap, so stages keep their order in the file.
     */
    private LinkedHashMap<String, Stage> stages = new LinkedHashMap<>();

    /**
     * Null when the file has no endStage.
     */
    private Stage endStage;

    /**
     * Only this file's own variables; those of included files are not held here.
     */
    private LinkedHashMap<String, Object> globalVariables;

    /**
     * Include name to file path; the included file's globalVariables are read as ${name.variable}.
     */
    private Map<String, String> include;

    private Map<String, Object> userMetadata;
}
