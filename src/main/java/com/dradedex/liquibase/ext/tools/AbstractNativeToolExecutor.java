package com.dradedex.liquibase.ext.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

/**
 * An executor a changeset picks with runWith: it hands the SQL of each change to a native tool
 * runner instead of the JDBC connection. Queries made while the changeset runs still go through
 * JDBC.
 */
public abstract class AbstractNativeToolExecutor extends JdbcExecutor {

    /**
     * Set by modifyChangeSet and handed to each runner as it is. It stays null when no changeset
     * was given.
     */
    private ChangeSet changeSet;

    @Override
    public abstract String getName();

    /**
     * The runner that executes the given SQL of the changeset.
     */
    protected abstract NativeExecutorRunner createRunner(ChangeSet changeSet, Sql[] sql);

    @Override
    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    @Override
    public void modifyChangeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    @Override
    public void execute(Change change, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // A change that generates no statements runs nothing.
        SqlStatement[] statements = change.generateStatements(database);
        run(statements == null ? new SqlStatement[0] : statements, sqlVisitors);
    }

    @Override
    public void execute(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        run(new SqlStatement[]{sql}, sqlVisitors);
    }

    private void run(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        List<Sql> sqlList = new ArrayList<>();
        for (SqlStatement statement : statements) {
            // A statement that may be skipped is dropped when no generator supports it on this
            // database, instead of failing.
            if (statement.skipOnUnsupported() && !SqlGeneratorFactory.getInstance().supports(statement, database)) {
                continue;
            }
            Sql[] generated = SqlGeneratorFactory.getInstance().generateSql(statement, database);
            if (generated == null) {
                continue;
            }
            for (Sql sql : generated) {
                if (sql != null) {
                    sqlList.add(applyVisitors(sql, sqlVisitors));
                }
            }
        }
        // With no SQL left, no runner is made and no tool process starts.
        if (sqlList.isEmpty()) {
            return;
        }
        NativeExecutorRunner runner = createRunner(changeSet, sqlList.toArray(new Sql[0]));
        Scope.getCurrentScope().getLog(getClass()).fine("Running " + sqlList.size() + " statement(s) with "
                + runner.getIntegrationDisplayName());
        try {
            runner.executeCommand(database);
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    private Sql applyVisitors(Sql sql, List<SqlVisitor> sqlVisitors) {
        String text = sql.toSql();
        // A null visitor list counts as no visitors. Visitors apply in list order, each to the
        // text the one before it produced.
        for (SqlVisitor visitor : sqlVisitors == null ? Collections.<SqlVisitor>emptyList() : sqlVisitors) {
            text = visitor.modifySql(text, database);
        }
        // Rebuilt as plain text, keeping the end delimiter and the affected objects of the
        // generated SQL.
        return new UnparsedSql(text, sql.getEndDelimiter(),
                sql.getAffectedDatabaseObjects().toArray(new DatabaseObject[0]));
    }
}
