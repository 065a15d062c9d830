/*
 * Registers the dbclHistory command and a hidden alias. The command reads the history table
 * through a service chosen for the current database and writes the entries to the command output
 * as JSON. The static block defines the verbose, format and count arguments, plus one string
 * filter argument per history column, kept in FILTER_ARGS. run checks the licence and the enabled
 * setting before calling writeHistory. writeHistory checks that the table exists, builds a
 * HistoryFilter, fetches and logs the entries, then dumps them through a SnakeYAML instance in
 * flow style with double quotes and reworks that text into JSON.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryEntry;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;
import com.dradedex.liquibase.ext.util.ProSnakeYamlUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.MdcObject;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.serializer.core.yaml.YamlSerializer;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Lists the rows of the DATABASECHANGELOGHISTORY table as JSON, minified or pretty-printed,
 * optionally filtered by column values and limited by a row count.
 */
public class DbclHistoryCommandStep extends AbstractCommandStep {

  public static final String[] COMMAND_NAME = {"dbclHistory"};
  public static final String[] ALIAS_COMMAND_NAME = new String[]{"databaseChangelogHistory"};
  /**
   * Shared by every instance; writeHistory uses it only when the format is JSON.
   */
  private static final JsonMinifyUtil minify = new JsonMinifyUtil();

  public static final CommandArgumentDefinition<Boolean> VERBOSE_ARG;
  public static final CommandArgumentDefinition<Format> FORMAT_ARG;
  public static final CommandArgumentDefinition<Integer> COUNT_ARG;
  /**
   * LinkedHashMap keeps the enum's declaration order, so buildFilter visits the columns in that
   * order; only the static block fills it.
   */
  static final Map<DatabaseChangeLogHistoryColumns, CommandArgumentDefinition<String>> FILTER_ARGS = new LinkedHashMap<>();

  static {
    // Both the command name and the alias are passed, so each argument defined below belongs to
    // both names.
    CommandBuilder builder = new CommandBuilder(COMMAND_NAME, ALIAS_COMMAND_NAME);
    VERBOSE_ARG = builder.argument("verbose", Boolean.class)
        .description("Set to 'true' to output all data from '" + DatabaseChangeLogHistoryColumns.EXECUTEDSQL.getColumnName() + "' and '" + DatabaseChangeLogHistoryColumns.EXTENSIONS.getColumnName() + "' columns")
        .defaultValue(false)
        .build();
    FORMAT_ARG = builder.argument("format", Format.class)
        .description("Sets the output method to '" + Format.JSON + "' or '" + Format.JSON_PRETTY + "'")
        .defaultValue(Format.JSON)
        .build();
    // There is no default value, so when the argument is absent, buildFilter passes a null count
    // to HistoryFilter.
    COUNT_ARG = builder.argument("count", Integer.class)
        .description(ProStringUtil.markWithPro("Limit the number of rows returned")).build();

    // One optional string filter argument per column, named by the column's getFilterArgName.
    for (DatabaseChangeLogHistoryColumns column : DatabaseChangeLogHistoryColumns.values()) {
      CommandArgumentDefinition<String> arg = builder.argument(column.getFilterArgName(), String.class)
          .description(ProStringUtil.markWithPro("Filter by " + column.getColumnName() + " column (comma-separated values)"))
          .build();
      FILTER_ARGS.put(column, arg);
    }
  }

  private enum Format {
    JSON, JSON_PRETTY
  }

  /**
   * Flow style, double-quoted scalars, no line splitting and unlimited width make the YAML dump
   * read like JSON. Mapping the given entry class to the plain map tag makes the entries be
   * written as ordinary mappings.
   */
  private Yaml setupSnakeYaml(Class<? extends DatabaseChangeLogHistoryEntry> entryClass) {
    DumperOptions dumperOptions = new DumperOptions();
    dumperOptions.setPrettyFlow(true);
    dumperOptions.setSplitLines(false);
    dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
    dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
    dumperOptions.setWidth(Integer.MAX_VALUE);
    YamlSerializer.LiquibaseRepresenter liquibaseRepresenter = new YamlSerializer.LiquibaseRepresenter(dumperOptions);
    LoaderOptions loaderOptions = YamlParser.createLoaderOptions();
    SafeConstructor constructor = new SafeConstructor(loaderOptions);
    liquibaseRepresenter.addClassTag(entryClass, Tag.MAP);
    return new Yaml(constructor, liquibaseRepresenter, dumperOptions, new YamlSerializer.LiquibaseResolver());

  }

  @Override
  public String[][] defineCommandNames() {
    return new String[][]{COMMAND_NAME, ALIAS_COMMAND_NAME};
  }

  @Override
  public void adjustCommandDefinition(CommandDefinition commandDefinition) {
    commandDefinition.setShortDescription(ProStringUtil.markWithPro(
        "List all rows from the Liquibase Secure 'DATABASECHANGELOGHISTORY' tracking table."));
    // The alias stays usable but is hidden from the command listing.
    if (commandDefinition.is(ALIAS_COMMAND_NAME)) {
      commandDefinition.setHidden(true);
    }
  }

  @Override
  public List<Class<?>> requiredDependencies() {
    return Collections.singletonList(Database.class);
  }

  @Override
  public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
    // When history is disabled, the command prints a warning and returns normally, writing nothing
    // to the output stream.
    if (!DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
      Scope.getCurrentScope().getUI().sendMessage("WARNING: The DATABASECHANGELOGHISTORY feature is not currently enabled. Please set your Secure License key, and set '--dbclhistory-enabled=true' on CLI or via Environment variable, etc. Then try 'liquibase dbcl-history' command again.");
      return;
    }
    writeHistory(resultsBuilder);
  }

  /**
   * The work behind {@link #run}'s licence and enabled checks: the history rows as JSON on the
   * command's output.
   */
  void writeHistory(CommandResultsBuilder resultsBuilder) throws Exception {
    CommandScope commandScope = resultsBuilder.getCommandScope();
    Database database = (Database) commandScope.getDependency(Database.class);
    Boolean verbose = commandScope.getArgumentValue(VERBOSE_ARG);
    Format format = commandScope.getArgumentValue(FORMAT_ARG);

    DatabaseChangeLogHistoryServiceFactory factory = Scope.getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);
    DatabaseChangeLogHistoryService service = factory.getService(database);

    // A missing table is handled the same way: a warning, no output and no exception.
    if (!service.historyTableExists(database)) {
      Scope.getCurrentScope().getUI().sendMessage("WARNING: The "+DatabaseChangelogHistoryConfiguration.getTableName(database)+" table does not currently exist. Please set your Secure License key, and set '--dbclhistory-enabled=true' on CLI or via Environment variable, etc and then run an update or rollback command. Then try 'liquibase dbcl-history' command again.");
      return;
    }

    HistoryFilter filter = buildFilter(commandScope);
    List<DatabaseChangeLogHistoryEntry> entries = service.getHistoryEntries(database, verbose, filter);

    MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
    // try-with-resources limits the MDC entry holding the entries to this one log call.
    try (MdcObject mdcDbclHistory = mdcManager.put("dbclHistory", entries)) {
      Scope.getCurrentScope().getLog(getClass()).info("Loaded " + entries.size() + " " + "database changelog history entries.");
    }

    // The map tag is set on the class the service actually instantiates, read from a fresh history
    // object.
    Yaml yaml = setupSnakeYaml(service.getNewHistoryObject().getClass());
    String dump = yaml.dump(entries);
    dump = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(dump);
    // Renames the serialized key "iinterface" to "interface" wherever that quoted key and colon
    // appear in the text.
    dump = dump.replaceAll("\"iinterface\":", "\"interface\":");
    // JSON is minified; JSON_PRETTY keeps the prettyFlow layout.
    if (Format.JSON.equals(format)) {
      dump = minify.minify(dump);
    }
    dump += System.lineSeparator();
    // getBytes() encodes with the platform default charset.
    resultsBuilder.getOutputStream().write(dump.getBytes());
  }

  /**
   * Blank or absent filter arguments are skipped, as are those whose parsed list is empty, so only
   * columns with at least one value get a key, namely the column name. Example: with one column's
   * filter set to "x", and parseFilterValues returning a non-empty list, plus a count of 5, the
   * filter holds that single column entry and a count of 5.
   */
  private HistoryFilter buildFilter(CommandScope commandScope) {
    Map<String, List<String>> filters = new LinkedHashMap<>();
    for (Map.Entry<DatabaseChangeLogHistoryColumns, CommandArgumentDefinition<String>> entry : FILTER_ARGS.entrySet()) {
      String rawValue = commandScope.getArgumentValue(entry.getValue());
      if (rawValue != null && !rawValue.trim().isEmpty()) {
        List<String> values = HistoryFilterUtil.parseFilterValues(rawValue);
        if (!values.isEmpty()) {
          filters.put(entry.getKey().getColumnName(), values);
        }
      }
    }

    Integer count = commandScope.getArgumentValue(COUNT_ARG);
    return new HistoryFilter(filters, count);
  }
}
