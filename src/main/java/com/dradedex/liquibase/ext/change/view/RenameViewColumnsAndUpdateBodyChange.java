package com.dradedex.liquibase.ext.change.view;

import com.dradedex.liquibase.ext.statement.view.RenameViewColumnStatement;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateViewStatement;
import liquibase.statement.core.DropViewStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Renames columns of a view and then gives it a new body; supported only on Postgres. oldColumnNames and
 * newColumnNames are comma-joined and index-aligned. CREATE OR REPLACE VIEW cannot remove columns, so
 * recreateView names the direction (FORWARD or ROLLBACK) in which the view is dropped and created instead.
 * Rolled back by the reverse renames and the old body.
 */
@Getter
@Setter
@DatabaseChange(name = "renameViewColumnsAndUpdateBody", description = "Rename columns of a view and update its body", priority = 5)
public class RenameViewColumnsAndUpdateBodyChange extends AbstractChange {

    /**
     * Compared ignoring case, so "forward" and "Rollback" are accepted too.
     */
    private static final String FORWARD = "FORWARD";
    private static final String ROLLBACK = "ROLLBACK";

    private String catalogName;
    private String schemaName;
    private String viewName;
    private String oldColumnNames;
    private String newColumnNames;
    private String oldBody;
    private String newBody;
    private String recreateView;

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = super.validate(database);
        errors.checkRequiredField("viewName", viewName);
        errors.checkRequiredField("newBody", newBody);
        // split trims and cuts on commas with any spaces around them, so "a, b" and "a,b" both
        // count two names; null or blank counts zero, so leaving both lists out passes.
        if (split(oldColumnNames).length != split(newColumnNames).length) {
            errors.addError("oldColumnNames and newColumnNames must name the same number of columns");
        }
        // Null means neither direction drops and recreates the view.
        if (recreateView != null && !FORWARD.equalsIgnoreCase(recreateView) && !ROLLBACK.equalsIgnoreCase(recreateView)) {
            errors.addError("recreateView must be FORWARD or ROLLBACK");
        }
        return errors;
    }

    @Override
    public String getConfirmationMessage() {
        return "Columns of view '" + viewName + "' renamed and body updated.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        List<SqlStatement> statements = new ArrayList<>();
        String[] oldNames = split(oldColumnNames);
        String[] newNames = split(newColumnNames);
        // Renames come first, so the new body's column names match the view's when it is replaced.
        for (int i = 0; i < oldNames.length && i < newNames.length; i++) {
            statements.add(new RenameViewColumnStatement(catalogName, schemaName, viewName, oldNames[i], newNames[i]));
        }
        // Only FORWARD drops and recreates here; ROLLBACK leaves the forward run as a replace and
        // becomes FORWARD in the inverse.
        boolean recreate = FORWARD.equalsIgnoreCase(recreateView);
        if (recreate) {
            statements.add(new DropViewStatement(catalogName, schemaName, viewName));
        }
        // Right after a drop there is nothing to replace; otherwise the view is replaced in place.
        statements.add(new CreateViewStatement(catalogName, schemaName, viewName, newBody, !recreate));
        return statements.toArray(new SqlStatement[0]);
    }

    /**
     * The inverse renames back, restores the old body, and recreates the view in the other direction.
     */
    @Override
    protected Change[] createInverses() {
        // Without the old body the view cannot be restored, so no inverse is built.
        if (oldBody == null) {
            return null;
        }
        RenameViewColumnsAndUpdateBodyChange inverse = new RenameViewColumnsAndUpdateBodyChange();
        inverse.setCatalogName(catalogName);
        inverse.setSchemaName(schemaName);
        inverse.setViewName(viewName);
        // The lists are swapped, so the inverse renames each new name back to its old one, index
        // for index.
        inverse.setOldColumnNames(newColumnNames);
        inverse.setNewColumnNames(oldColumnNames);
        inverse.setOldBody(newBody);
        inverse.setNewBody(oldBody);
        // A null direction stays null in the inverse, so neither side recreates the view.
        if (FORWARD.equalsIgnoreCase(recreateView)) {
            inverse.setRecreateView(ROLLBACK);
        } else if (ROLLBACK.equalsIgnoreCase(recreateView)) {
            inverse.setRecreateView(FORWARD);
        }
        return new Change[]{inverse};
    }

    /**
     * " a , b " gives ["a", "b"]; null or blank gives an empty array.
     */
    private static String[] split(String names) {
        if (names == null || names.trim().isEmpty()) {
            return new String[0];
        }
        return names.trim().split("\\s*,\\s*");
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
