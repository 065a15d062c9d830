package liquibase.structure;

/**
 * Names the nested object types a database object expands into. liquibase-core 4.33 has no such interface
 * and never reads it; the extension's object types carry it.
 */
public interface ExpandsToNestedTypes {

    /**
     * Returns the types to include when this object's nested objects are expanded.
     */
    Class<? extends DatabaseObject>[] getNestedTypesToInclude();
}
