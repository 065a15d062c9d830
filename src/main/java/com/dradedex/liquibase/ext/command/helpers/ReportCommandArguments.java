/*
 * Resolves the report settings for any command that carries the "report" argument group. The
 * static block registers each argument with its aliases. run reads the command-line values and
 * fills any that were not given from ReportConfiguration. SQL and exception suppression are linked
 * by an extra rule. If the resolved name equals the example text, it is replaced with a name
 * derived from the running command. The resulting ReportArguments is published in the command
 * scope under this class as key, so later steps can read it.
 */
package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;
import liquibase.util.ExceptionUtil;

import org.apache.commons.lang3.StringUtils;

import static com.dradedex.liquibase.ext.util.ProStringUtil.markWithPro;

/**
 * Runs as an argument step: it produces no output of its own and only stores a ReportArguments
 * dependency for other steps.
 */
public class ReportCommandArguments extends AbstractArgumentCommandStep {

    /**
     * The same array is used to register the arguments and to answer defineCommandNames, so the
     * arguments and the step stay bound to one command name.
     */
    protected static final String[] COMMAND_NAME = {"report"};

    public static final CommandArgumentDefinition<String> REPORT_NAME;
    public static final CommandArgumentDefinition<String> REPORT_PATH;
    public static final CommandArgumentDefinition<Boolean> REPORT_ENABLED;
    public static final CommandArgumentDefinition<ReportFormat> REPORT_FORMAT;

    private static final CommandArgumentDefinition<Boolean> SUPPRESS_SQL;
    private static final CommandArgumentDefinition<Boolean> SUPPRESS_EXCEPTION;
    private static final CommandArgumentDefinition<Boolean> SUPPRESS_SKIPPED;

    public static final String DEFAULT_REPORT_NAME_DATE_FORMAT = "dd-MMM-yyyy-HHmmss";
    /**
     * Evaluates to "report-dd-MMM-yyyy-HHmmss". run compares the resolved name against this
     * literal text to decide whether to substitute the per-command default.
     */
    public static final String REPORT_NAME_EXAMPLE = String.format("report-%s",DEFAULT_REPORT_NAME_DATE_FORMAT);

    static {
        // Every argument is built on this single builder, so all of them belong to the "report"
        // command; each alias accepts the plural "reports..." spelling.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        REPORT_ENABLED = builder.argument("reportEnabled", Boolean.class)
                                .description(markWithPro("Enable or disable reporting."))
                                .addAlias("reportsEnabled")
                                .build();

        REPORT_NAME = builder.argument("reportName", String.class)
                             .description(markWithPro("The name of the report."))
                             .addAlias("reportsName")
                             .build();

        REPORT_PATH = builder.argument("reportPath", String.class)
                             .description(markWithPro("The path to the directory to generate the report."))
                             .addAlias("reportsPath")
                             .build();

        // Marked hidden, so it stays out of help listings but is still accepted and resolved like
        // the other arguments.
        REPORT_FORMAT = builder.argument("reportFormat",ReportFormat.class)
                               .description(markWithPro("The format of the report. Currently, can only be set to \"html\"."))
                               .addAlias("reportsFormat")
                               .hidden()
                               .build();

        SUPPRESS_SQL = builder.argument("reportSuppressSql", Boolean.class)
                              .description(markWithPro("Setting to prevent the display of changeset SQL in operation reports."))
                              .addAlias("reportsSuppressSql")
                              .build();
        // Three aliases cover every singular/plural mix of "report(s)" and "Exception(s)", so any
        // of those spellings resolves to the same argument.
        SUPPRESS_EXCEPTION = builder.argument("reportSuppressException", Boolean.class)
                                    .description(markWithPro("Setting to prevent the display of exceptions (which might contain SQL) in operation reports. If suppressSql is on, and no value is provided here, it is assumed to also be on."))
                                    .addAlias("reportsSuppressException")
                                    .addAlias("reportSuppressExceptions")
                                    .addAlias("reportsSuppressExceptions")
                                    .build();
        SUPPRESS_SKIPPED = builder.argument("reportSuppressSkipped", Boolean.class)
                                  .description(markWithPro("Setting to exclude skipped (filtered out) changesets from operation reports."))
                                  .addAlias("reportsSuppressSkipped")
                                  .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Declares that this step supplies the dependency keyed by this class; run fulfils that by
        // calling provideDependency with the same key.
        return Collections.singletonList(ReportCommandArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        // Each of these reads is null when the user did not pass the argument;
        // handleArgumentHierarchy treats null as "fall back to global configuration".
        Boolean enabled = commandScope.getArgumentValue(REPORT_ENABLED);
        String name = commandScope.getArgumentValue(REPORT_NAME);
        // The default is built from the command actually being run, not from COMMAND_NAME; for an
        // update run this gives "Update-report-dd-MMM-yyyy-HHmmss".
        String defaultName = getDefaultReportName(resultsBuilder.getCommandScope().getCommand().getName());
        String path = commandScope.getArgumentValue(REPORT_PATH);
        ReportFormat format = commandScope.getArgumentValue(REPORT_FORMAT);
        Boolean suppressSql = commandScope.getArgumentValue(SUPPRESS_SQL);
        Boolean suppressException = commandScope.getArgumentValue(SUPPRESS_EXCEPTION);
        Boolean suppressSkipped = commandScope.getArgumentValue(SUPPRESS_SKIPPED);

        ReportArguments arguments = handleArgumentHierarchy(enabled, name, path, format, suppressSql, suppressException, suppressSkipped);

        // Only an exact match with the example text triggers the swap; any other configured or
        // typed name is kept as is.
        if(arguments.getName().equals(REPORT_NAME_EXAMPLE)) {
            arguments.setName(defaultName);
        }

        // This must happen before dependent steps ask for the ReportArguments, which is why the
        // class is listed in providedDependencies.
        commandScope.provideDependency(ReportCommandArguments.class,arguments);
    }

    private ReportArguments handleArgumentHierarchy(Boolean cmdEnabled, String cmdName, String cmdPath, ReportFormat cmdFormat,
                                                    Boolean cmdSuppressSql, Boolean cmdSuppressException, Boolean cmdSuppressSkipped) {
        Boolean enabledSetting = getValue(cmdEnabled,ReportConfiguration.ENABLED.getCurrentValue());

        Boolean suppressSql = getValue(cmdSuppressSql,ReportConfiguration.SUPPRESS_SQL.getCurrentValue());
        // If the user intentionally set the exception value, respect that
        // Otherwise, exceptions should be suppressed if sql is suppressed
        Boolean suppressExceptionSetting = suppressSql;
        // Precedence for exception suppression: the command value comes first; next, a global
        // value that was configured explicitly rather than defaulted; otherwise it follows
        // suppressSql. For example, with suppressSql true and nothing else set, exceptions are
        // suppressed as well.
        if (cmdSuppressException != null) {
            suppressExceptionSetting = cmdSuppressException;
        } else if (ReportConfiguration.SUPPRESS_EXCEPTION.getCurrentConfiguredValue().found() &&
                !ReportConfiguration.SUPPRESS_EXCEPTION.getCurrentConfiguredValue().wasDefaultValueUsed()) {
            suppressExceptionSetting = ReportConfiguration.SUPPRESS_EXCEPTION.getCurrentValue();
        }
        // Analytics recording runs inside doSilently, so a failure there does not stop argument
        // resolution.
        ExceptionUtil.doSilently(() -> Scope.getCurrentScope().getAnalyticsEvent().setReportsEnabled(enabledSetting));
        Boolean suppressSkipped = getValue(cmdSuppressSkipped,ReportConfiguration.SUPPRESS_SKIPPED.getCurrentValue());

        // The three negated isOverride flags are true when name, path or format came from global
        // configuration rather than the command line.
        return new ReportArguments(
                enabledSetting,
                getValue(cmdName,ReportConfiguration.NAME.getCurrentValue()),
                getValue(cmdPath,ReportConfiguration.PATH.getCurrentValue()),
                getValue(cmdFormat,ReportConfiguration.FORMAT.getCurrentValue()),
                !isOverride(cmdName),
                !isOverride(cmdPath),
                !isOverride(cmdFormat),
                suppressSql,
                suppressExceptionSetting,
                suppressSkipped);
    }

    /**
     * A non-null command value always wins, so an explicit false from the command line overrides a
     * global true.
     */
    private <T> T getValue(T commandValue, T globalValue){
        return isOverride(commandValue) ? commandValue : globalValue;
    }

    private <T> boolean isOverride(T commandValue){
        return commandValue != null;
    }

    /**
     * Splits each camel-case part, lowercases it, joins all parts with hyphens and skips nulls,
     * then capitalises the first letter. For example, {"updateToTag"} becomes "update-To-Tag",
     * then "update-to-tag", and finally "Update-to-tag-report-dd-MMM-yyyy-HHmmss".
     */
    public static String getDefaultReportName(String[] commandName) {
        String command = Arrays.stream(commandName)
                               .filter(Objects::nonNull)
                               .map((camelCaseName) -> {
                                   return String.join("-",
                                           StringUtils.splitByCharacterTypeCamelCase(camelCaseName));
                               })
                               .map(String::toLowerCase)
                               .collect(Collectors.joining("-"));
        return String.format("%s-report-%s",
                StringUtils.capitalize(command),
                DEFAULT_REPORT_NAME_DATE_FORMAT);
    }
}
