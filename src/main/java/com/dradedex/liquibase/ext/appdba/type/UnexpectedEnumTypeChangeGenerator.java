/*
 * Turns an enum type found only in the comparison database into a drop change, copying its name
 * and, when the diff control allows it, its catalog and schema. It runs after tables, views,
 * packages, procedures and functions, so objects using the enum are dropped before it.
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

public class UnexpectedEnumTypeChangeGenerator extends LicenseCheckingChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Subclasses of EnumType also match; every other object type gets PRIORITY_NONE, so this
        // generator is skipped for it.
        if (EnumType.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[] {
            Table.class, View.class,
            DatabasePackage.class, DatabasePackageBody.class,
            StoredProcedure.class, Function.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Nothing has to wait for the enum drop, so the run-before list is empty.
        return new Class[0];
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        final EnumType enumType = (EnumType) unexpectedObject;

        DropEnumTypeChange change = new DropEnumTypeChange();

        change.setTypeName(enumType.getName());
        // Each qualifier follows its diff control flag; when a flag is off, the name stays unset.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(enumType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(enumType.getSchema().getName());
        }

        return new Change[] { change };
    }
}
