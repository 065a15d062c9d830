package liquibase.snapshot.jvm;

import java.util.List;

import liquibase.database.Database;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

/**
 * Fills a snapshotted primary key from its metadata rows.
 */
public interface PrimaryKeySnapshotPopulator {

    int getPriority(Database database);

    boolean supports(Database database);

    void populatePrimaryKey(PrimaryKey primaryKey, List<CachedRow> rows, Table table, Database database);
}
