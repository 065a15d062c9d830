/*
 * Simplifies Oracle index expressions that call a schema-qualified function by dropping the schema
 * when it matches the database's default schema. getPriority and supports enable the service only
 * for Oracle with a valid pro license. Any expression that does not match the pattern is returned
 * unchanged.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.IndexExpressionService;

public class ProIndexExpressionService implements IndexExpressionService {
    /**
     * The pattern matches a quoted schema, a dot, a quoted name, and then "(" followed by the
     * rest. DOTALL lets the arguments span several lines.
     */
    private static final Pattern SCHEMA_QUALIFIED_FUNCTION = Pattern.compile(
            "^\"([^\"]+)\"\\.\"([^\"]+)\"(\\(.*)$",
            Pattern.DOTALL);

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }

        if (database instanceof OracleDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return (database instanceof OracleDatabase) && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String processExpression(String expression, Database database) {
        // Null and empty input are returned as they are.
        if (expression == null || expression.isEmpty()) {
            return expression;
        }

        Matcher m = SCHEMA_QUALIFIED_FUNCTION.matcher(expression);
        if (!m.matches()) {
            return expression;
        }

        String functionSchema = m.group(1);
        String functionName = m.group(2);
        String remainder = m.group(3);
        String defaultSchema = database.getDefaultSchemaName();

        // Drop the schema qualifier when it is the default schema
        if (defaultSchema != null && functionSchema.equalsIgnoreCase(defaultSchema)) {
            return "\"" + functionName + "\"" + remainder;
        }
        return expression;
    }
}
