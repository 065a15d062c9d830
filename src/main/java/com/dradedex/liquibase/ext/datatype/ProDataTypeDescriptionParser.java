package com.dradedex.liquibase.ext.datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import liquibase.datatype.DataTypeDescriptionParser;
import liquibase.datatype.ParsedDataType;
import liquibase.util.StringUtil;

/**
 * The Pro SQL syntax admits many variations of data type definitions, such as:
 * <dl>
 * <dd>DOUBLE PRECISION IDENTITY(157, 10)</dd>
 * <dd>NUMERIC(10, 5)</dd>
 * <dd>VARCHAR(423)</dd>
 * <dd>CHAR VARYING</dd>
 * </dl>
 * This class takes a best guess at extracting out:
 * <ul>
 * <li>DATA_TYPE</li>
 * <li>ADDITIONAL_INFORMATION</li>
 * <li>IS_AUTO_INCREMENT (using either "IDENTITY" or "IDENTITY(x, y)")</li>
 * <li>PARAMETERS (if any)</li>
 * </ul>
 * <p>
 * Additionally, this parser needs special handling for both property placeholders (like ${default_logfile_size})
 * as well as confusing data types such as "LONG".
 */
@SuppressWarnings("java:S1192")
public class ProDataTypeDescriptionParser implements DataTypeDescriptionParser {

    /**
     * Shared zero-length arrays returned whenever nothing is found, so no new empty array is built
     * per parse.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final String[][] EMPTY_PROPERTIES = new String[0][];

    /**
     * Matches only when the whole definition is one placeholder, such as "${size}"; text before or
     * after it fails the match.
     */
    private final static Pattern PROPERTY_PLACEHOLDER = Pattern.compile("^\\$\\{.*}$");

    /**
     * Needs at least one character before the opening paren, so "(10)" on its own is not stripped.
     */
    private final static Pattern HAS_PARENS = Pattern.compile(".+\\(.*\\).*");
    /**
     * Greedy, so everything from the first "(" to the last ")" goes, together with the whitespace
     * just before it.
     */
    private final static Pattern STRIP_PARENS = Pattern.compile("\\s*\\(.*\\)");
    private final static Pattern HAS_CURLIES = Pattern.compile(".+\\{.*");
    private final static Pattern STRIP_CURLIES = Pattern.compile("\\s*\\{.*");

    /**
     * Pattern needed to filter out the word Identity in case someone uses it.
     */
    private final static Pattern IDENTITY_SUFFIX = Pattern.compile(" identity$", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern needed to detect if additional_information is present
     */
    private final static Pattern WHITESPACE_SPLIT = Pattern.compile("\\s+");


    /**
     * Decides whether parameters are read from the raw definition, which still holds its parens
     * and curly braces.
     */
    private final static Pattern HAS_PARAMS = Pattern.compile(".+\\s*\\(.*\\).*");
    /**
     * Reluctant, so only the text up to the first "(" is dropped.
     */
    private final static Pattern PARAMS_OPEN = Pattern.compile(".*?\\(");
    /**
     * Drops from the first ")" onward, so "NUMERIC(10, 5) IDENTITY(1, 1)" yields only "10, 5".
     */
    private final static Pattern PARAMS_CLOSE = Pattern.compile("\\).*");

    /**
     * Unlike HAS_CURLIES, a leading "{" counts here, so properties are read even when there is no
     * type name before them.
     */
    private final static Pattern HAS_CURLY_PROPS = Pattern.compile(".*\\{.*");
    private final static Pattern CURLIES_OPEN = Pattern.compile(".*?\\{");
    private final static Pattern CURLIES_CLOSE = Pattern.compile("\\}.*");

    /**
     * The pairs of characters Pro recognizes as valid delimiters within types, such as "MS Access".
     */
    private final static String[][] QUOTE_PAIRS = {
            // double-quotes
            {"\"", "\""},
            // square brackets
            {"[", "]"},
            // backticks
            {"`", "`"},
            // single quotes
            {"'", "'"},
    };

    /**
     * Parsed results, keyed by the type definition.
     */
    private final ConcurrentHashMap<String, ParsedDataType> cache = new ConcurrentHashMap<>();

    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public ParsedDataType parse(String dataTypeDefinition) {
        // A null definition yields an empty result, which is not cached.
        if (dataTypeDefinition == null) {
            return new ParsedDataType(false, null, null,
                    false, EMPTY_STRINGS, EMPTY_PROPERTIES);
        }
        // Each distinct definition string is parsed once; later calls return the same cached
        // instance.
        return cache.computeIfAbsent(dataTypeDefinition, this::doParse);
    }

    private ParsedDataType doParse(String definition) {
        // A placeholder is returned as the whole type name, with no params or properties, before
        // any stripping could break it apart.
        if (PROPERTY_PLACEHOLDER.matcher(definition).matches()) {
            // Standard approach for property placeholders as a type name.
            return new ParsedDataType(true, definition, null,
                    false, EMPTY_STRINGS, EMPTY_PROPERTIES);
        }

        // For an invocation with form "FOO(423)" or "FOO(350,70)" strip out the parenthetical part.
        String name = stripParenthesizedContent(definition);

        // Runs after the paren strip, so "VARCHAR(10){a:b}" becomes "VARCHAR" and not
        // "VARCHAR(10)".
        name = stripCurlyBraceContent(name);

        // If this type definition indicates identity, strip out the word so it isn't part of the type name.
        boolean autoIncrement = name.toLowerCase(Locale.US).endsWith(" identity");
        // The name is lowercased here, so a type marked IDENTITY comes out in lower case while
        // others keep their case.
        if (autoIncrement) {
            name = IDENTITY_SUFFIX.matcher(name.toLowerCase(Locale.US)).replaceFirst("");
        }

        // We filter pairs of delimiters, such as double-quotes, bracketing the type name.
        name = unquoteIdentifier(name);

        String additionalInfo = null;

        // The duplicate "for bit data" is collapsed before splitting, so the extra info holds only
        // one copy.
        String[] nameAndInfo = splitAdditionalInfo(collapseRepeatedForBitData(name));
        name = nameAndInfo[0];
        if (nameAndInfo.length > 1) {
            additionalInfo = nameAndInfo[1];
        }

        // Params and properties come from the original definition, because the name has already
        // lost its parens and braces.
        String[] params = extractParams(definition);
        String[][] properties = extractProperties(definition);

        return new ParsedDataType(false, name,
                additionalInfo,
                autoIncrement,
                params, properties);
    }

    private String stripParenthesizedContent(String name) {
        if (HAS_PARENS.matcher(name).matches()) {
            return STRIP_PARENS.matcher(name).replaceFirst("");
        }
        return name;
    }

    private String stripCurlyBraceContent(String name) {
        if (HAS_CURLIES.matcher(name).matches()) {
            return STRIP_CURLIES.matcher(name).replaceFirst("");
        }
        return name;
    }

    /**
     * We need to handle cases like "[MyTypeName]". If we see one of the understood starting delimiters, look for a
     * corresponding ending delimiter. If that ending delimiter occurs exactly once, the delimiters are removed and
     * any text after them is kept; otherwise the text is passed along unaltered.
     */
    private String unquoteIdentifier(String name) {
        for (String[] quotePair : QUOTE_PAIRS) {
            String open = quotePair[0];
            String close = quotePair[1];
            if (name.startsWith(open)) {
                // The search starts after the opener, so for symmetric pairs such as quotes the
                // opener is not taken as the closer.
                int closeIdx = name.indexOf(close, open.length());
                if (closeIdx != -1) {
                    // Make sure the ending delimiter does not occur again, otherwise
                    // we just switch to using the full given name.
                    if (name.indexOf(close, closeIdx + close.length()) == -1) {
                        // For "[My Type] extra" the result is "My Type extra", since text after
                        // the closer is kept.
                        return name.substring(open.length(), closeIdx)
                                + name.substring(closeIdx + close.length());
                    }
                }
            }
        }
        return name;
    }

    /**
     * Removes a duplicated "FOR BIT DATA" suffix, if present.
     */
    private static String collapseRepeatedForBitData(String name) {
        String forBitData = " for bit data";
        String lower = name.toLowerCase(Locale.ROOT).trim();
        if (lower.endsWith(forBitData + forBitData)) {
            // For "X FOR BIT DATA FOR BIT DATA" the trimmed name is cut by 13 characters and
            // becomes "X FOR BIT DATA".
            return name.trim().substring(0, lower.length() - forBitData.length());
        }
        return name;
    }

    /**
     * Handle the case where additional info is spotted after the data type name. Do our best to
     * avoid trashing types like "CHARACTER VARYING" or "LONG VARBINARY".
     */
    private String[] splitAdditionalInfo(String name) {
        String lower = name.toLowerCase(Locale.US);
        // These multi-word names stay whole with no additional info; anything after them stays in
        // the name.
        if (lower.startsWith("bit varying")
                || lower.startsWith("character varying")
                || lower.startsWith("long varchar")
                || lower.startsWith("long vargraphic")
                || lower.startsWith("long nvarchar")
                || lower.startsWith("long binary")
                || lower.startsWith("long varbinary")) {
            return new String[]{name};
        }
        // A limit of 2 keeps the first word as the name and everything after the first run of
        // whitespace as one info string.
        return WHITESPACE_SPLIT.split(name.trim(), 2);
    }

    private String[] extractParams(String definition) {
        String[] params;
        if (HAS_PARAMS.matcher(definition).matches()) {
            String paramStr = PARAMS_OPEN.matcher(definition).replaceFirst("");
            paramStr = PARAMS_CLOSE.matcher(paramStr).replaceFirst("");
            String[] raw = paramStr.split(",");
            List<String> result = new ArrayList<>(raw.length);
            for (String param : raw) {
                // Blank entries are dropped, so "(10,,5)" gives ["10", "5"] and "()" gives no
                // params.
                param = StringUtil.trimToNull(param);
                if (param != null) {
                    result.add(param);
                }
            }
            params = result.isEmpty() ? EMPTY_STRINGS : result.toArray(EMPTY_STRINGS);
        } else {
            params = EMPTY_STRINGS;
        }
        return params;
    }

    private String[][] extractProperties(String definition) {
        String[][] properties;
        if (HAS_CURLY_PROPS.matcher(definition).matches()) {
            String propStr = CURLIES_OPEN.matcher(definition).replaceFirst("");
            propStr = CURLIES_CLOSE.matcher(propStr).replaceFirst("");
            String[] raw = propStr.split(",");
            List<String[]> result = new ArrayList<>(raw.length);
            for (String param : raw) {
                param = StringUtil.trimToNull(param);
                if (param != null) {
                    // Only the first colon separates, so "a:b:c" gives key "a" and value "b:c";
                    // entries with no colon are dropped.
                    String[] kv = param.split(":", 2);
                    if (kv.length == 2) {
                        result.add(kv);
                    }
                }
            }
            properties = result.isEmpty() ? EMPTY_PROPERTIES : result.toArray(EMPTY_PROPERTIES);
        } else {
            properties = EMPTY_PROPERTIES;
        }
        return properties;
    }

}
