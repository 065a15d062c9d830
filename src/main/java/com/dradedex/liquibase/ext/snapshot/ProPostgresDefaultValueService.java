/*
 * Turns Postgres column defaults that look like function calls into DatabaseFunction values, and
 * applies only with a valid Pro license on a Postgres database.
 */
package com.dradedex.liquibase.ext.snapshot;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.CockroachDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.PostgresDefaultValueService;
import liquibase.statement.DatabaseFunction;

public class ProPostgresDefaultValueService implements PostgresDefaultValueService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // A CockroachDatabase is rejected even when it is also a PostgresDatabase.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return 2;
        }
        return -1;
    }

    @Override
    public Object processDefaultValue(Object defaultValue) {
        if (defaultValue instanceof String) {
            String stringVal = (String) defaultValue;

            // A string containing "(", such as "now()", becomes a DatabaseFunction. Strings
            // without one and non-string values are returned unchanged.
            if (stringVal.contains("(")) {
                defaultValue = new DatabaseFunction(stringVal);
            }
        }

        return defaultValue;
    }

}
