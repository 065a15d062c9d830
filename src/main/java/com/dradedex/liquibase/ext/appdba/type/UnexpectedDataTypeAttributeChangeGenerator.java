/*
 * Turns an attribute present only in the comparison database into an alter change that drops it
 * from its composite type. Liquibase calls fixUnexpected once per extra attribute, after composite
 * types have been handled. The result carries one drop entry naming the attribute.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.license.LicenseCheckingChangeGenerator;

import java.util.Collections;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.UnexpectedObjectChangeGenerator;
import liquibase.structure.DatabaseObject;

public class UnexpectedDataTypeAttributeChangeGenerator extends LicenseCheckingChangeGenerator implements UnexpectedObjectChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Running after composite types lets a whole-type drop first mark its attributes as
        // handled, so they do not get a second drop here.
        return new Class[] {
            CompositeType.class
        };
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return new Class[0];
    }

    @Override
    public Change[] fixUnexpected(DatabaseObject unexpectedObject, DiffOutputControl control, Database referenceDatabase, Database comparisonDatabase, ChangeGeneratorChain chain) {
        final DataTypeAttribute typeAttribute = (DataTypeAttribute) unexpectedObject;
        final CompositeType parentType = typeAttribute.getParentType();

        final AlterCompositeTypeAttributesChange change = new AlterCompositeTypeAttributesChange();
        change.setTypeName(parentType.getName());
        // Catalog and schema come from the parent type, and only when the diff control flags ask
        // for them.
        if (control.getIncludeCatalog()) {
            change.setCatalogName(parentType.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            change.setSchemaName(parentType.getSchema().getName());
        }

        // Only the attribute name is copied; type and collation are not set on the drop entry.
        final DropDataTypeAttribute dropTypeAttribute = new DropDataTypeAttribute();
        dropTypeAttribute.setName(typeAttribute.getName());
        change.setDropAttributes(Collections.singletonList(dropTypeAttribute));

        return new Change[]{change};
    }
}
