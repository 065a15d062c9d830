package com.dradedex.liquibase.ext.flow.file;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.resource.Resource;

/**
 * What validating a flow file found: the file, where it was read from, its includes, the
 * variables its stages see and the flow files its actions run (file to the stage that runs it).
 */
public class FlowFileLoad {

    public FlowFile flowFile;
    public Resource resource;
    public Map<String, Resource> includes;
    /**
     * Declared as LinkedHashMap, so the variables keep their insertion order for whoever reads
     * them.
     */
    public LinkedHashMap<String, Object> globalVariables;
    public Map<String, String> nestedFlowFiles;
}
