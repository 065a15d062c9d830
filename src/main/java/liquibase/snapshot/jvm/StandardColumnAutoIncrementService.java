package liquibase.snapshot.jvm;

import liquibase.database.Database;

/**
 * The host's column auto-increment handling as a prioritized service: reads sequence and
 * identity information the standard way. Subclasses take over for particular databases.
 */
public class StandardColumnAutoIncrementService extends ColumnAutoIncrementService {

    public int getPriority(Database database) {
        return 1;
    }

    /**
     * Drops what was cached for an earlier snapshot; the standard service caches nothing.
     */
    public void clearCache() {
    }
}
