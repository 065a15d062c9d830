package com.dradedex.liquibase.ext.changelog;

/**
 * The byTable placement of one change: its layout and the table (and, for a foreign key, the referenced table) whose
 * file receives it.
 */
public record ByTableTarget(ByTableLayout layout, String schema, String tableName, String referencedSchema,
                            String referencedTable) {

    /**
     * Standalone and DDL-trigger placements name no table, so all four names are null.
     */
    public static ByTableTarget standalone() {
        return new ByTableTarget(ByTableLayout.STANDALONE, null, null, null, null);
    }

    public static ByTableTarget foldIntoTableStructural(String schema, String tableName) {
        return new ByTableTarget(ByTableLayout.FOLD_INTO_TABLE_STRUCTURAL, schema, tableName, null, null);
    }

    public static ByTableTarget foldIntoTablePost(String schema, String tableName) {
        return new ByTableTarget(ByTableLayout.FOLD_INTO_TABLE_POST, schema, tableName, null, null);
    }

    /**
     * The base table goes in schema and tableName; only this layout fills the referenced fields.
     */
    public static ByTableTarget fkPair(String baseSchema, String baseTable, String referencedSchema, String referencedTable) {
        return new ByTableTarget(ByTableLayout.FK_PAIR, baseSchema, baseTable, referencedSchema, referencedTable);
    }

    public static ByTableTarget ddlTrigger() {
        return new ByTableTarget(ByTableLayout.DDL_TRIGGER, null, null, null, null);
    }
}
