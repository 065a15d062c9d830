/*
 * Plain list of database object kinds, alongside the ALL, BY_TABLE and NONE values.
 */
package com.dradedex.liquibase.ext.changelog;

public enum ObjectsChangelogEnum {

    ALL, TABLE, VIEW, DML, SEQUENCE, INDEX, STOREDPROCEDURE, FUNCTION, TRIGGER, PACKAGE,
    SYNONYM, TYPE, FOREIGNKEY, PRIMARYKEY, UNIQUECONSTRAINT, CHECKCONSTRAINT,
    COLUMN, BY_TABLE,
    NONE

}
