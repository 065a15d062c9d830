package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

/**
 * SQL pieces shared by the composite type generators.
 */
final class CompositeTypeSql {

    private CompositeTypeSql() {
    }

    /**
     * " COLLATE "name"" for a collation, or nothing. A collation name is an identifier, and names like "C" or
     * "en_US" keep their case only when quoted; one already in double quotes is written as given.
     */
    static String collate(String collation) {
        if (collation == null || collation.isEmpty()) {
            return "";
        }
        // A leading double quote counts as already quoted. The text is written unchanged and inner
        // quotes are not doubled.
        if (collation.startsWith("\"")) {
            return " COLLATE " + collation;
        }
        // Inner quotes are doubled. For example, my"coll becomes "my""coll".
        return " COLLATE \"" + collation.replace("\"", "\"\"") + "\"";
    }

    /**
     * The drop behaviour (CASCADE or RESTRICT) after a single space, or nothing.
     */
    static String behaviour(String behaviour) {
        // The behaviour text is appended as given, without checking it.
        return behaviour == null || behaviour.isEmpty() ? "" : " " + behaviour;
    }
}
