/*
 * Turns a type attribute that exists in the reference database but not in the comparison one into
 * a changelog change that adds it to its composite type. Liquibase asks getPriority which
 * generator handles an object type, and uses runAfterTypes and runBeforeTypes to order the
 * generated changes. It then calls fixMissing once per missing attribute. Each call returns one
 * alter change with a single add entry, so a type missing three attributes yields three separate
 * alter changes.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.Collections;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class MissingDataTypeAttributeChangeGenerator extends LicenseCheckingChangeGenerator implements MissingObjectChangeGenerator {
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Subclasses of DataTypeAttribute also match; every other type gets PRIORITY_NONE, so
        // Liquibase skips this generator for it.
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // The parent composite type has to be created before an attribute can be added to it.
        return new Class[]{
            CompositeType.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        // Attributes are added ahead of tables, views and stored logic, so those are generated
        // after the type has all its attributes.
        return new Class[]{
            Table.class, View.class,
            DatabasePackage.class, DatabasePackageBody.class,
            StoredProcedure.class, Function.class
        };
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        final DataTypeAttribute typeAttribute = (DataTypeAttribute) missingObject;
        final CompositeType parentType = typeAttribute.getParentType();

        final AlterCompositeTypeAttributesChange change = new AlterCompositeTypeAttributesChange();
        change.setTypeName(parentType.getName());
        // Catalog and schema are copied from the parent type only when the diff control asks for
        // them; otherwise they stay unset.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(parentType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(parentType.getSchema().getName());
        }

        // Only type, name and collation are carried over, and the list holds exactly this one
        // attribute.
        final AddDataTypeAttribute addTypeAttribute = new AddDataTypeAttribute();
        addTypeAttribute.setType(typeAttribute.getType());
        addTypeAttribute.setName(typeAttribute.getName());
        addTypeAttribute.setCollation(typeAttribute.getCollation());
        change.setAddAttributes(Collections.singletonList(addTypeAttribute));

        return new Change[]{change};
    }
}
