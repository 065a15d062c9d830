package liquibase.sqlgenerator;

/**
 * Strips trailing comments and whitespace from a SQL body. liquibase-core 4.33 has no such service and never
 * calls one; it uses the static StringUtil.stripSqlCommentsAndWhitespacesFromTheEnd instead.
 */
public interface SqlBodyStripperService {

    /**
     * Higher-priority implementations are meant to be preferred; no ordering rule is shown here.
     */
    int getPriority();

    /**
     * Takes the SQL body and returns it with trailing comments and whitespace removed.
     */
    String stripSqlCommentsAndWhitespacesFromTheEnd(String sql);
}
