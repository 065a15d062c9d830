package liquibase.snapshot.jvm;

import java.util.Collection;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.Relation;

/**
 * Reads the kind of index (e.g. FULLTEXT, SPATIAL) into snapshotted indexes and gives the keyword
 * that creates it.
 */
public interface IndexTypeService {

    int getPriority(Database database);

    void enrichIndexTypes(Collection<Index> indexes, Relation relation, Database database);

    String getCreateIndexTypeKeyword(String using, Database database);
}
