package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionChange;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;

/**
 * Turns a function found only in the target database into a dropFunction change. The function is dropped by
 * its bare name; databases whose snapshot names carry the argument types override {@link #getFunctionName}.
 */
public class UnexpectedFunctionChangeGenerator extends LicenseCheckingChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (Function.class.isAssignableFrom(objectType)) {
            // Only Function and its subclasses get a priority, as the license-checking base
            // decides it.
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // No ordering against other object types.
        return null;
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase,
                                  Database comparisonDatabase, ChangeGeneratorChain chain) {
        DropFunctionChange change = new DropFunctionChange();
        change.setFunctionName(getFunctionName(unexpectedObject));
        // Catalog and schema are set only when the diff output asks for them. Otherwise the drop
        // carries no qualifier.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(unexpectedObject.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(unexpectedObject.getSchema().getName());
        }
        return new Change[]{change};
    }

    /**
     * The bare function name when the snapshot keeps one apart from the object name, else the object name.
     */
    protected String getFunctionName(DatabaseObject databaseObject) {
        String functionName = databaseObject instanceof Function function ? function.getFunctionName() : null;
        // An object named calc(integer) with function name calc is dropped as calc.
        return functionName != null ? functionName : databaseObject.getName();
    }
}
