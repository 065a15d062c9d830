package liquibase.diff.output.changelog;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.util.DependencyUtil;

/**
 * Reads one database's catalog for the dependencies between its objects (views, stored logic, system catalog) so
 * generated changelogs can order them, and ranks object types. Found through {@link DatabaseDependencyParserFactory}.
 */
public interface DatabaseDependencyParser {

    /**
     * Matches a name followed by "(", with at most one qualifier. In a.b.c( it finds "b.c".
     * Keywords and built-ins written before a parenthesis, such as COALESCE(, match too.
     */
    Pattern FUNCTION_CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_$#]*(?:\\.[A-Za-z_][A-Za-z0-9_$#]*)?)\\s*\\(");

    boolean supports(Database database);

    void addSystemCatalogDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addViewDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void addStoredProcedureDependencies(DependencyUtil.DependencyGraph graph, List<String> schemas);

    void calculateDependencyLevels(DependencyUtil.DependencyGraph graph, List<String> schemas);

    int getTypeRank(DatabaseObject obj);

    /**
     * The names of the functions an expression calls, e.g. "APP.NORMALIZE" for {@code "APP"."NORMALIZE"(NAME)};
     * empty when it calls none.
     */
    default Set<String> extractFunctionReferences(String expression) {
        if (expression == null) {
            return Collections.emptySet();
        }
        Set<String> names = new LinkedHashSet<>();
        // Quotes are removed first so that "APP"."NORMALIZE"( matches as APP.NORMALIZE.
        Matcher matcher = FUNCTION_CALL.matcher(expression.replace("\"", ""));
        while (matcher.find()) {
            // The set keeps first-seen order and lists a repeated call once.
            names.add(matcher.group(1));
        }
        // The empty result is immutable; callers should not add to it.
        return names.isEmpty() ? Collections.emptySet() : names;
    }

    /**
     * The name a stored logic object has in the dependency graph.
     */
    default String convertStoredLogicObjectName(String schemaName, String objectName) {
        // Gives the same dotted form that extractFunctionReferences yields, e.g. APP.NORMALIZE. A
        // null schema gives the bare name.
        return schemaName == null ? objectName : schemaName + "." + objectName;
    }
}
