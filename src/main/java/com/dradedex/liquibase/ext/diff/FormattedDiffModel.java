package com.dradedex.liquibase.ext.diff;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The diff as it is written in JSON (diff --format=JSON and the drift report). Fields left null are not written, so a
 * copy holding one category alone serializes to that category only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FormattedDiffModel {

    /**
     * All fields are public so Jackson reads and writes them without accessors.
     */
    public String diffFormat;
    public String created;
    public Map<String, Map<String, String>> databases;
    /**
     * Each entry is one object as a property map; a null list is left out of the JSON, while an
     * empty list is written as [].
     */
    public List<Map<String, Object>> missingObjects;
    public List<Map<String, Object>> unexpectedObjects;
    public List<Map<String, Object>> changedObjects;
}
