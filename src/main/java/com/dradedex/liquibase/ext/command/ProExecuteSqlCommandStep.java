/*
 * Runs the execute-sql command inside a scope that holds the global strip-comments setting, and
 * hands off to the host unless that setting is explicitly false. When comments are kept, it splits
 * the script itself and runs SELECT statements as queries and all other statements as plain
 * statements. It then commits once and returns the combined text both as the output result and on
 * the output stream.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.ExecuteSqlCommandStep;
import liquibase.database.Database;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawSqlStatement;
import liquibase.util.StringUtil;

@CommandOverride(override = ExecuteSqlCommandStep.class)
public class ProExecuteSqlCommandStep extends liquibase.command.core.ExecuteSqlCommandStep {

    static final String STRIP_COMMENTS_KEY = "stripCommentsKey";

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The setting is read once here and passed down through the scope rather than as a
        // parameter.
        Scope.child(STRIP_COMMENTS_KEY, LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue(), () ->
            executeSql(resultsBuilder));
    }

    /**
     * liquibase-core 4.33 always strips comments and reads no scope value: it runs unless the value
     * in scope keeps the comments, in which case the statements are split and run here, in the
     * host's output form.
     */
    private void executeSql(CommandResultsBuilder resultsBuilder) throws Exception {
        // Only an explicit false keeps comments; true and a missing value both go to the host.
        if (!Boolean.FALSE.equals(Scope.getCurrentScope().get(STRIP_COMMENTS_KEY, Boolean.class))) {
            super.run(resultsBuilder);
            return;
        }
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final Database database = (Database) commandScope.getDependency(Database.class);
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        final String sqlText = getSqlScript(commandScope.getArgumentValue(SQL_ARG), commandScope.getArgumentValue(SQLFILE_ARG));
        final StringBuilder out = new StringBuilder();
        // processMultiLineSQL is given stripComments false and splitStatements true, so each
        // statement keeps its comments and is cut at the command's end delimiter.
        for (String sql : StringUtil.processMultiLineSQL(sqlText, false, true, determineEndDelimiter(commandScope), null)) {
            // Comments are stripped only for this check, so a statement with a leading comment
            // before SELECT still runs as a query while its text stays intact.
            if (StringUtil.stripComments(sql).trim().toUpperCase().startsWith("SELECT")) {
                out.append("Output of ").append(sql).append(":\n");
                final List<Map<String, ?>> rows = executor.queryForList(new RawSqlStatement(sql));
                if (!rows.isEmpty()) {
                    // The header comes from the first row's keys, and each row prints its values
                    // in its own order with a trailing separator. Example: a row {ID=1, NAME=a}
                    // gives 'ID | NAME |' and then '1 | a | '.
                    out.append(String.join(" | ", rows.get(0).keySet())).append(" |\n");
                }
                for (Map<String, ?> row : rows) {
                    row.values().forEach(value -> out.append(value).append(" | "));
                    out.append("\n");
                }
            } else {
                executor.execute(new RawSqlStatement(sql));
                out.append("Successfully Executed: ").append(sql).append("\n");
            }
            out.append("\n");
        }
        // There is a single commit after all statements; a statement that throws ends the method
        // before this commit is reached.
        database.commit();
        // The same text is stored as the output result and also written as UTF-8 to the output
        // stream.
        resultsBuilder.addResult("output", out.toString());
        resultsBuilder.getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
    }

}
