package liquibase.structure;

/**
 * Marks a database object whose nested objects a snapshot or diff expands. liquibase-core 4.33 has no such
 * interface and never reads it; the extension's object types carry it.
 */
public interface ExpandsNestedObjects {
}
