/*
 * Turns a composite type present only in the comparison database into a drop change. Liquibase
 * selects it through getPriority, runs it after tables, views and stored logic, and calls
 * fixUnexpected once per extra type. Besides building the drop, it marks each of the type's
 * attributes as already handled in the diff control.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class UnexpectedCompositeTypeChangeGenerator extends LicenseCheckingChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (CompositeType.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Dependents such as tables and functions come first, so they are dropped before the type
        // they may use.
        return new Class[] {
            Table.class, View.class,
            DatabasePackage.class, DatabasePackageBody.class,
            StoredProcedure.class, Function.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[0];
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        final CompositeType compositeType = (CompositeType) unexpectedObject;

        DropCompositeTypeChange change = new DropCompositeTypeChange();

        change.setTypeName(compositeType.getName());
        if (control.getIncludeCatalog()) {
            change.setCatalogName(compositeType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(compositeType.getSchema().getName());
        }

        // UnexpectedDataTypeAttributeChangeGenerator runs after composite types. Without this
        // marking, it would also emit an alter change for every attribute of a type that is
        // already being dropped.
        for (DataTypeAttribute attribute : compositeType.getTypeAttributes()) {
            control.setAlreadyHandledUnexpected(attribute);
        }

        return new Change[] { change };
    }
}
