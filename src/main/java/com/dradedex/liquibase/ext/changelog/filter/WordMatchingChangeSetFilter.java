package com.dradedex.liquibase.ext.changelog.filter;

/**
 * Matches the words of an expression attribute (such as a context expression "(a or b) and !c"): operators,
 * negations and parentheses are not values, so the attribute and the filter are split into their words.
 */
public abstract class WordMatchingChangeSetFilter extends SimpleAttributeChangeSetFilter {

    protected WordMatchingChangeSetFilter(String attributeName, String filterExpression) {
        super(attributeName, filterExpression);
    }

    @Override
    protected String[] splitAttributeValue(String rawValue) {
        // "(a or b) and !c" splits into "", "a", "or", "b", "and", "!c": the opening parenthesis
        // leaves a leading empty word.
        return rawValue.split("[\\s,()]+");
    }

    @Override
    protected String stripTokenPrefixes(String token) {
        String stripped = token;
        // Loops so stacked prefixes such as "!@x" all go; a lone "!" becomes empty.
        while (stripped.startsWith("@") || stripped.startsWith("!")) {
            stripped = stripped.substring(1).trim();
        }
        return stripped;
    }

    @Override
    protected boolean isNoiseToken(String lowercasedToken) {
        // The token arrives lowercased, so "AND" and "Or" are noise too.
        return "and".equals(lowercasedToken) || "or".equals(lowercasedToken) || "not".equals(lowercasedToken);
    }
}
