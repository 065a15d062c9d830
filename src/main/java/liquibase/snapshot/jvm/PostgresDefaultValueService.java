package liquibase.snapshot.jvm;

import liquibase.database.Database;

/**
 * Turns a PostgreSQL column default as read from the database into the value the snapshot holds.
 */
public interface PostgresDefaultValueService {

    int getPriority(Database database);

    Object processDefaultValue(Object defaultValue);
}
