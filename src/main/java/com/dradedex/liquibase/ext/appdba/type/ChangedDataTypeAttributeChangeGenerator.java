/*
 * Turns a diff difference on one composite type attribute into an
 * AlterCompositeTypeAttributesChange holding a single alter entry. It takes part only for
 * DataTypeAttribute objects. It orders its changes after composite type changes and before those
 * for tables, views, packages, stored procedures and functions. fixChanged ignores a difference
 * that concerns only attribute order. It takes the new type and collation from the reference side
 * of the difference, and fills in the current type when only the collation differs.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.Collections;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class ChangedDataTypeAttributeChangeGenerator extends LicenseCheckingChangeGenerator implements ChangedObjectChangeGenerator {

    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_COLLATION = "collation";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Any other object type gets PRIORITY_NONE, leaving it to other generators in the chain.
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }

        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        return new Class[]{CompositeType.class};
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[]{Table.class, View.class, DatabasePackage.class, DatabasePackageBody.class, StoredProcedure.class, Function.class};
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // Example: if the only difference is "order", no change is produced. If "order" and "type"
        // both differ, processing continues and the order difference is ignored.
        if (differences.isDifferent("order") && differences.getDifferences().size() == 1) {
            // An order-only difference produces no change
            return new Change[0];
        }

        DataTypeAttribute typeAttribute = (DataTypeAttribute) changedObject;
        CompositeType parentType = typeAttribute.getParentType();
        AlterCompositeTypeAttributesChange change = new AlterCompositeTypeAttributesChange();
        change.setTypeName(parentType.getName());
        // Catalog and schema names are set only when the diff output control asks for them.
        // Otherwise they stay null on the change.
        if ((control.getIncludeCatalog())) {
            change.setCatalogName(parentType.getSchema().getCatalogName());
        }
        if ((control.getIncludeSchema())) {
            change.setSchemaName(parentType.getSchema().getName());
        }

        AlterDataTypeAttribute alterDataTypeAttribute = new AlterDataTypeAttribute();
        alterDataTypeAttribute.setName(typeAttribute.getName());

        if (differences.isDifferent(ATTRIBUTE_TYPE)) {
            Difference attributeTypeDifference = differences.getDifference(ATTRIBUTE_TYPE);
            alterDataTypeAttribute.setNewType(attributeTypeDifference.getReferenceValue().toString());
            // The compared object's collation is carried along with the new type. If the collation
            // also differs, the next block overwrites it with the reference value.
            alterDataTypeAttribute.setCollation(typeAttribute.getCollation());

        }

        if (differences.isDifferent(ATTRIBUTE_COLLATION)) {
            Difference attributeCollationDifference = differences.getDifference(ATTRIBUTE_COLLATION);
            Object referenceCollation = attributeCollationDifference.getReferenceValue();
            // Example: a reference collation of null, "null" or "NULL" becomes a null collation,
            // while "C" stays "C". The cast assumes a String value.
            String newCollation = (referenceCollation == null || "null".equalsIgnoreCase((String) referenceCollation)) ? null : referenceCollation.toString();
            alterDataTypeAttribute.setCollation(newCollation);
            if (!differences.isDifferent(ATTRIBUTE_TYPE)) {
                // we need type anyway
                alterDataTypeAttribute.setNewType(typeAttribute.getType());
            }
        }

        change.setAlterAttributes(Collections.singletonList(alterDataTypeAttribute));

        return new Change[]{change};
    }
}
