/*
 * Offers null-tolerant string helpers that condition text can call bare, because Condition
 * reflects over every public method here and prefixes calls with "FlowStringUtil.".
 */
package com.dradedex.liquibase.ext.flow.condition;

import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class FlowStringUtil {

    public static boolean contains(String value, String containsValue) {
        return StringUtil.contains(value, containsValue);
    }

    public static boolean containsIgnoreCase(String value, String containsValue) {
        return StringUtils.containsIgnoreCase(value, containsValue);
    }

    public static boolean equalsIgnoreCase(String firstValue, String secondValue) {
        // Null and empty values count as equal here, so a null compared with "" yields true.
        return StringUtil.equalsIgnoreCaseAndEmpty(firstValue, secondValue);
    }

    public static boolean startsWith(String value, String startsWith) {
        return StringUtil.startsWith(value, startsWith);
    }

    public static boolean endsWith(String value, String endsWith) {
        return StringUtil.endsWith(value, endsWith);
    }

    public static boolean isEmpty(String value) {
        return StringUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtil.isNotEmpty(value);
    }

    public static String trim(String value) {
        // Blank or null input yields null, not an empty string.
        return StringUtil.trimToNull(value);
    }

    public static String toLowerCase(String value) {
        // Case is mapped with the root locale, so the result does not change with the default
        // locale.
        return StringUtils.toRootLowerCase(value);
    }

    public static String toUpperCase(String value) {
        return StringUtils.toRootUpperCase(value);
    }
}
