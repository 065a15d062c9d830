package liquibase.structure;

/**
 * Keeps the body text of a database object. liquibase-core 4.33 has no such service and never calls one: its
 * stored logic keeps the body as a plain attribute.
 */
public interface BodyTextStore {

    int getPriority();

    /**
     * The body is keyed by its owning object, so each object keeps its own text.
     */
    void setBody(DatabaseObject owner, String body);

    String getBody(DatabaseObject owner);
}
