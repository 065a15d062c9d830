package com.dradedex.liquibase.ext.diff.output.changelog;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.util.Locale;
import java.util.Set;

import liquibase.database.Database;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;

/**
 * Corrects the types a DB2 LUW diff changelog proposes to create: on a UTF-8 database, character
 * columns whose byte length is four times their character length get the CODEUNITS32 length
 * attribute, and a DATE column reported without a size and with JDBC type DATE becomes
 * TIMESTAMP(0). The result is a type string per column.
 */
final class Db2ColumnTypeCorrection {

    private static final int CODEUNITS32_BYTES = 4;

    /**
     * Character types that may carry the CODEUNITS32 attribute.
     */
    private static final Set<String> CHARACTER_TYPES = Set.of("CHAR", "VARCHAR", "CLOB");

    private Db2ColumnTypeCorrection() {
        // static helper
    }

    /**
     * The corrected type to put in place of the one the standard generator reports for this
     * column, or null when none is needed. The CODEUNITS32 correction applies only to DB2 LUW on
     * a UTF-8 database; otherwise the TIMESTAMP(0) correction for DATE columns is tried.
     */
    static String correctedType(Column column, Database comparisonDatabase) {
        // The code page is only queried on DB2 LUW; short-circuit evaluation skips it on other
        // databases.
        String codeUnits32Type =
                appliesTo(comparisonDatabase) && Db2CodePage.acceptsCodeUnits32(comparisonDatabase)
                        ? codeUnits32Type(column) : null;
        // When a CODEUNITS32 type applies it wins; DATE columns never get one, so both corrections
        // never compete.
        return codeUnits32Type != null ? codeUnits32Type : timestamp0Type(column);
    }

    /**
     * TIMESTAMP(0) for a DATE column reported without a size and with JDBC type DATE, otherwise
     * null.
     */
    static String timestamp0Type(Column column) {
        DataType type = column == null ? null : column.getType();
        // All three must hold; a DATE reported with a size or with another JDBC type code is left
        // as it is.
        if (type == null || !"DATE".equalsIgnoreCase(type.getTypeName())
                || type.getColumnSize() != null
                || !Integer.valueOf(java.sql.Types.DATE).equals(type.getDataTypeId())) {
            return null;
        }
        return "TIMESTAMP(0)";
    }

    static boolean appliesTo(Database database) {
        return Db2Luw.isDb2Luw(database);
    }

    /**
     * The CODEUNITS32 type for a CHAR, VARCHAR or CLOB column of positive size whose octet length
     * is four times that size, otherwise null.
     */
    static String codeUnits32Type(Column column) {
        DataType type = column == null ? null : column.getType();
        if (type == null || type.getTypeName() == null
                || type.getColumnSize() == null || type.getCharacterOctetLength() == null
                || type.getColumnSize() <= 0) {
            return null;
        }
        String typeName = type.getTypeName().toUpperCase(Locale.ROOT);
        if (!CHARACTER_TYPES.contains(typeName)
                || type.getCharacterOctetLength() != type.getColumnSize() * (long) CODEUNITS32_BYTES) {
            return null;
        }
        return typeName + "(" + type.getColumnSize() + " CODEUNITS32)";
    }
}
