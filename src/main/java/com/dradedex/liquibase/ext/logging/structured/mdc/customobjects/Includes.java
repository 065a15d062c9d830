package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import java.util.LinkedHashMap;
import java.util.Map;

public class Includes {

    private int fileCount;
    /**
     * Keeps files in the order added. fileCount is set separately, not counted from this map.
     */
    private Map<String, IncludeFile> file = new LinkedHashMap<>();

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public Map<String, IncludeFile> getFile() {
        return file;
    }

    public void setFile(Map<String, IncludeFile> file) {
        this.file = file;
    }
}
