package liquibase.changelog.visitor;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;

/**
 * Reaches the protected validation hook of the visitor another visitor delegates to: liquibase-core
 * 4.33 keeps {@link ValidatingVisitor#additionalValidations} to its package and subclasses.
 */
public final class DelegatedValidations {

    private DelegatedValidations() {
    }

    public static void additionalValidations(ValidatingVisitor visitor, ChangeSet changeSet, Database database,
                                             boolean shouldValidate, boolean ran) {
        // Protected access works because this class sits in ValidatingVisitor's package. Moving it
        // elsewhere stops it compiling.
        visitor.additionalValidations(changeSet, database, shouldValidate, ran);
    }
}
