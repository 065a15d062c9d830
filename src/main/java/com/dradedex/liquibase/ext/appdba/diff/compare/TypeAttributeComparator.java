package com.dradedex.liquibase.ext.appdba.diff.compare;

import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;

import java.util.Locale;
import java.util.Set;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.compare.core.DefaultDatabaseObjectComparator;
import liquibase.structure.DatabaseObject;

public class TypeAttributeComparator implements DatabaseObjectComparator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // This covers DataTypeAttribute and its subclasses; every other type gets PRIORITY_NONE.
        if (DataTypeAttribute.class.isAssignableFrom(objectType)) {
            return PRIORITY_TYPE;
        }

        return PRIORITY_NONE;
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, DatabaseObjectComparatorChain chain) {
        if (databaseObject1 instanceof DataTypeAttribute && databaseObject2 instanceof DataTypeAttribute) {
            DataTypeAttribute thisDataTypeAttribute = (DataTypeAttribute) databaseObject1;
            DataTypeAttribute otherDataTypeAttribute = (DataTypeAttribute) databaseObject2;
            // Equal names are not enough. The first containing objects must also match under the
            // chain's schema comparisons.
            if (!DefaultDatabaseObjectComparator.nameMatches(thisDataTypeAttribute, otherDataTypeAttribute, accordingTo)) {
                return false;
            }

            return DatabaseObjectComparatorFactory.getInstance().isSameObject(thisDataTypeAttribute.getContainingObjects()[0], otherDataTypeAttribute.getContainingObjects()[0], chain.getSchemaComparisons(), accordingTo);

        }

        return false;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo, DatabaseObjectComparatorChain chain) {

        DataTypeAttribute dataTypeAttribute = ((DataTypeAttribute) databaseObject);
        String hash = dataTypeAttribute.getName();
        DatabaseObject[] containingObjects = dataTypeAttribute.getContainingObjects();
        // Without a first containing object, the hash is the name alone.
        if (containingObjects != null && containingObjects.length > 0 && containingObjects[0] != null) {
            hash += ":" + containingObjects[0].getName();
        }

        // Lowercasing uses Locale.US so the hash does not vary with the default locale. For
        // example, attribute "Street" in "Address" hashes to "street:address".
        return new String[]{hash.toLowerCase(Locale.US)};
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2, Database accordingTo, CompareControl compareControl, DatabaseObjectComparatorChain chain, Set<String> exclude) {
        // These entries are added to the caller's exclude set so the chain skips parentType and
        // name. Name is then compared with the name-aware function below.
        exclude.add("parentType");
        exclude.add("name");
        ObjectDifferences differences = chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);
        differences.compare("name", databaseObject1, databaseObject2, new ObjectDifferences.DatabaseObjectNameCompareFunction(DataTypeAttribute.class, accordingTo));
        return differences;
    }
}
