/*
 * Turns Db2 catalog column descriptions into JDBC-style column metadata. map is the entry point:
 * columns whose type schema is SYSIBM go through forBuiltIn, which dispatches by type name to the
 * numeric, character and graphic helpers or handles the remaining types inline. Any other schema
 * yields a quoted, schema-qualified name typed DISTINCT, STRUCT or OTHER, chosen by the user
 * type's metatype. Every path returns a JdbcType record, whose putInto writes the six values into
 * a row map under the key constants declared here.
 */
package com.dradedex.liquibase.ext.metadata;

import java.sql.Types;
import java.util.Map;

/**
 * Maps a Db2 column's catalog description (built-in or user-defined) to a
 * JDBC-shaped type: typeName, dataType, columnSize/decimalDigits/
 * numPrecRadix/charOctetLength.
 */
final class Db2ColumnTypeMapper {

    /**
     * Row keys written by JdbcType.putInto; they match the column labels of JDBC
     * DatabaseMetaData.getColumns.
     */
    static final String TYPE_NAME = "TYPE_NAME";
    static final String DATA_TYPE = "DATA_TYPE";
    static final String COLUMN_SIZE = "COLUMN_SIZE";
    static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    static final String NUM_PREC_RADIX = "NUM_PREC_RADIX";
    static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";

    /** Db2 reports built-in types under the {@code SYSIBM} schema. */
    static final String BUILT_IN_TYPE_SCHEMA = "SYSIBM";

    /** METATYPE value for distinct types. */
    static final String METATYPE_DISTINCT = "T";

    /** METATYPE value for structured types. */
    static final String METATYPE_STRUCTURED = "R";

    /** CodePage value Db2 stores for FOR BIT DATA types. */
    private static final int BIT_DATA_CODEPAGE = 0;

    /**
     * Minimal column-shape catalog data the mapper needs; stringUnitsLength
     * is optional.
     */
    record CatalogType(String typeName, int length, int scale, int codepage, Integer stringUnitsLength) {
    }

    /** User-defined type's metatype plus its representation. */
    record UserType(String metatype, CatalogType representation) {
    }

    /**
     * Result of a mapping; its null fields are written into the row as null entries rather than
     * left out.
     */
    record JdbcType(
            String typeName,
            int dataType,
            Integer columnSize,
            Integer decimalDigits,
            Integer radix,
            Integer charOctetLength) {

        void putInto(Map<String, Object> row) {
            row.put(TYPE_NAME, typeName);
            row.put(DATA_TYPE, dataType);
            row.put(COLUMN_SIZE, columnSize);
            row.put(DECIMAL_DIGITS, decimalDigits);
            row.put(NUM_PREC_RADIX, radix);
            row.put(CHAR_OCTET_LENGTH, charOctetLength);
        }
    }

    private Db2ColumnTypeMapper() {
    }

    /**
     * For a user-defined type the name is quoted and qualified, so schema APP and type MONEY give
     * "APP"."MONEY". A null userType, or a metatype other than T or R, falls through to OTHER with
     * every size field null.
     */
    static JdbcType map(String typeSchema, CatalogType column, UserType userType) {
        if (BUILT_IN_TYPE_SCHEMA.equals(typeSchema)) {
            return forBuiltIn(column);
        }

        String qualifiedName = "\"" + typeSchema + "\".\"" + column.typeName() + "\"";
        String metatype = userType == null ? null : userType.metatype();
        if (METATYPE_DISTINCT.equals(metatype)) {
            return forUserDefined(qualifiedName, Types.DISTINCT, userType.representation());
        }
        if (METATYPE_STRUCTURED.equals(metatype)) {
            return forUserDefined(qualifiedName, Types.STRUCT, userType.representation());
        }
        return new JdbcType(qualifiedName, Types.OTHER, null, null, null, null);
    }

    static JdbcType forBuiltIn(CatalogType type) {
        return switch (type.typeName()) {
            // Only these names reach forNumeric, forCharacter and forGraphic, so each helper's
            // default branch covers the one name left in its group.
            case "SMALLINT", "INTEGER", "BIGINT", "DECIMAL", "REAL", "DOUBLE", "DECFLOAT" -> forNumeric(type);
            case "CHARACTER", "VARCHAR", "LONG VARCHAR", "CLOB" -> forCharacter(type);
            case "GRAPHIC", "VARGRAPHIC", "LONG VARGRAPHIC", "DBCLOB" -> forGraphic(type);
            case "BINARY" -> new JdbcType("BINARY", Types.BINARY, type.length(), null, null, type.length());
            case "VARBINARY" -> new JdbcType("VARBINARY", Types.VARBINARY, type.length(), null, null, type.length());
            case "BLOB" -> new JdbcType("BLOB", Types.BLOB, type.length(), null, null, type.length());
            case "DATE" -> new JdbcType("DATE", Types.DATE, 10, null, null, null);
            case "TIME" -> new JdbcType("TIME", Types.TIME, 8, 0, null, null);
            // Size grows with the fractional scale: scale 6 gives columnSize 26 and decimalDigits
            // 6, while scale 0 gives 20 and 0.
            case "TIMESTAMP" -> new JdbcType("TIMESTAMP", Types.TIMESTAMP, 20 + type.scale(), type.scale(), null, null);
            case "BOOLEAN" -> new JdbcType("BOOLEAN", Types.BOOLEAN, 1, null, null, null);
            case "XML" -> new JdbcType("XML", Types.OTHER, 0, null, null, 0);
            case "REFERENCE" -> new JdbcType("\"SYSIBM\".\"REFERENCE\"", Types.REF, 0, null, null, null);
            // An unrecognised built-in name keeps its own name, with type OTHER and the catalog
            // length as its size.
            default -> new JdbcType(type.typeName(), Types.OTHER, type.length(), null, null, null);
        };
    }

    private static JdbcType forNumeric(CatalogType type) {
        return switch (type.typeName()) {
            case "SMALLINT" -> new JdbcType("SMALLINT", Types.SMALLINT, 5, 0, 10, null);
            case "INTEGER" -> new JdbcType("INTEGER", Types.INTEGER, 10, 0, 10, null);
            case "BIGINT" -> new JdbcType("BIGINT", Types.BIGINT, 19, 0, 10, null);
            // DECIMAL takes its precision from length and its digits from scale, so length 10 with
            // scale 2 gives 10 and 2.
            case "DECIMAL" -> new JdbcType("DECIMAL", Types.DECIMAL, type.length(), type.scale(), 10, null);
            // REAL and DOUBLE report radix 2, so by the JDBC NUM_PREC_RADIX convention their sizes
            // count binary digits; the integer types and DECIMAL use radix 10.
            case "REAL" -> new JdbcType("REAL", Types.REAL, 24, null, 2, null);
            case "DOUBLE" -> new JdbcType("DOUBLE", Types.DOUBLE, 53, null, 2, null);
            // Only DECFLOAT arrives here: a length of 8 gives precision 16, and any other length
            // gives 34.
            default -> new JdbcType("DECFLOAT", Types.OTHER, type.length() == 8 ? 16 : 34, null, 10, null);
        };
    }

    private static JdbcType forCharacter(CatalogType type) {
        int bytes = type.length();
        // CLOB is excluded, so a CLOB with codepage 0 still maps to a character CLOB, and the
        // default branch below handles only LONG VARCHAR.
        if (type.codepage() == BIT_DATA_CODEPAGE && !"CLOB".equals(type.typeName())) {
            return switch (type.typeName()) {
                case "CHARACTER" -> new JdbcType("CHAR () FOR BIT DATA", Types.BINARY, bytes, null, null, bytes);
                case "VARCHAR" -> new JdbcType("VARCHAR () FOR BIT DATA", Types.VARBINARY, bytes, null, null, bytes);
                default -> new JdbcType("LONG VARCHAR FOR BIT DATA", Types.LONGVARBINARY, bytes, null, null, bytes);
            };
        }
        // The size in characters prefers stringUnitsLength, while the octet length stays the byte
        // length: VARCHAR length 40 with stringUnitsLength 10 gives columnSize 10 and
        // charOctetLength 40.
        Integer characters = type.stringUnitsLength() != null ? type.stringUnitsLength() : bytes;
        return switch (type.typeName()) {
            case "CHARACTER" -> new JdbcType("CHAR", Types.CHAR, characters, null, null, bytes);
            case "VARCHAR" -> new JdbcType("VARCHAR", Types.VARCHAR, characters, null, null, bytes);
            case "LONG VARCHAR" -> new JdbcType("LONG VARCHAR", Types.LONGVARCHAR, characters, null, null, bytes);
            default -> new JdbcType("CLOB", Types.CLOB, characters, null, null, bytes);
        };
    }

    private static JdbcType forGraphic(CatalogType type) {
        // Both columnSize and charOctetLength are twice the catalog length, so VARGRAPHIC length
        // 50 gives 100 for each. The Db2 type name is kept, and DBCLOB lands in the CLOB default.
        int bytes = type.length() * 2;
        int dataType = switch (type.typeName()) {
            case "GRAPHIC" -> Types.CHAR;
            case "VARGRAPHIC" -> Types.VARCHAR;
            case "LONG VARGRAPHIC" -> Types.LONGVARCHAR;
            default -> Types.CLOB;
        };
        return new JdbcType(type.typeName(), dataType, bytes, null, null, bytes);
    }

    /**
     * Size is the representation's raw length, while decimalDigits, radix and charOctetLength
     * follow its type name. A distinct type over DECIMAL length 10 scale 2 gives 10, 2, 10 and
     * null; one over VARGRAPHIC length 20 gives columnSize 20 with charOctetLength 40. TIMESTAMP
     * reports 6 decimal digits here whatever its scale.
     */
    private static JdbcType forUserDefined(String qualifiedName, int dataType, CatalogType representation) {
        Integer decimalDigits = switch (representation.typeName()) {
            case "SMALLINT", "INTEGER", "BIGINT", "TIME" -> 0;
            case "DECIMAL" -> representation.scale();
            case "TIMESTAMP" -> 6;
            default -> null;
        };
        Integer radix = switch (representation.typeName()) {
            case "SMALLINT", "INTEGER", "BIGINT", "DECIMAL" -> 10;
            case "REAL", "DOUBLE" -> 2;
            default -> null;
        };
        Integer charOctetLength = switch (representation.typeName()) {
            case "CHARACTER", "VARCHAR", "LONG VARCHAR", "CLOB", "BLOB" -> representation.length();
            case "GRAPHIC", "VARGRAPHIC", "LONG VARGRAPHIC", "DBCLOB" -> representation.length() * 2;
            default -> null;
        };
        return new JdbcType(qualifiedName, dataType, representation.length(), decimalDigits, radix, charOctetLength);
    }

}
