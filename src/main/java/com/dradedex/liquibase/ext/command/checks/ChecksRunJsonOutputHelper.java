package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksIssue;
import com.dradedex.liquibase.ext.checks.output.FormattedChangelogChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedChangesetValidated;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckExecuted;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckParameter;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckSkipped;
import com.dradedex.liquibase.ext.checks.output.FormattedCheckUnrecognized;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksIssue;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksResultModel;
import com.dradedex.liquibase.ext.checks.output.FormattedDatabaseChecksValidated;
import com.dradedex.liquibase.ext.checks.output.FormattedUnlicensedChangeset;
import com.dradedex.liquibase.ext.checks.output.FormattedUnparseableChangeset;
import com.dradedex.liquibase.ext.config.LiquibaseLabsConfiguration;
import com.dradedex.liquibase.ext.rules.api.Rule;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;
import com.dradedex.liquibase.ext.util.EnvironmentUtils;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StringUtil;

public class ChecksRunJsonOutputHelper {
    /**
     * Only static helpers. Instances are not created.
     */
    private ChecksRunJsonOutputHelper() {
    }

    /**
     * Builds the JSON result model for a changelog checks run: validated changesets, unparseable
     * and unlicensed changesets, executed checks, issues and unrecognized checks, plus the totals
     * and return code derived from them.
     */
    public static FormattedChangelogChecksResultModel createChangelogJsonOutput(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet, Set<RuleCombination> executedRuleCombinations, String changelogFile, String triggeredBy, CheckSettingsConfig checkSettingsConfig, List<RuleCombination> unlicensedRuleCombinations, List<AbstractLiquibaseRule> rules, Integer packageNumber) {
        FormattedChangelogChecksResultModel changelogChecksResultModel = new FormattedChangelogChecksResultModel();
        AtomicReference<SeverityEnum> maxSeverity = new AtomicReference<>(SeverityEnum.INFO);

        // With no results or no changelog file, only maxSeverity is set, at INFO. The other fields
        // keep their defaults.
        if (resultsByChangeSet == null || resultsByChangeSet.isEmpty()) {
            changelogChecksResultModel.maxSeverity = maxSeverity.get();
            return changelogChecksResultModel;
        }

        if (changelogFile == null) {
            changelogChecksResultModel.maxSeverity = maxSeverity.get();
            return changelogChecksResultModel;
        }

        changelogChecksResultModel.username = EnvironmentUtils.getSystemUsername();

        changelogChecksResultModel.productVersion = LiquibaseUtil.getBuildVersionInfo();
        changelogChecksResultModel.hasProLicense = LicenseServiceUtils.isProLicenseValid();
        changelogChecksResultModel.integration = triggeredBy;
        changelogChecksResultModel.changelogFilePath = changelogFile;
        changelogChecksResultModel.executionDate = Instant.now().toString();
        // Every changeset in the map counts as validated, including those later reported as
        // unparseable or unlicensed.
        changelogChecksResultModel.changesetsValidatedCount = resultsByChangeSet.size();
        resultsByChangeSet.forEach((changeSet, changeSetQualityCheckResult) -> {
            FormattedChangesetValidated changesetValidated = new FormattedChangesetValidated();
            changesetValidated.author = changeSet.getAuthor();
            changesetValidated.id = changeSet.getId();
            changesetValidated.filepath = changeSet.getFilePath();
            changelogChecksResultModel.changesetsValidated.add(changesetValidated);
        });

        // Each of these steps appends to its own list in the model. Only the issues step updates
        // maxSeverity, so the return code must be read after it runs.
        processUnparseableChangesets(resultsByChangeSet, changelogChecksResultModel, checkSettingsConfig);
        processUnlicensedChangesets(resultsByChangeSet, changelogChecksResultModel, unlicensedRuleCombinations);
        int executedChangelogChecksCount = processExecutedChangelogChecks(executedRuleCombinations, changelogChecksResultModel, rules);
        int issueCount = processChangelogIssues(resultsByChangeSet, changelogChecksResultModel, maxSeverity, packageNumber);
        processUnrecognizedChangelogRules(changelogChecksResultModel, checkSettingsConfig);

        changelogChecksResultModel.issueCount = issueCount;
        changelogChecksResultModel.executedChecksCount = executedChangelogChecksCount;
        // The return code is the exit value of the highest severity among the reported issues.
        changelogChecksResultModel.returnCode = maxSeverity.get().getExitValue();
        changelogChecksResultModel.maxSeverity = maxSeverity.get();


        return changelogChecksResultModel;
    }

    /**
     * Builds the JSON result model for a database checks run, from the engine results and the
     * snapshot they were taken against.
     */
    public static FormattedDatabaseChecksResultModel createDatabaseJsonOutput(EngineResults<DatabaseObject> engineResults, String target, LazyDatabaseSnapshot snapshot, boolean showObjects, String triggeredBy, CheckSettingsConfig checkSettingsConfig, Integer packageNumber) {
        FormattedDatabaseChecksResultModel databaseChecksResultModel = new FormattedDatabaseChecksResultModel();
        AtomicReference<SeverityEnum> maxSeverity = new AtomicReference<>(SeverityEnum.INFO);
        Map<DatabaseObject, LiquibaseQualityCheckResult> resultsByObject = engineResults.getResults();
        // A run with no results is still reported in full when some rules were skipped for licence
        // reasons. Only a null map, or an empty map with nothing skipped, returns the bare model.
        if (resultsByObject == null || (resultsByObject.isEmpty() && engineResults.getSkippedBecauseOfLicenceRules().isEmpty())) {
            databaseChecksResultModel.maxSeverity = maxSeverity.get();
            return databaseChecksResultModel;
        }

        databaseChecksResultModel.username = EnvironmentUtils.getSystemUsername();

        databaseChecksResultModel.productVersion = LiquibaseUtil.getBuildVersionInfo();
        databaseChecksResultModel.integration = triggeredBy;
        databaseChecksResultModel.executionDate = Instant.now().toString();

        databaseChecksResultModel.target = target;
        // A target starting with "offline:" is treated as a snapshot file, and anything else is
        // treated as a JDBC URL. The target must not be null.
        if (target.startsWith("offline:")) {
            databaseChecksResultModel.targetType = "snapshot";
        } else {
            databaseChecksResultModel.targetType = "jdbcurl";
        }
        // This total counts every object in the snapshot, including Liquibase's own objects. The
        // per-type counts below may exclude those objects.
        databaseChecksResultModel.databaseObjectsValidatedCount = calcSnapshotObjectCount(snapshot);
        databaseChecksResultModel.hasLabsLicense = LiquibaseLabsConfiguration.isLabsLicenseValid();

        processDatabaseChecksValidated(databaseChecksResultModel, snapshot, showObjects);
        int executedDatabaseChecksCount = processExecutedDatabaseChecks(resultsByObject, databaseChecksResultModel, packageNumber);
        int issueCount = processDatabaseIssues(resultsByObject, databaseChecksResultModel, maxSeverity, packageNumber);
        processUnrecognizedDatabaseRules(databaseChecksResultModel, checkSettingsConfig);

        databaseChecksResultModel.issueCount = issueCount;
        databaseChecksResultModel.executedChecksCount = executedDatabaseChecksCount;
        databaseChecksResultModel.returnCode = maxSeverity.get().getExitValue();
        databaseChecksResultModel.maxSeverity = maxSeverity.get();


        return databaseChecksResultModel;
    }

    public static void processDatabaseChecksValidated(FormattedDatabaseChecksResultModel result, LazyDatabaseSnapshot snapshot, boolean showObjects) {
        try {
            Set<Class<? extends DatabaseObject>> types = snapshot.getSnapshot().getSnapshotControl().getTypesToInclude();
            List<Class<? extends DatabaseObject>> sortedTypes = new ArrayList<>(types);
            // Types and objects are sorted with the console helper's comparators, so JSON and
            // console output list them in the same order.
            Collections.sort(sortedTypes, new ChecksRunConsoleOutputHelper.DatabaseObjectTypeSortComparator());
            for (Class<? extends DatabaseObject> type : sortedTypes) {
                Set<? extends DatabaseObject> objects = snapshot.getSnapshot().get(type);
                // Types with no objects are left out of the validated list.
                if (!objects.isEmpty()) {
                    String typeName = type.getSimpleName();
                    FormattedDatabaseChecksValidated validated = new FormattedDatabaseChecksValidated();
                    validated.objecttype = StringUtil.upperCaseFirst(typeName);
                    validated.count = objects.size();

                    if (showObjects) {
                        Database database = snapshot.getDatabase();
                        List<DatabaseObject> sortedObjects = new ArrayList<>(objects);
                        Collections.sort(sortedObjects, new ChecksRunConsoleOutputHelper.DatabaseObjectSortComparator());

                        for (DatabaseObject object : sortedObjects) {
                            if (database.isLiquibaseObject(object)) {
                                // Liquibase's own tracking objects are in the snapshot but are not
                                // user objects, so each one found lowers the per-type count. This
                                // only happens when showObjects is true, so the count can differ
                                // by flag for the same snapshot.
                                validated.count--;
                                continue;
                            }
                            String objectDetail = DatabaseObjectUtils.buildFullyQualifiedName(object);

                            validated.objects.add(objectDetail);
                        }
                    }

                    result.databaseObjectsValidated.add(validated);
                }
            }
        } catch (CommandExecutionException e) {
            // A snapshot failure while listing validated objects stops the run with an unchecked
            // exception. The count calculation above only warns in the same case.
            throw new UnexpectedLiquibaseException(e);
        }
    }

    private static int calcSnapshotObjectCount(LazyDatabaseSnapshot snapshot) {
        int count = 0;
        DatabaseSnapshot snap;
        try {
            snap = snapshot.getSnapshot();
        } catch (CommandExecutionException e) {
            Scope.getCurrentScope().getLog(ChecksRunJsonOutputHelper.class).warning("Unable to get snapshot count of database objects: " + e.getMessage());
            // When the snapshot cannot be loaded, the count is reported as 0 with a warning and
            // the run is not failed.
            return count;
        }

        // The object collection is read through the snapshot's serializable field "objects", which
        // is cast to DatabaseObjectCollection.
        DatabaseObjectCollection collection = (DatabaseObjectCollection) snap.getSerializableFieldValue("objects");
        for (Class<? extends DatabaseObject> type : collection.toMap().keySet()) {
            Set<? extends DatabaseObject> objects = collection.get(type);
            count += objects.size();
        }
        return count;
    }

    private static void processUnlicensedChangesets(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet, FormattedChangelogChecksResultModel changelogChecksResultModel, List<RuleCombination> ruleCombinations) {
        //Add unlicensed changesets
        Map<ChangeSet, LiquibaseQualityCheckResult> unlicensedChangeSetResults = getUnlicensedChangeSetResults(resultsByChangeSet, ruleCombinations);
        changelogChecksResultModel.unlicensedChangesetsCount = unlicensedChangeSetResults.size();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetAndResult : unlicensedChangeSetResults.entrySet()) {
            ChangeSet changeSet = changeSetAndResult.getKey();
            LiquibaseQualityCheckResult checkResult = changeSetAndResult.getValue();

            FormattedUnlicensedChangeset unlicensedChangeset = new FormattedUnlicensedChangeset();
            unlicensedChangeset.changesetId = changeSet.getId();
            // Every unlicensed rule combination is listed as skipped for each changeset. With 3
            // changesets and 2 combinations, the output holds 6 skipped entries.
            for (RuleCombination ruleCombination : ruleCombinations) {
                FormattedCheckSkipped checkSkipped = new FormattedCheckSkipped();
                String checkName = ruleCombination.rule.getName();
                String checkShortname = null;
                if (ruleCombination.configurableRule instanceof DynamicRule) {
                    DynamicRule dynamicRule = (DynamicRule) ruleCombination.configurableRule;
                    checkShortname = dynamicRule.getShortName();
                }
                checkSkipped.checkName = checkName;
                // Parentheses are stripped from short names before output, so "(MyCheck) " becomes
                // "MyCheck". The same normalisation is applied wherever a short name is written.
                checkSkipped.checkShortName = checkShortname != null ? checkShortname.replaceAll("\\(", "").replaceAll("\\)", "").trim() : null;
                unlicensedChangeset.skipped.add(checkSkipped);
            }



            changelogChecksResultModel.unlicensedChangesets.add(unlicensedChangeset);
        }
    }

    private static void processUnrecognizedDatabaseRules(FormattedDatabaseChecksResultModel databaseChecksResultModel, CheckSettingsConfig checkSettingsConfig) {
        List<AbstractConfigurableRule> unrecognizedDatabaseRules = checkSettingsConfig.getUnrecognizedRules();
        for (AbstractConfigurableRule unrecognizedDatabaseRule : unrecognizedDatabaseRules) {
            FormattedCheckUnrecognized unrecognized = new FormattedCheckUnrecognized();
            // Only configurable rules are read as DynamicRule to get a short name. The others are
            // reported with an id and no short name.
            if (unrecognizedDatabaseRule.isConfigurable()) {
                DynamicRule ruleDefinition = (DynamicRule) unrecognizedDatabaseRule;
                unrecognized.checkShortName = ruleDefinition.getShortName();
                unrecognized.checkShortName = unrecognized.checkShortName != null ? unrecognized.checkShortName.replaceAll("\\(", "").replaceAll("\\)", "").trim() : null;
            }
            // The id must be non-null. Every unrecognized rule is reported, whichever check type
            // ran.
            unrecognized.checkId = unrecognizedDatabaseRule.getId().toString();
            databaseChecksResultModel.unrecognizedChecks.add(unrecognized);
        }
    }

    private static void processUnrecognizedChangelogRules(FormattedChangelogChecksResultModel changelogChecksResultModel, CheckSettingsConfig checkSettingsConfig) {
        List<AbstractConfigurableRule> unrecognizedChangelogRules = checkSettingsConfig.getUnrecognizedRules();
        for (AbstractConfigurableRule unrecognizedChangelogRule : unrecognizedChangelogRules) {
            FormattedCheckUnrecognized unrecognized = new FormattedCheckUnrecognized();
            if (unrecognizedChangelogRule.isConfigurable()) {
                DynamicRule ruleDefinition = (DynamicRule) unrecognizedChangelogRule;
                unrecognized.checkShortName = ruleDefinition.getShortName();
                unrecognized.checkShortName = unrecognized.checkShortName != null ? unrecognized.checkShortName.replaceAll("\\(", "").replaceAll("\\)", "").trim() : null;
            }
            unrecognized.checkId = unrecognizedChangelogRule.getId().toString();
            changelogChecksResultModel.unrecognizedChecks.add(unrecognized);
        }
    }

    private static int processDatabaseIssues(Map<DatabaseObject, LiquibaseQualityCheckResult> resultsByObject, FormattedDatabaseChecksResultModel databaseChecksResultModel, AtomicReference<SeverityEnum> maxSeverity, Integer packageNumber) {
        int issueCount = 0;
        for (Map.Entry<DatabaseObject, LiquibaseQualityCheckResult> databaseObjectAndResult : resultsByObject.entrySet()) {
            DatabaseObject databaseObject = databaseObjectAndResult.getKey();
            LiquibaseQualityCheckResult qualityCheckResult = databaseObjectAndResult.getValue();
            for (LiquibaseRuleResult ruleResult : (qualityCheckResult.getRuleResults())) {
                if (!ruleResult.hasRuleSucceeded()) {
                    // Every execution of a failed rule is counted as an issue, whether or not it
                    // carries messages. This differs from the changelog path.
                    for (RuleIteration iteration : ruleResult.getExecutions()) {
                        issueCount++;
                        FormattedDatabaseChecksIssue issue = new FormattedDatabaseChecksIssue();
                        issue.databaseObjectName = databaseObject.getName();
                        issue.databaseObjectType = databaseObject.getObjectTypeName();
                        issue.databaseObjectLocation = DatabaseObjectUtils.buildFullyQualifiedName(databaseObject);
                        issue.checkName = ruleResult.getRule().getName();
                        SeverityEnum ruleSeverity = ruleResult.getRuleSeverity(packageNumber);
                        issue.checkSeverity = ruleSeverity.toString();
                        // The database path takes the return code from the rule result with the
                        // package number applied. The changelog path instead derives it from the
                        // resolved severity.
                        issue.checkReturnCode = ruleResult.getRuleExitValue(packageNumber);
                        String shortName = ruleResult.getRuleShortName();
                        shortName = shortName.replaceAll("\\(", "").replaceAll("\\)", "").trim();

                        //Set max severity to the greatest severity found.
                        if (ruleSeverity.getValue() > maxSeverity.get().getValue()) {
                            maxSeverity.set(ruleSeverity);
                        }

                        issue.checkShortName = shortName != null ? shortName.replaceAll("\\(", "").replaceAll("\\)", "").trim() : null;
                        issue.checkMessage = StringUtil.join(iteration.getMessages(), ",");
                        databaseChecksResultModel.issues.add(issue);
                    }
                }
            }
        }
        return issueCount;
    }

    private static int processChangelogIssues(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet, FormattedChangelogChecksResultModel changelogChecksResultModel, AtomicReference<SeverityEnum> maxSeverity, Integer packageNumber) {
        int issueCount = 0;
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetAndResult : resultsByChangeSet.entrySet()) {
            ChangeSet changeSet = changeSetAndResult.getKey();
            LiquibaseQualityCheckResult result = changeSetAndResult.getValue();
            for (LiquibaseRuleResult ruleResult : result.getRuleResults()) {
                if (!ruleResult.hasRuleSucceeded()) {
                    for (RuleIteration execution : ruleResult.getExecutions()) {
                        // A failed execution with no messages is not counted or reported as an
                        // issue.
                        if (!execution.isSuccess() && !execution.getMessages().isEmpty()) {
                            issueCount++;
                            FormattedChangelogChecksIssue issue = new FormattedChangelogChecksIssue();
                            issue.changesetAuthor = changeSet.getAuthor();
                            issue.changesetId = changeSet.getId();
                            issue.changesetFilePath = changeSet.getFilePath();
                            issue.checkName = ruleResult.getRule().getName();
                            SeverityEnum ruleSeverity = ruleResult.getRuleSeverity(packageNumber);
                            issue.checkSeverity = ruleSeverity.toString();
                            issue.checkReturnCode = ruleSeverity.getExitValue();
                            String shortName = ruleResult.getRuleShortName();
                            shortName = shortName.replaceAll("\\(", "").replaceAll("\\)", "").trim();

                            //Set max severity to the greatest severity found.
                            if (ruleSeverity.getValue() > maxSeverity.get().getValue()) {
                                maxSeverity.set(ruleSeverity);
                            }

                            issue.checkShortName = shortName != null ? shortName.replaceAll("\\(", "").replaceAll("\\)", "").trim() : null;
                            issue.checkMessage = StringUtil.join(execution.getMessages(), ",");
                            changelogChecksResultModel.issues.add(issue);
                        }
                    }
                }
            }
        }
        return issueCount;
    }
    private static int processExecutedDatabaseChecks(Map<DatabaseObject, LiquibaseQualityCheckResult> resultsByObject, FormattedDatabaseChecksResultModel databaseChecksResultModel, Integer packageNumber) {
        Set<String> executedRuleShortNames = new LinkedHashSet<>(); //Using this for the count
        resultsByObject.forEach((databaseObject, result) -> {
            for (LiquibaseRuleResult ruleResult : result.getRuleResults()) {
                // Rules are de-duplicated by short name across all objects, so a rule run on many
                // objects is listed once. The first object's result supplies the name, description
                // and severity. The returned count is the number of distinct short names.
                if (!executedRuleShortNames.contains(ruleResult.getRuleShortName())) {
                    executedRuleShortNames.add(ruleResult.getRuleShortName());
                    FormattedCheckExecuted executedCheck = new FormattedCheckExecuted();
                    executedCheck.checkName = ruleResult.getRule().getName();
                    executedCheck.checkShortName = ruleResult.getRuleShortName().replaceAll("\\(", "").replaceAll("\\)", "").trim();
                    executedCheck.description = ruleResult.getRule().getDescription();
                    executedCheck.severity = ruleResult.getRuleSeverity(packageNumber).toString();
                    executedCheck.enabled = true;

                    if (ruleResult.getDynamicRule() != null) {
                        DynamicRule ruleDefinition = ruleResult.getDynamicRule();
                        executedCheck.enabled = ruleDefinition.isEnabled();
                        FormattedCheckParameter checkParamResult = new FormattedCheckParameter();
                        // All parameters of one rule are collected into a single
                        // FormattedCheckParameter, so each dynamic rule adds exactly one
                        // customization entry.
                        ruleDefinition.getParameters().forEach(param -> setParamValueInModel(checkParamResult, param));
                        executedCheck.customizations.add(checkParamResult);
                    }

                    databaseChecksResultModel.executedChecks.add(executedCheck);
                }
            }
        });

        return executedRuleShortNames.size();
    }

    private static int processExecutedChangelogChecks(Set<RuleCombination> executedRuleCombinations, FormattedChangelogChecksResultModel changelogChecksResultModel, List<AbstractLiquibaseRule> rules) {
        for (RuleCombination executedRuleCombination : executedRuleCombinations) {
            Rule rule = executedRuleCombination.rule;
            AbstractConfigurableRule configurableRule = executedRuleCombination.configurableRule;
            FormattedCheckExecuted executedCheck = new FormattedCheckExecuted();
            executedCheck.checkName = rule.getName();
            executedCheck.checkShortName = configurableRule.getShortName(rules);
            executedCheck.description = rule.getDescription();
            // Here severity is written as the numeric exit value, while the database path writes
            // the severity enum's text.
            executedCheck.severity = Integer.toString(configurableRule.getSeverity().getExitValue());
            executedCheck.enabled = true;

            if (configurableRule instanceof DynamicRule) {
                DynamicRule ruleDefinition = (DynamicRule) configurableRule;
                executedCheck.enabled = ruleDefinition.isEnabled();
                FormattedCheckParameter checkParamResult = new FormattedCheckParameter();
                ruleDefinition.getParameters().forEach(param -> setParamValueInModel(checkParamResult, param));
                executedCheck.customizations.add(checkParamResult);
            }

            changelogChecksResultModel.executedChecks.add(executedCheck);
        }

        // The count is the size of the input set. This equals the number of executed-check entries
        // added, because one entry is added per combination.
        return executedRuleCombinations.size();
    }

    private static void processUnparseableChangesets(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet, FormattedChangelogChecksResultModel changelogChecksResultModel, CheckSettingsConfig checkSettingsConfig) {
        //Add unparseable changesets
        Map<ChangeSet, LiquibaseQualityCheckResult> unparseableChangeSetResultsWithoutMessage = getUnparseableChangeSetResultsWithoutMessage(resultsByChangeSet);
        changelogChecksResultModel.unparseableChangesetsCount = unparseableChangeSetResultsWithoutMessage.size();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> changeSetAndResult : unparseableChangeSetResultsWithoutMessage.entrySet()) {
            ChangeSet changeSet = changeSetAndResult.getKey();
            LiquibaseQualityCheckResult checkResult = changeSetAndResult.getValue();

            FormattedUnparseableChangeset unparseableChangeset = new FormattedUnparseableChangeset();
            unparseableChangeset.changesetId = changeSet.getId();

            for (String ruleShortName : checkResult.getSkippedBecauseOfExceptionRuleNames()) {
                FormattedCheckSkipped checkSkipped = new FormattedCheckSkipped();
                // A null rule name is written as an empty short name. Its dynamic rule lookup is
                // still made with null.
                checkSkipped.checkShortName = ruleShortName != null ? ruleShortName : "";
                DynamicRule dynamicRule = checkSettingsConfig.getDynamicRuleByShortName(ruleShortName);
                if (dynamicRule != null) {
                    checkSkipped.checkName = dynamicRule.getName();
                } else {
                    checkSkipped.checkName = "";
                }
                unparseableChangeset.skipped.add(checkSkipped);
            }

            changelogChecksResultModel.unparseableChangesets.add(unparseableChangeset);
        }
    }

    private static void setParamValueInModel(FormattedCheckParameter formattedCheckParam, DynamicRuleParameter dynamicRuleParam) {
        String paramName = dynamicRuleParam.getParameter();
        // Parameter names are matched to the public fields of FormattedCheckParameter by ignoring
        // case and underscores. For example, MAX_LENGTH matches a field named maxLength. A
        // parameter with no matching field is dropped without any message.
        Field field = Arrays
                .stream(FormattedCheckParameter.class.getFields())
                .filter(f -> f.getName().equalsIgnoreCase(paramName.replace("_", "")))
                .findFirst().orElse(null);
        if (field != null) {
            try {

                // Reflection writes the raw parameter value. A type mismatch only logs a warning,
                // and the field keeps its previous value.
                field.set(formattedCheckParam, dynamicRuleParam.getValue());
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).warning("Unable to set parameter value for " + field.getName());
            }
        }
    }

    private static Map<ChangeSet, LiquibaseQualityCheckResult> getUnparseableChangeSetResultsWithoutMessage(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet) {
        return resultsByChangeSet.entrySet().stream()
                .filter(entry -> {
                    LiquibaseQualityCheckResult qualityCheckResult = entry.getValue();
                    // A changeset is unparseable here exactly when at least one rule was skipped
                    // because of an exception.
                    if (qualityCheckResult.getSkippedBecauseOfExceptionRuleNames().isEmpty()) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(), (o1, o2) -> o2, LinkedHashMap::new));
    }

    private static Map<ChangeSet, LiquibaseQualityCheckResult> getUnlicensedChangeSetResults(Map<ChangeSet, LiquibaseQualityCheckResult> resultsByChangeSet, List<RuleCombination> ruleCombinations) {
        return resultsByChangeSet.entrySet().stream()
                .filter(entry -> {
                    // The filter does not look at the entry itself. When any unlicensed rule
                    // combination exists, every changeset is reported as unlicensed; when the list
                    // is empty, none are.
                    if (ruleCombinations.isEmpty()) {
                        return false;
                    } else {
                        return true;
                    }
                })
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue(), (o1, o2) -> o2, LinkedHashMap::new));
    }
}
