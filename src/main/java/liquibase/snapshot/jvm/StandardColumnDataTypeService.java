package liquibase.snapshot.jvm;

import liquibase.database.Database;
import liquibase.structure.core.Column;

/**
 * The host's handling of a snapshotted column's data type as a prioritized service. Subclasses
 * take over for particular databases.
 */
public class StandardColumnDataTypeService {

    public int getPriority(Database database) {
        return 1;
    }

    /**
     * Whether the type takes no size or precision, as the database declares it.
     */
    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        return database.dataTypeIsNotModifiable(typeName);
    }

    /**
     * The column size the snapshot keeps; the standard service keeps the reported size.
     */
    public Integer sanitizeColumnSize(String typeName, Integer columnSize, Column column, Database database) {
        return columnSize;
    }
}
