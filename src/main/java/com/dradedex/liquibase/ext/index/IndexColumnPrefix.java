package com.dradedex.liquibase.ext.index;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a single column prefix index definition: column name and prefix length (e.g. UNIQUE (name(10))).
 */
@Getter
@Setter
public class IndexColumnPrefix extends AbstractLiquibaseSerializable {

    private String column;
    /**
     * Expected positive for a prefix to apply; a null length or column makes the entry skipped
     * when statements are generated.
     */
    private Integer length;

    @Override
    public String getSerializedObjectName() {
        return "columnPrefix";
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
