package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlowFilesNested {

    private int fileCount;
    /**
     * Keyed by file; LinkedHashMap keeps the files in the order they were put. fileCount is set on
     * its own and is not derived from this map.
     */
    private Map<String, NestedFile> file = new LinkedHashMap<>();

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public Map<String, NestedFile> getFile() {
        return file;
    }

    public void setFile(Map<String, NestedFile> file) {
        this.file = file;
    }
}
