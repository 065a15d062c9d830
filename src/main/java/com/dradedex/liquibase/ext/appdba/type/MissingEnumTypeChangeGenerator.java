/*
 * Turns an enum type found in the reference database but absent from the comparison database into
 * a create change. Liquibase picks this generator through getPriority, orders its output with the
 * run-before list and calls fixMissing once per missing enum. The change copies the type name, the
 * optional catalog and schema, and each enum value wrapped as an EnumValue.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.EnumValue;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class MissingEnumTypeChangeGenerator extends LicenseCheckingChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (EnumType.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Enum types depend on no other generated object, so nothing has to be created first.
        return new Class[0];
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Creating enums first lets tables, views and stored logic that use them be created
        // afterwards.
        return new Class[] {
            Table.class, View.class,
            DatabasePackage.class, DatabasePackageBody.class,
            StoredProcedure.class, Function.class
        };
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        final EnumType enumType = (EnumType) missingObject;

        CreateEnumTypeChange change = new CreateEnumTypeChange();

        change.setTypeName(enumType.getName());
        // Each qualifier follows its diff control flag; when a flag is off, that name is left
        // unset.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(enumType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(enumType.getSchema().getName());
        }

        // Values are wrapped one by one with the single-argument EnumValue constructor, in the
        // order getEnumValues yields them; an empty source gives an empty list.
        List<EnumValue> enumValues = enumType.getEnumValues().stream().map(EnumValue::new).collect(Collectors.toList());
        change.setEnumValues(enumValues);

        return new Change[] { change };
    }
}
