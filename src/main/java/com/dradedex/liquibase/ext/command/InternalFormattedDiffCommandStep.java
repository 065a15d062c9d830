package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.diff.FormattedDiffModel;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.Difference;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Builds the {@link FormattedDiffModel} of a diff for the steps that need it (drift detection and the drift report),
 * and prints it as JSON for diff --format=JSON.
 */
public class InternalFormattedDiffCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"internalFormattedDiff"};
    public static final String JSON_FORMAT = "JSON";

    /**
     * One shared mapper, configured once here; indented output makes the JSON multi-line.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.singletonList(DiffResult.class);
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(FormattedDiffModel.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // The step also takes part in diff and diff-changelog; only its own command definition is
        // hidden, and those stay listed.
        if (Arrays.equals(commandDefinition.getName(), COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        String name = commandDefinition.getName()[0];
        // A fixed order inside diff and diff-changelog. It must stay after the step that puts the
        // DiffResult into the results read below.
        if (name.equals(DiffCommandStep.COMMAND_NAME[0]) || name.equals(DiffChangelogCommandStep.COMMAND_NAME[0])) {
            return 1050;
        }
        return super.getOrder(commandDefinition);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
        FormattedDiffModel model = buildFormattedDiffModel(diffResult);
        // The model is provided for every format, so later steps get it even when nothing is
        // printed.
        commandScope.provideDependency(FormattedDiffModel.class, model);

        if (JSON_FORMAT.equalsIgnoreCase(commandScope.getArgumentValue(DiffCommandStep.FORMAT_ARG))) {
            // The license check comes after the model is provided, so a missing license fails only
            // the JSON printing.
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);
            // The writer is flushed but not closed, because closing it would also close the
            // results output stream.
            Writer writer = new OutputStreamWriter(resultsBuilder.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(serialize(model));
            writer.write(System.lineSeparator());
            writer.flush();
        }
    }

    public static FormattedDiffModel buildFormattedDiffModel(DiffResult diffResult) {
        FormattedDiffModel model = new FormattedDiffModel();
        model.diffFormat = JSON_FORMAT;
        // Local date-time text without a zone offset.
        model.created = LocalDateTime.now().toString();
        // A LinkedHashMap keeps "reference" before "target" in the JSON.
        model.databases = new LinkedHashMap<>();
        model.databases.put("reference", describe(diffResult.getReferenceSnapshot()));
        model.databases.put("target", describe(diffResult.getComparisonSnapshot()));
        model.missingObjects = describeObjects(diffResult.getMissingObjects());
        model.unexpectedObjects = describeObjects(diffResult.getUnexpectedObjects());
        model.changedObjects = new ArrayList<>();
        // The changed objects are copied and sorted by type name and then by text, so the output
        // order is the same from run to run.
        List<Map.Entry<DatabaseObject, ObjectDifferences>> changed = new ArrayList<>(diffResult.getChangedObjects().entrySet());
        changed.sort(Comparator.comparing(entry -> typeName(entry.getKey()) + ":" + entry.getKey()));
        for (Map.Entry<DatabaseObject, ObjectDifferences> entry : changed) {
            Map<String, Object> object = describe(entry.getKey());
            List<Map<String, Object>> differences = new ArrayList<>();
            for (Difference difference : entry.getValue().getDifferences()) {
                Map<String, Object> diff = new LinkedHashMap<>();
                diff.put("field", difference.getField());
                // A null value becomes the text "null" here, not a JSON null.
                diff.put("referenceValue", String.valueOf(difference.getReferenceValue()));
                diff.put("targetValue", String.valueOf(difference.getComparedValue()));
                differences.add(diff);
            }
            object.put("differences", differences);
            model.changedObjects.add(object);
        }
        return model;
    }

    public static String serialize(FormattedDiffModel model) {
        try {
            return MAPPER.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the diff as JSON", e);
        }
    }

    private static Map<String, String> describe(DatabaseSnapshot snapshot) {
        Map<String, String> info = new LinkedHashMap<>();
        Database database = snapshot.getDatabase();
        try {
            // A database without a connection still gets a "url" key, with a null value.
            info.put("url", database.getConnection() == null ? null : JdbcConnection.sanitizeUrl(database.getConnection().getURL()));
            info.put("productName", database.getDatabaseProductName());
            info.put("productVersion", database.getDatabaseProductVersion());
        } catch (DatabaseException e) {
            // A failure while reading the product leaves any URL already put and drops the
            // version; the short name then stands for the product name.
            Scope.getCurrentScope().getLog(InternalFormattedDiffCommandStep.class)
                    .fine("Cannot read the database product, the short name stands for it: " + e.getMessage(), e);
            info.put("productName", database.getShortName());
        }
        return info;
    }

    private static List<Map<String, Object>> describeObjects(Collection<? extends DatabaseObject> objects) {
        List<Map<String, Object>> described = new ArrayList<>();
        objects.stream()
                .sorted(Comparator.comparing(object -> typeName(object) + ":" + object))
                .forEach(object -> described.add(describe(object)));
        return described;
    }

    private static Map<String, Object> describe(DatabaseObject object) {
        Map<String, Object> described = new LinkedHashMap<>();
        described.put("type", typeName(object));
        described.put("name", object.toString());
        // The "schema" key appears only for objects that have a schema.
        if (object.getSchema() != null) {
            described.put("schema", object.getSchema().getName());
        }
        return described;
    }

    private static String typeName(DatabaseObject object) {
        return object.getObjectTypeName();
    }
}
