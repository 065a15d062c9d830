package com.dradedex.liquibase.ext.snapshot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.VirtualColumnExpressionService;

/**
 * Pro module implementation for VirtualColumnExpressionService that strips schema qualifiers for the default schema
 * from Oracle virtual column expressions.
 * 
 * <p>This service has priority 51 for Oracle databases with a valid Pro license.
 * 
 * <p>The main purpose of this class is to process the virtual column expressions to remove
 * schema qualifications that match the default schema.
 * This enables diff matching when comparing generated column expressions.
 * 
 * @see VirtualColumnExpressionService
 */
public class ProVirtualColumnExpressionService implements VirtualColumnExpressionService {
    
  
    /**
     * Matches only a fully quoted "SCHEMA"."OBJECT" pair; unquoted or partly quoted names pass
     * through unchanged.
     */
    private static final Pattern SCHEMA_QUALIFIED_IDENTIFIER = 
        Pattern.compile("\"([^\"]+)\"\\.\"([^\"]+)\"");
    
    /** {@inheritDoc} */
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // -1 takes this service out of selection when the license is invalid or the database
            // is not Oracle.
            return -1;
        }
        if (database instanceof OracleDatabase) {
            return 51;
        }
        return -1;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean supports(Database database) {
        return (database instanceof OracleDatabase) 
            && LicenseServiceUtils.isProLicenseValid();
    }
    
    /** {@inheritDoc} */
    @Override
    public String processExpression(String expression, Database database) {
        if (expression == null || expression.isEmpty()) {
            return expression;
        }

        // Get the default schema name
        String defaultSchema = database.getDefaultSchemaName();
        // Without a default schema there is nothing to compare against, so the expression is
        // returned as is.
        if (defaultSchema == null) {
            return expression;
        }
        
        // This matches quoted "SCHEMA"."OBJECT" identifiers
        Matcher matcher = SCHEMA_QUALIFIED_IDENTIFIER.matcher(expression);
        StringBuilder result = new StringBuilder();
        
        while (matcher.find()) {
            String schemaInExpression = matcher.group(1);
            String objectName = matcher.group(2);
            
            // Only strip the default schema qualifier
            if (schemaInExpression.equalsIgnoreCase(defaultSchema)) {
                // Replace "SCHEMA"."OBJECT" with just "OBJECT" (quoted but no schema)
                matcher.appendReplacement(result, Matcher.quoteReplacement("\"" + objectName + "\""));
            } else {
                // Preserve the original qualified identifier (tables in other schemas for example)
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            }
        }
        
        // Appends the text after the last match; with no matches the result equals the input.
        matcher.appendTail(result);
        return result.toString();
    }
}
