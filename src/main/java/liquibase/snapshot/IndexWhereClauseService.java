package liquibase.snapshot;

import java.util.Collection;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.structure.core.Index;

/**
 * Reads the WHERE clause of partial indexes into the snapshotted indexes.
 */
public interface IndexWhereClauseService {

    int getPriority(Database database);

    boolean supports(Database database);

    void enrichIndexes(Collection<Index> indexes, Database database, DatabaseSnapshot snapshot) throws DatabaseException;
}
