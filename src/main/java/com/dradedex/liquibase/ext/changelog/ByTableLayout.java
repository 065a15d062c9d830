package com.dradedex.liquibase.ext.changelog;

/**
 * Where the byTable layout of --object-changelogs puts a change: in a file of its own, folded into its table's file
 * (with the table's structure, or in the table's "-post" file), in the file of a foreign key's table pair, or in the
 * DDL trigger folder.
 */
public enum ByTableLayout {
    STANDALONE,
    FOLD_INTO_TABLE_STRUCTURAL,
    FOLD_INTO_TABLE_POST,
    /**
     * The only layout that names two tables: the base table and the referenced one.
     */
    FK_PAIR,
    DDL_TRIGGER
}
