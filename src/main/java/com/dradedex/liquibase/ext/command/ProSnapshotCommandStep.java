/*
 * Runs the snapshot command in place of the host's SnapshotCommandStep and adds two arguments:
 * type filters and a switch to tolerate unresolved references. The static block registers both
 * arguments on the snapshot command. The filter value is checked for a licence and for known types
 * as soon as it is given. run times the work and sends the "json" format to one path and every
 * other format to a second path; both paths follow the same steps. Each path builds a
 * SnapshotControl from the filters, forces quote-all naming, and creates the snapshot in a child
 * Scope that carries the command scope. It then checks references, strips excluded column lists,
 * records the results and serializes the snapshot to the output stream, restoring the quoting
 * strategy in finally.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.SnapshotValidationException;
import com.dradedex.liquibase.ext.snapshot.ProSnapshotGeneratorFactory;
import com.dradedex.liquibase.ext.snapshot.SnapshotReferenceValidator;
import com.dradedex.liquibase.ext.snapshot.UnresolvedReference;
import com.dradedex.liquibase.ext.util.ProStringUtil;
import com.dradedex.liquibase.ext.util.SnapshotControlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.CatalogAndSchema;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.InternalSnapshotCommandStep;
import liquibase.command.core.SnapshotCommandStep;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.SnapshotSerializerFactory;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Pro snapshot command step that adds:
 * - Snapshot filters argument
 * - Ignore missing references argument
 * - Reference validation
 * - A JSON path of its own (see runJsonSnapshot)
 */
@CommandOverride(override = SnapshotCommandStep.class)
public class ProSnapshotCommandStep extends SnapshotCommandStep {
    /**
     * Key under which both run paths put the current CommandScope into the child Scope around
     * snapshot creation; it is public so code running inside that scope can look the command scope
     * up by this name.
     */
    public static final String COMMAND_SCOPE_KEY = "proSnapshotCommandScope";
    public static final CommandArgumentDefinition<String> SNAPSHOT_FILTERS_ARG;
    public static final CommandArgumentDefinition<Boolean> IGNORE_MISSING_REFERENCES_ARG;

    static {
        // Built on the host's COMMAND_NAME, so both arguments attach to the same snapshot command
        // this step overrides.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        // Defaults to false, so unless the user sets it, unresolved references found by
        // validateSnapshotReferences fail the command instead of being logged.
        IGNORE_MISSING_REFERENCES_ARG = builder
                .argument("ignoreMissingReferences", Boolean.class)
                .description("If true, snapshot operations will ignore objects with unresolved references and log a warning instead of failing.")
                .defaultValue(false)
                .build();

        // The value handler runs when the argument is supplied and returns the string that will be
        // stored.
        SNAPSHOT_FILTERS_ARG = builder.argument("snapshotFilters", String.class)
                .description(ProStringUtil.markWithPro("Types of objects to snapshot: " + SnapshotControlUtil.getAvailableTypes()))
                .setValueHandler(
                        input -> {
                            // An absent filter passes through as null, so no licence check is made
                            // when filters are not used.
                            if (input == null) {
                                return null;
                            }

                            try {
                                // The licence check comes before any parsing, so an unlicensed
                                // call fails even with valid type names.
                                LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{"Snapshot with filters"});
                            } catch (CommandExecutionException cve) {
                                // Rethrown as IllegalArgumentException with only the message, so
                                // it is reported as a bad argument value and the original cause is
                                // dropped.
                                throw new IllegalArgumentException(cve.getMessage());
                            }

                            String typesString = (String) input;

                            try {
                                // Parsed here only to reject unknown types early; the parse result
                                // is discarded and the raw string is kept, to be parsed again by
                                // SnapshotControlUtil when the control is built.
                                DiffCommandStep.parseSnapshotTypes(typesString);
                                return typesString;
                            } catch (UnexpectedLiquibaseException ule) {
                                String message = ule.getMessage();
                                if (message != null) {
                                    // If the host reports "Unknown snapshot type(s) foo", this
                                    // gives "Unknown snapshot filter(s) 'foo", and the format
                                    // string below adds the closing quote.
                                    message = message.replace(
                                            "Unknown snapshot type(s) ", "Unknown snapshot filter(s) '");
                                }
                                // A null message prints as "null" through %s; the leading %n puts
                                // the warning on a line of its own.
                                String messageString = String.format("%nWARNING: %s'. %nValid snapshot filter types are %s", message,
                                        SnapshotControlUtil.getStandardTypes());
                                throw new IllegalArgumentException(messageString);
                            }
                        })
                .build();
    }

    @Override
    protected SnapshotControl createSnapshotControl(CommandScope commandScope, Database database) {
        // Read before the branch, so a filter string is only used when no explicit
        // SNAPSHOT_CONTROL_ARG is given.
        String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);

        // An explicit snapshot control always wins over the filters; with neither one supplied,
        // the host builds its default control.
        if (commandScope.getArgumentValue(SNAPSHOT_CONTROL_ARG) == null && typesString != null) {
            return SnapshotControlUtil.createSnapshotControl(database, typesString);
        } else {
            return super.createSnapshotControl(commandScope, database);
        }
    }

    /**
     * Overrides parent run() to wrap snapshot execution in a scope
     * and set the snapshotScope for the serializer factory so that
     * an extension can customize the snapshot serializer.
     */
    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Elapsed time is measured around either path; if a path throws, no duration message is
        // sent.
        long startTime = System.nanoTime();
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String format = commandScope.getArgumentValue(SNAPSHOT_FORMAT_ARG);

        // Only "json" takes the step's own path; any other value, including null, goes through the
        // host's.
        if ("json".equalsIgnoreCase(format)) {
            runJsonSnapshot(resultsBuilder);
        } else {
            runWithValidation(resultsBuilder);
        }

        // For 125 s, toMinutes gives 2 and toSecondsPart gives 5, printing "Snapshot duration: 2m
        // 5s"; 45 s prints "Snapshot duration: 45s". Hours fold into minutes, so 3700 s prints
        // "61m 40s".
        Duration duration = Duration.ofNanos(System.nanoTime() - startTime);
        long minutes = duration.toMinutes();
        long seconds = duration.toSecondsPart();
        String durationMessage = (minutes > 0)
                ? String.format("Snapshot duration: %dm %ds", minutes, seconds)
                : String.format("Snapshot duration: %ds", seconds);
        Scope.getCurrentScope().getUI().sendMessage(durationMessage);
    }

    /**
     * Snapshot logic with validation (used for non-JSON formats).
     */
    private void runWithValidation(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);

        // A null result means no schemas were given; the default schema is then used below.
        CatalogAndSchema[] schemas = InternalSnapshotCommandStep.parseSchemas(database, commandScope.getArgumentValue(SCHEMAS_ARG));
        InternalSnapshotCommandStep.logUnsupportedDatabase(database, this.getClass());

        // Calls this class's override, so the filters apply to this snapshot.
        SnapshotControl snapshotControl = createSnapshotControl(commandScope, database);

        final CatalogAndSchema[] finalSchemas = (schemas != null)
                ? schemas
                : new CatalogAndSchema[] { database.getDefaultSchema() };

        // The current strategy is saved so that the finally block can restore it, even if
        // creation, validation or writing throws.
        ObjectQuotingStrategy originalQuotingStrategy = database.getObjectQuotingStrategy();
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);

        try {
            // The command scope is only visible through Scope while the child scope runs, which
            // covers snapshot creation but not validation or serialization.
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(COMMAND_SCOPE_KEY, commandScope);
            // The lambda cannot assign a local variable, so the snapshot is carried out through
            // this holder and read once Scope.child returns.
            AtomicReference<DatabaseSnapshot> snapshotRef = new AtomicReference<>();
            Scope.child(scopeValues, () -> {
                snapshotRef.set(
                        ProSnapshotGeneratorFactory.install()
                                .createSnapshot(finalSchemas, database, snapshotControl)
                );
            });
            DatabaseSnapshot snapshot = snapshotRef.get();

            // Metadata comes from the inherited getSnapshotMetadata and is attached before the
            // snapshot is recorded or serialized.
            snapshot.setMetadata(getSnapshotMetadata());

            // Validation runs before stripping, so references are checked against the full
            // snapshot with its column lists. A throw here stops the run before any result is
            // recorded or written.
            validateSnapshotReferences(snapshot, "snapshot", snapshotControl, commandScope);

            String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
            // Stripping happens after validation and before the snapshot is added to the results,
            // so both the result and the output lack the excluded column lists.
            stripAutoAddedTypes(snapshot, typesString);

            // Results are recorded before any output is written; statusCode 0 is only reached when
            // validation passed or was tolerated.
            resultsBuilder.addResult("snapshot", snapshot);
            resultsBuilder.addResult("statusCode", 0);

            OutputStream outputStream = resultsBuilder.getOutputStream();
            // With no output stream, the snapshot is only available through the "snapshot" result
            // and nothing is serialized.
            if (outputStream != null) {
                Scope.getCurrentScope().getLog(getClass()).info("Serializing snapshot to output format...");
                String result = printSnapshot(commandScope, snapshot);
                // The writer is flushed but not closed, so the caller's stream stays open.
                Writer outputWriter = getOutputWriter(outputStream);
                outputWriter.write(result);
                outputWriter.flush();
                Scope.getCurrentScope().getLog(getClass()).info("Snapshot serialization complete.");
            }
        } finally {
            database.setObjectQuotingStrategy(originalQuotingStrategy);
        }
    }

    /**
     * Serializes the snapshot to a string. Used for non-JSON formats.
     */
    private String printSnapshot(CommandScope commandScope, DatabaseSnapshot snapshot) {
        // A missing format falls back to "txt"; runJsonSnapshot also comes through here with
        // "json".
        String format = commandScope.getArgumentValue(SNAPSHOT_FORMAT_ARG);
        if (format == null) {
            format = "txt";
        }
        AtomicReference<String> serializedSnapshotString = new AtomicReference<>();
        // An effectively final copy is needed because the lambda below cannot capture the
        // reassigned format variable.
        String finalFormat = format;

        try {
            // Both the serializer lookup and the serialize call run while
            // "DatabaseSnapshot.snapshotScope" is bound to this snapshot.
            Scope.child(
                    "DatabaseSnapshot.snapshotScope",
                    snapshot, () -> {
                        serializedSnapshotString.set(
                                SnapshotSerializerFactory.getInstance()
                                        .getSerializer(finalFormat.toLowerCase(Locale.US))
                                        .serialize(snapshot, true)
                        );
                    }
            );
        } catch (Exception e) {
            // Any checked exception from the scope or the serializer is wrapped unchecked, so
            // callers see a RuntimeException.
            throw new RuntimeException(e);
        }
        return serializedSnapshotString.get();
    }

    private Writer getOutputWriter(OutputStream outputStream) throws IOException {
        // The charset name comes from OUTPUT_FILE_ENCODING; an unknown name makes the
        // OutputStreamWriter constructor throw UnsupportedEncodingException, which is an
        // IOException.
        String charsetName = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        return new OutputStreamWriter(outputStream, charsetName);
    }

    /**
     * Snapshot logic for JSON format.
     * The serialized text is written through the step's own writer and flushed.
     */
    private void runJsonSnapshot(CommandResultsBuilder resultsBuilder) throws Exception {
        // Follows the same steps and ordering rules as runWithValidation; only the log text before
        // serialization differs.
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Database database = (Database) commandScope.getDependency(Database.class);

        CatalogAndSchema[] schemas = InternalSnapshotCommandStep.parseSchemas(database, commandScope.getArgumentValue(SCHEMAS_ARG));
        InternalSnapshotCommandStep.logUnsupportedDatabase(database, this.getClass());

        SnapshotControl snapshotControl = createSnapshotControl(commandScope, database);

        final CatalogAndSchema[] finalSchemas = (schemas != null)
                ? schemas
                : new CatalogAndSchema[] { database.getDefaultSchema() };

        // The quoting strategy is saved and forced to QUOTE_ALL_OBJECTS here as well, and restored
        // in finally.
        ObjectQuotingStrategy originalQuotingStrategy = database.getObjectQuotingStrategy();
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);

        try {
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(COMMAND_SCOPE_KEY, commandScope);
            AtomicReference<DatabaseSnapshot> snapshotRef = new AtomicReference<>();
            Scope.child(scopeValues, () -> {
                snapshotRef.set(
                        ProSnapshotGeneratorFactory.install()
                                .createSnapshot(finalSchemas, database, snapshotControl)
                );
            });
            DatabaseSnapshot snapshot = snapshotRef.get();

            snapshot.setMetadata(getSnapshotMetadata());

            validateSnapshotReferences(snapshot, "snapshot", snapshotControl, commandScope);

            String typesString = commandScope.getArgumentValue(SNAPSHOT_FILTERS_ARG);
            stripAutoAddedTypes(snapshot, typesString);

            resultsBuilder.addResult("snapshot", snapshot);
            resultsBuilder.addResult("statusCode", 0);

            OutputStream outputStream = resultsBuilder.getOutputStream();
            if (outputStream != null) {
                Scope.getCurrentScope().getLog(getClass()).info("Serializing snapshot to JSON...");
                // The host's serializer writes into a buffered writer of its own that it never
                // flushes, so the text goes through the step's writer, as the other formats do.
                Writer outputWriter = getOutputWriter(outputStream);
                // printSnapshot reads the format again; here it matched "json" ignoring case and
                // is lowercased before the serializer lookup.
                outputWriter.write(printSnapshot(commandScope, snapshot));
                outputWriter.flush();
                Scope.getCurrentScope().getLog(getClass()).info("Snapshot serialization complete.");
            }
        } finally {
            database.setObjectQuotingStrategy(originalQuotingStrategy);
        }
    }

    /**
     * Validates snapshot references and throws or warns based on configuration.
     * Skips validation if Index type is filtered out.
     */
    private void validateSnapshotReferences(
            DatabaseSnapshot snapshot,
            String commandName,
            SnapshotControl snapshotControl,
            CommandScope commandScope)
            throws SnapshotValidationException {

        // When filters exclude Index, validation is skipped entirely, so no unresolved reference
        // of any type is reported for that snapshot.
        if (!snapshotControl.shouldInclude(Index.class)) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Skipping reference validation for filtered snapshot (Index excluded)");
            return;
        }

        // An empty list means every reference resolved; anything else leads to either a warning or
        // an exception.
        List<UnresolvedReference> unresolvedRefs =
                SnapshotReferenceValidator.validateReferences(snapshot);

        if (unresolvedRefs.isEmpty()) {
            return; // Validation passed
        }

        // Validation found issues - check ignoreMissingReferences flag
        Boolean ignoreMissingReferences =
                commandScope.getArgumentValue(IGNORE_MISSING_REFERENCES_ARG);

        // The same flag picks the WARNING or ERROR wording inside the message and the log-or-throw
        // choice below.
        String message = buildUnresolvedReferencesMessage(
                unresolvedRefs, commandName, ignoreMissingReferences);

        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            Scope.getCurrentScope().getLog(getClass()).warning(message);
        } else {
            // The exception ends the run before results are recorded and before the quoting
            // strategy is restored by the caller's finally block.
            throw new SnapshotValidationException(message);
        }
    }

    /**
     * Strips auto-added snapshot types from the snapshot when the user explicitly
     * excluded those types via --snapshot-filters. The type system automatically adds
     * certain types (e.g., Column) as dependencies of others (e.g., Table), but if
     * the user explicitly excluded a type, its objects should not appear in the output.
     *
     * @see SnapshotControlUtil#getAutoAddedTypes(String)
     */
    private void stripAutoAddedTypes(DatabaseSnapshot snapshot, String typesString) {
        // An empty set means the filters excluded nothing that was added automatically, so the
        // snapshot is left untouched.
        Set<Class<? extends DatabaseObject>> autoAdded = SnapshotControlUtil.getAutoAddedTypes(typesString);
        if (autoAdded.isEmpty()) {
            return;
        }

        // Column is auto-added when Table or View is included, but users can explicitly exclude it.
        // Tables/Views still carry their column references — strip them.
        if (autoAdded.contains(Column.class)) {
            // Only the column lists held by Table and View objects are emptied, in place; any
            // other type in autoAdded is not handled here.
            for (Table table : snapshot.get(Table.class)) {
                table.getColumns().clear();
            }
            for (View view : snapshot.get(View.class)) {
                view.getColumns().clear();
            }
            Scope.getCurrentScope().getLog(getClass())
                    .info("Cleared column references from Tables/Views per --snapshot-filters exclusion");
        }
    }

    /**
     * Builds an error/warning message listing all unresolved references.
     */
    private String buildUnresolvedReferencesMessage(
            List<UnresolvedReference> unresolvedRefs,
            String commandName,
            Boolean ignoreMissingReferences) {
        // The header, the reference list and the suggestions are appended in that order into one
        // multi-line string.
        StringBuilder sb = new StringBuilder();

        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            sb.append("WARNING: The '").append(commandName)
                    .append("' command created a snapshot with object(s) that reference schema object(s) which cannot be resolved:\n");
        } else {
            sb.append("ERROR: The '").append(commandName)
                    .append("' command created a snapshot with object(s) that reference schema object(s) which cannot be resolved,\n")
                    .append("but '--ignore-missing-references' is set to 'false'.\n");
        }

        // List unique unresolved references (deduplicated)
        java.util.Set<String> seen = new java.util.HashSet<>();
        // HashSet.add returns false for a repeat, so each display string is listed once, in order
        // of first appearance: references shown as A, B, A give "- A" and "- B".
        for (UnresolvedReference ref : unresolvedRefs) {
            String displayString = ref.toDisplayString();
            if (seen.add(displayString)) {
                sb.append("  - ").append(displayString).append("\n");
            }
        }

        sb.append("Suggested Actions:\n");

        // The first suggestion always points to the opposite setting of the flag that produced
        // this message.
        if (Boolean.TRUE.equals(ignoreMissingReferences)) {
            sb.append("  1. Abort operations with unresolved object references ")
                    .append("by setting the command argument '--ignore-missing-references=false' or\n")
                    .append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=FALSE' and re-run the operation.\n");
        } else {
            sb.append("  1. Ignore unresolved object references ")
                    .append("by setting the command argument '--ignore-missing-references=true' (defaults to 'false') or\n")
                    .append("     'LIQUIBASE_COMMAND_IGNORE_MISSING_REFERENCES=TRUE' and re-run the operation.\n");
        }

        // The second suggestion is the same in both cases.
        sb.append("  2. Re-run the snapshot command including the schemas and objects ")
                .append("which are noted above as inaccessible.\n");

        return sb.toString();
    }
}
