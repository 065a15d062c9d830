package liquibase.diff.output;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;

/**
 * Warns when an object the include/exclude filters keep in a diff depends on an object the filters leave out: a
 * foreign key whose referenced table is excluded. A changelog written from such a diff could not be applied on its
 * own.
 */
public final class ExcludedObjectDependencyChecker {

    private ExcludedObjectDependencyChecker() {
    }

    public static void checkForBrokenDependencies(DatabaseSnapshot reference, DatabaseSnapshot target) {
        List<String> broken = new ArrayList<>();
        // Each snapshot is checked against its own snapshot control. A null snapshot, as when
        // there is only one side, is skipped.
        for (DatabaseSnapshot snapshot : new DatabaseSnapshot[]{reference, target}) {
            if (snapshot == null) {
                continue;
            }
            SnapshotControl control = snapshot.getSnapshotControl();
            for (ForeignKey fk : snapshot.get(ForeignKey.class)) {
                Table referenced = fk.getPrimaryKeyTable();
                // Only foreign keys are checked. A key without a referenced table is passed over.
                if (referenced != null && control.shouldInclude(fk) && !control.shouldInclude(referenced)) {
                    broken.add(String.format("foreign key %s on %s references excluded table %s",
                            fk.getName(), fk.getForeignKeyTable(), referenced));
                }
            }
        }
        if (!broken.isEmpty()) {
            // The message goes both to the log and to the UI, so it shows whatever the log level.
            // It only warns and never stops the diff.
            String message = "WARNING: included objects depend on objects excluded from the diff: " + String.join("; ", broken);
            Scope.getCurrentScope().getLog(ExcludedObjectDependencyChecker.class).warning(message);
            Scope.getCurrentScope().getUI().sendMessage(message);
        }
    }
}
