package com.dradedex.liquibase.ext.index;

import java.util.Map;

import liquibase.change.AddColumnConfig;
import liquibase.statement.core.CreateIndexStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Pro-only extension of CreateIndexStatement with optional where clause (PostgreSQL partial index)
 * and column prefix lengths (MySQL/MariaDB prefix indexes).
 */
@Getter
@Setter
public class ProCreateIndexStatement extends CreateIndexStatement {

    private String where;
    /**
     * Maps column name to prefix length; null when no prefixes were set, and iteration follows the
     * order of the change's list.
     */
    private Map<String, Integer> columnPrefixes;

    public ProCreateIndexStatement(String indexName, String tableCatalogName, String tableSchemaName, String tableName, Boolean isUnique, String associatedWith, String using, AddColumnConfig... columns) {
        super(indexName, tableCatalogName, tableSchemaName, tableName, isUnique, associatedWith, using, columns);
    }
}
