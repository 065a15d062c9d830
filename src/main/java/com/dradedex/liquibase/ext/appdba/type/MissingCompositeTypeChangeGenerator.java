package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.MissingObjectChangeGenerator;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Turns a composite type found only in the reference database into a create-type change holding all its
 * attributes, the counterpart of {@link UnexpectedCompositeTypeChangeGenerator}.
 */
public class MissingCompositeTypeChangeGenerator extends LicenseCheckingChangeGenerator implements MissingObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // isAssignableFrom also admits subclasses of CompositeType.
        if (CompositeType.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // No ordering against other object types is required before this one.
        return new Class[0];
    }

    /**
     * Types are created before the tables, views, packages, procedures and functions that may use them.
     */
    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[] {
            Table.class, View.class,
            DatabasePackage.class, DatabasePackageBody.class,
            StoredProcedure.class, Function.class
        };
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        // The cast relies on getPriority accepting only composite types.
        final CompositeType compositeType = (CompositeType) missingObject;

        CreateCompositeTypeChange change = new CreateCompositeTypeChange();
        change.setTypeName(compositeType.getName());
        // Catalog and schema are set only when the diff control includes them, and are otherwise
        // left null. Either one needs the type's schema to be set.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(compositeType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(compositeType.getSchema().getName());
        }

        // The attributes go into the create, in order, and are marked handled so that none of them
        // also gets an add-attribute change on a type that does not exist yet.
        List<AddDataTypeAttribute> attributes = new ArrayList<>();
        for (DataTypeAttribute attribute : compositeType.getTypeAttributes()) {
            // Only name, type and collation are copied; the attribute's position comes from its
            // place in the list.
            AddDataTypeAttribute add = new AddDataTypeAttribute();
            add.setName(attribute.getName());
            add.setType(attribute.getType());
            add.setCollation(attribute.getCollation());
            attributes.add(add);
            control.setAlreadyHandledMissing(attribute);
        }
        change.setTypeAttributes(attributes);

        return new Change[] { change };
    }
}
