package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.ForeignKey;

/**
 * Sets whether a snapshotted foreign key is validated (enforced) by the database.
 */
public interface ForeignKeyValidateService {

    int getPriority(Database database);

    void setValidateStatus(Database database, ForeignKey foreignKey, CachedRow cachedRow) throws DatabaseException;
}
