/*
 * Turns a raw SQL script into a Liquibase changelog without opening a database connection.
 * validate() and run() both resolve the dialect through resolveDialect, from an explicit url,
 * --dbType or a configured fallback url, so both fail the same way. run() takes one of three
 * paths: batch mode for folders or several files, an atomic pair when --rollback-file is given, or
 * per-statement synthesis. In per-statement synthesis the input passes through a BOM-aware stream,
 * a strict decoder, a line-start BOM filter and a NUL check, then the rollback-marker extractor
 * and statement splitter, and reaches a ChangeSetSynthesizer. The changelog is then adjusted for
 * formatted SQL output, serialized through PathHandlerFactory, and followed by bounded warnings.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlDialectMismatchException;
import com.dradedex.liquibase.ext.exception.DecorateSqlEmptyInputException;
import com.dradedex.liquibase.ext.exception.DecorateSqlGoRepeatCountException;
import com.dradedex.liquibase.ext.exception.DecorateSqlInputFileNotFoundException;
import com.dradedex.liquibase.ext.exception.DecorateSqlUndecodableInputException;
import com.dradedex.liquibase.ext.rawsql.ChangeSetSynthesizer;
import com.dradedex.liquibase.ext.rawsql.DdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.DialectCounterSignalScanner;
import com.dradedex.liquibase.ext.rawsql.FormattedSqlDirectiveScanner;
import com.dradedex.liquibase.ext.rawsql.RollbackMarker;
import com.dradedex.liquibase.ext.rawsql.RollbackMarkerExtractor;
import com.dradedex.liquibase.ext.rawsql.SourceStatement;
import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChange;
import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChangeSet;
import com.dradedex.liquibase.ext.rawsql.mssql.MssqlDdlDmlClassifier;
import com.dradedex.liquibase.ext.rawsql.oracle.OracleDdlDmlClassifier;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommonArgumentNames;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ProvidedValue;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.integration.commandline.CommandLineArgumentValueProvider;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;
import liquibase.util.BomAwareInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete {@code decorate-sql} command. Reads a raw SQL file (or the
 * {@code .sql} files of one or more folders) and emits a Liquibase
 * changelog. No execution, no connection.
 */
public class DecorateSqlCommandStep extends AbstractCommandStep {

    /**
     * A single name segment. It feeds defineCommandNames and is joined into the decorateSql-scoped
     * configuration key that readExplicitUrl compares against.
     */
    public static final String[] COMMAND_NAME = {"decorateSql"};

    /**
     * Lower-case short names. resolveDialect and supportedDialectOrNull lower-case their input
     * before testing membership. Every member needs a case in resolveClassifier, or run() ends in
     * IllegalStateException after validation has passed.
     */
    private static final Set<String> SUPPORTED_DB_TYPES = Set.of("oracle", "mssql");
    /**
     * Compared with the lower-cased result of extensionOf, so "OUT.XML" passes. The same extension
     * later picks the serializer in writeOutput. "sql" gets extra checks: it is refused in batch
     * mode and must agree with any dialect segment in the file name.
     */
    private static final Set<String> SUPPORTED_OUTPUT_EXTENSIONS = Set.of("sql", "xml", "yaml", "yml", "json");
    // Bounds the cause-chain walk in findCause.
    private static final int MAX_CAUSE_CHAIN_DEPTH = 20;
    /**
     * Upper bound of the discard buffer in skipByReading. Skipping 20000 characters reads chunks
     * of 8192, 8192 and 3616 instead of allocating one large array.
     */
    private static final int SKIP_BUFFER_SIZE = 8192;
    /**
     * LineStartBomSkippingReader drops this character only where it begins a line. Everywhere else
     * it stays in the data.
     */
    private static final char BYTE_ORDER_MARK = '\uFEFF';

    /** Executor name to the dbType its expected syntax targets. */
    private static final Map<String, String> EXECUTOR_TO_EXPECTED_DB_TYPE = Map.of(
            "sqlplus", "oracle",
            "sqlcmd", "mssql");

    /** Matches {@code <name>.<dbType>.sql} and captures the dbType segment. */
    private static final Pattern SQL_FILE_NAME_PATTERN = Pattern.compile(".*\\.(\\w+)\\.sql");

    /** Scheme-bearing vendor prefix of a JDBC url; used only to name a supported prefix in messages. */
    private static final Pattern URL_VENDOR_PREFIX = Pattern.compile(
            "jdbc:[A-Za-z][A-Za-z0-9-]*:", Pattern.CASE_INSENSITIVE);

    /** The vendor prefix reported when the url scheme does not match a driver at all. */
    static final String UNRECOGNIZED_URL_PREFIX = "unrecognized";

    /**
     * This field and the argument definitions below are assigned exactly once, in the static
     * block, through one CommandBuilder bound to COMMAND_NAME.
     */
    public static final CommandArgumentDefinition<String> SQL_FILE_ARG;
    public static final CommandArgumentDefinition<String> SQL_FOLDER_ARG;
    public static final CommandArgumentDefinition<Boolean> RECURSIVE_ARG;
    public static final CommandArgumentDefinition<String> CHANGELOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> DB_TYPE_ARG;
    /**
     * JDBC url used to infer {@link #DB_TYPE_ARG}. Inspected offline — no connection is
     * opened.
     */
    public static final CommandArgumentDefinition<String> URL_ARG;
    /**
     * Null means JDBC. A non-null value must be sqlplus or sqlcmd matching the dialect. It also
     * turns off GO stripping in atomic mode and the formatted SQL rollback check.
     */
    public static final CommandArgumentDefinition<String> EXECUTOR_ARG;
    /**
     * Defaults to "raw-sql". It is passed unchanged to every changeset the synthesizer or
     * synthesizeAtomic creates.
     */
    public static final CommandArgumentDefinition<String> AUTHOR_ARG;
    /**
     * Read by validateOverwriteChangelogFile and by the batch writer. Null is treated as false in
     * both places.
     */
    public static final CommandArgumentDefinition<Boolean> OVERWRITE_OUTPUT_FILE_ARG;
    /**
     * Switches single-file mode to the atomic pair. validateBatchNotAtomic refuses it in batch
     * mode.
     */
    public static final CommandArgumentDefinition<String> ROLLBACK_FILE_ARG;
    /**
     * Takes effect only for Oracle: synthesizeFromResource calls allowInBlockTxnControl only after
     * enabling the check, which happens only when the dialect is oracle.
     */
    public static final CommandArgumentDefinition<Boolean> ALLOW_IN_BLOCK_TXN_CONTROL_ARG;
    /**
     * Forwarded to the synthesizer. The statements it allows removing are collected and reported
     * by sendTxnControlLossWarning after the changelog is written.
     */
    public static final CommandArgumentDefinition<Boolean> ALLOW_TXN_CONTROL_LOSS_ARG;
    /**
     * Becomes DialectCheck.allowMismatch, which turns a mismatch in checkDialectSignals from an
     * exception into a warning.
     */
    public static final CommandArgumentDefinition<Boolean> ALLOW_DIALECT_MISMATCH_ARG;

    /**
     * Appended only to the rollback misread warning. That is where a trailing comment after a
     * marker's SQL can change how the parser splits the rollback.
     */
    private static final String ROLLBACK_COMMENT_ADVICE =
            "End each --rollbackSQL statement with ';' before any comment that follows it on the line.";

    /** Most line numbers or items listed in one message. */
    static final int FORMAT_LINE_LIST_LIMIT = 10;

    /** The leading comment marker ({@code --} run or {@code /*}) of a directive-shaped line. */
    private static final Pattern COMMENT_MARKER_PREFIX = Pattern.compile("^\\s*(?:-+|/\\*)\\s*");

    /** Changeset attribute holding the rollback file path of an atomic pair. */
    public static final String ATOMIC_ROLLBACK_FILE_PATH = "atomicRollbackFilePath";

    /**
     * Changeset attribute set when the atomic-pair rollback path was rewritten
     * relative to the changelog directory.
     */
    public static final String ATOMIC_ROLLBACK_RELATIVE_TO_CHANGELOG =
            "atomicRollbackRelativeToChangelog";

    /** A line holding only GO, optionally followed by a line comment. */
    private static final Pattern MSSQL_GO_BATCH_LINE =
            Pattern.compile("(?im)^[ \\t]*GO[ \\t]*(?:--[^\\r\\n]*)?(?:\\R|$)");

    static {
        // Every argument is built from this one builder, so all of them register under the
        // decorateSql command name.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // The value may be a comma list. parseCommaList trims it and drops empty entries, and more
        // than one remaining entry selects batch mode in isBatchMode.
        SQL_FILE_ARG = builder.argument("sqlFile", String.class)
                .description("Raw SQL input file to decorate into a Liquibase changelog. "
                        + "Accepts a comma-separated list of paths to decorate multiple files in a "
                        + "single invocation. Required unless --sql-folder is set. To attach a "
                        + "rollback to a statement, follow it with a '--rollbackSQL <sql>' comment: "
                        + "one marker per line, separated from the keyword by whitespace (not a "
                        + "colon), with the rollback SQL on that same line. Each marker attaches to "
                        + "the statement immediately above it. A plain '-- rollback ...' comment is "
                        + "NOT a marker and declares no rollback.")
                .build();
        // Any non-empty entry here forces batch mode, even if --sql-file holds a single path.
        SQL_FOLDER_ARG = builder.argument("sqlFolder", String.class)
                .description("One or more folder paths (comma-separated) whose SQL files will be "
                        + "decorated. Folders are processed in the order supplied; files within a "
                        + "folder are decorated in lexical order. Only files with a .sql extension "
                        + "are considered. Required unless --sql-file is set.")
                .build();
        // Affects only folder walking in BatchSourceResolver. When it is true but no folder is
        // given, announceInertRecursive prints a notice instead of failing.
        RECURSIVE_ARG = builder.argument("recursive", Boolean.class)
                .defaultValue(false)
                .description("When set with --sql-folder, recursively decorate SQL files in "
                        + "subdirectories of each folder. Default: false.")
                .build();
        // Required by the builder. Validation still guards against null before taking the
        // extension.
        CHANGELOG_FILE_ARG = builder.argument(CommonArgumentNames.CHANGELOG_FILE, String.class)
                .required()
                .description("Output changelog file. Format is inferred from the extension (.sql, .xml, .yaml, .json).")
                .build();
        // The handler trims the value and turns blank into null. "  " then counts as no dbType,
        // and resolveDialect may fall back to a url.
        DB_TYPE_ARG = builder.argument("dbType", String.class)
                .description("Database dialect used to classify SQL statements. Supported: oracle, mssql. "
                        + "Optional when --url is supplied; the dialect is inferred from the URL prefix.")
                .setValueHandler(value -> value == null ? null : StringUtils.trimToNull(value.toString()))
                .build();
        // Explicit and advisory sources are told apart by readExplicitUrl and readFallbackUrl
        // through the value's provider and requested key, not by this definition.
        URL_ARG = builder.argument(CommonArgumentNames.URL, String.class)
                .description("Optional JDBC URL used to infer --dbType from the URL prefix. No "
                        + "connection is opened; only the URL string is inspected. When supplied, "
                        + "--dbType becomes optional. A url from --url on the CLI, programmatic "
                        + "addArgumentValue, or the decorateSql-scoped key "
                        + "'liquibase.command.decorateSql.url' is authoritative. A url found at "
                        + "the command-global 'liquibase.command.url' key is advisory: it is used "
                        + "only when --dbType is absent, and is discarded rather than failing the "
                        + "command if it names an unsupported vendor, so it cannot break an "
                        + "offline run from another stage's connection URL. That command-global "
                        + "key is also set by LIQUIBASE_COMMAND_URL or LIQUIBASE_URL; when both "
                        + "env vars are set, LIQUIBASE_COMMAND_URL wins.")
                .build();
        // validateExecutor accepts any letter case here, but shouldStripGo and
        // rollbackMisreadLines only test whether the value is null or blank.
        EXECUTOR_ARG = builder.argument("executor", String.class)
                .description("Native executor attached to every synthesized changeset. sqlplus for "
                        + "--dbType=oracle, sqlcmd for --dbType=mssql. Must match --dbType. Omit for JDBC.")
                .build();
        // Only the default is set here. The value is copied into each synthesized changeset as is.
        AUTHOR_ARG = builder.argument("author", String.class)
                .defaultValue("raw-sql")
                .description("Author stamped on every synthesized changeset. Defaults to 'raw-sql'.")
                .build();
        // The default of false makes validation refuse an existing output file unless the caller
        // opts in.
        OVERWRITE_OUTPUT_FILE_ARG = builder.argument("overwriteOutputFile", Boolean.class)
                .defaultValue(false)
                .description("Flag to allow overwriting of output changelog file. Default: false")
                .build();
        // The path is checked for existence during validation and read in full twice in atomic
        // mode: once by synthesizeAtomic and once for the dialect check.
        ROLLBACK_FILE_ARG = builder.argument("rollbackFile", String.class)
                .description("Optional rollback SQL file to pair with --sql-file. When set, "
                        + "--sql-file is emitted as a single atomic changeset (no per-statement "
                        + "splitting) with the entire content of this file attached as its "
                        + "rollback. Intended for tools like Entity Framework whose migration "
                        + "Up/Down scripts must run atomically as a unit. '--rollbackSQL' markers "
                        + "are NOT interpreted in this mode: both files are read as opaque blocks, "
                        + "so any marker in either one stays ordinary text.")
                .build();
        // Default false. The check it opts out of is enabled only for oracle in
        // synthesizeFromResource.
        ALLOW_IN_BLOCK_TXN_CONTROL_ARG = builder.argument("allowInBlockTxnControl", Boolean.class)
                .defaultValue(false)
                .description("Opt this decoration out of the in-block COMMIT/ROLLBACK check. By "
                        + "default (--dbType=oracle only) 'decorate-sql' refuses any PL/SQL block "
                        + "that contains a bare COMMIT or ROLLBACK inside the block, because "
                        + "Liquibase's per-changeset transaction contract cannot survive Oracle's "
                        + "mid-block commit (the block would silently double-apply on rerun or "
                        + "leave the deploy un-resumable). Set --allow-in-block-txn-control=true "
                        + "only when the block legitimately requires independent transaction "
                        + "control (e.g., PRAGMA AUTONOMOUS_TRANSACTION), acknowledging the "
                        + "rerun-safety risk.")
                .build();
        // Default false. When true, synthesizeFromResource calls synthesizer.allowTxnControlLoss()
        // for every dialect.
        ALLOW_TXN_CONTROL_LOSS_ARG = builder.argument("allowTxnControlLoss", Boolean.class)
                .defaultValue(false)
                .description("Accept the loss of transaction-control statements that carry "
                        + "logic. A changelog cannot reproduce SAVEPOINT, SAVE TRANSACTION or "
                        + "ROLLBACK, because Liquibase runs each changeset in its own "
                        + "transaction: the statements one of these governs land in different "
                        + "changesets than the statement itself, so a savepoint never survives "
                        + "to the changeset that would roll back to it. By default "
                        + "'decorate-sql' refuses such a file rather than produce a changelog "
                        + "that quietly deploys different data than the script would. Set "
                        + "--allow-txn-control-loss=true to decorate it anyway: the statements "
                        + "are still removed and each one is reported as a warning. Redundant "
                        + "BEGIN TRANSACTION / COMMIT statements are unaffected by this flag - "
                        + "Liquibase already commits each changeset, so those are always "
                        + "removed and reported without failing. SET TRANSACTION depends on "
                        + "both the dialect and the executor: on SQL Server the isolation "
                        + "level is scoped to the connection, so the statement is kept in the "
                        + "changelog - but only without --executor, which runs each changeset "
                        + "in its own process and connection, so the mode cannot reach them "
                        + "and is covered by this flag like the others. On Oracle it is "
                        + "scoped to the transaction and cannot be reproduced, so it is "
                        + "always covered by this flag.")
                .build();
        // Default false. dialectCheckOf reads it with Boolean.TRUE.equals, so an unset value means
        // refuse.
        ALLOW_DIALECT_MISMATCH_ARG = builder.argument("allowDialectMismatch", Boolean.class)
                .defaultValue(false)
                .description("Decorate the input even though it contains syntax only the other "
                        + "supported dialect accepts: a line holding only '/' or CREATE OR REPLACE "
                        + "when the dialect is mssql; a line holding only GO, CREATE OR ALTER or "
                        + "DECLARE @variable when it is oracle. By default 'decorate-sql' refuses "
                        + "such a file, because it almost always means the wrong --dbType (or a "
                        + "--url for the wrong database) was given, and decorating by the wrong "
                        + "rules splits the file into a changelog that fails at deploy. Set "
                        + "--allow-dialect-mismatch=true only when the file really is written for "
                        + "the selected dialect; each such line is then reported as a warning.")
                .build();
    }

    /**
     * One name path, so the command answers only to "decorateSql".
     */
    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    /**
     * Only the short help text is changed; every argument comes from the static block.
     */
    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(
                "Decorate a raw SQL file into a Liquibase changelog without executing it.");
    }

    /**
     * Checks run cheapest first. Input presence comes before batch detection, and the two
     * announcements only print messages. The executor and output checks use the dialect resolved
     * exactly as in run(), so a bad combination fails here rather than after reading the input.
     */
    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        String sqlFile = commandScope.getArgumentValue(SQL_FILE_ARG);
        String sqlFolder = commandScope.getArgumentValue(SQL_FOLDER_ARG);
        String rollbackFile = commandScope.getArgumentValue(ROLLBACK_FILE_ARG);
        // Runs first so that a missing input is reported before the other checks. A value of only
        // commas or blanks counts as missing.
        validateInputPresent(sqlFile, sqlFolder);
        // Computed once and shared by the rollback-file and output-extension checks, which both
        // depend on the mode.
        boolean batch = isBatchMode(sqlFile, sqlFolder);
        validateBatchNotAtomic(batch, rollbackFile);
        announceInertRecursive(commandScope.getArgumentValue(RECURSIVE_ARG), sqlFolder);
        // Sent before resolution, so the caller learns which configured url was used or ignored
        // even when a later check fails.
        announceAdvisoryUrlUse(commandScope);

        String url = readExplicitUrl(commandScope);
        String rawDbType = commandScope.getArgumentValue(DB_TYPE_ARG);
        // Resolved exactly as run() resolves it, so validation fails where run() would.
        String resolvedDbType = resolveDialect(url, readFallbackUrl(commandScope), rawDbType);
        validateExecutor(commandScope.getArgumentValue(EXECUTOR_ARG), resolvedDbType);
        // Normalized the same way run() normalizes it, so the extension and existence checks see
        // the path that will actually be written.
        String changelogFile = LocalPathSpelling.of(commandScope.getArgumentValue(CHANGELOG_FILE_ARG));
        validateChangelogFile(changelogFile, resolvedDbType, batch);
        validateOverwriteChangelogFile(changelogFile, commandScope.getArgumentValue(OVERWRITE_OUTPUT_FILE_ARG));
        // Only checks that the file can be found. Its content is read in run().
        validateRollbackFile(rollbackFile);
    }

    /**
     * Resolves the target dialect short name. An explicit url naming a supported
     * vendor decides the dialect and must agree with {@code --dbType}; an explicit
     * url naming any other vendor is rejected. The configured fallback url is only
     * consulted when neither an explicit url nor {@code --dbType} is given, and is
     * ignored when it names an unsupported vendor.
     */
    private static String resolveDialect(String url, String fallbackUrl, String rawDbType)
            throws CommandValidationException {
        // Lower-cased so "Oracle" and "oracle" compare equal. rawDbType is kept as given for the
        // mismatch message.
        String normalizedRaw = rawDbType == null ? null : rawDbType.toLowerCase(Locale.ROOT);
        String urlDerived = null;
        // The fallback url is consulted only when both the explicit url and --dbType are missing.
        // With --dbType=mssql and an Oracle url in the general configuration, that url is never
        // looked at.
        if ((url == null || url.isBlank()) && normalizedRaw == null) {
            urlDerived = resolveDemotedFallbackDialect(fallbackUrl);
        }
        // Unlike the fallback, an explicit url naming an unsupported vendor fails the command
        // instead of being ignored.
        if (url != null && !url.isBlank()) {
            String normalizedShortName = supportedDialectOrNull(url);
            if (normalizedShortName == null) {
                throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0029",
                        vendorPrefixOf(url), SUPPORTED_DB_TYPES));
            }
            urlDerived = normalizedShortName;
        }
        // urlDerived can only be non-null here together with a dbType when it came from an
        // explicit url, because the fallback is read only when dbType is null. So this conflict
        // check only ever compares --url with --dbType, and url is non-null for vendorPrefixOf.
        if (urlDerived != null && normalizedRaw != null && !urlDerived.equals(normalizedRaw)) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0027",
                    vendorPrefixOf(url), urlDerived, rawDbType));
        }
        // A url-derived dialect wins. It can only differ from normalizedRaw when normalizedRaw is
        // null.
        String resolved = urlDerived != null ? urlDerived : normalizedRaw;
        if (resolved == null) {
            // Raised when no explicit url, no dbType and no usable fallback url was found.
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0028"));
        }
        // Only a dbType can reach this check with an unsupported value, such as "postgresql".
        // Url-derived values were already filtered by supportedDialectOrNull.
        if (!SUPPORTED_DB_TYPES.contains(resolved)) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0021", resolved, SUPPORTED_DB_TYPES));
        }
        return resolved;
    }

    /**
     * The lower-cased dialect a url resolves to, or {@code null} when it resolves to
     * none this command supports.
     */
    private static String supportedDialectOrNull(String url) {
        // The short name comes from whichever Liquibase database claims the url first. A supported
        // name is returned lower-cased, and any other vendor yields null, not its name.
        String shortName = resolveDialectFromUrl(url);
        String normalized = shortName == null ? null : shortName.toLowerCase(Locale.ROOT);
        return normalized != null && SUPPORTED_DB_TYPES.contains(normalized) ? normalized : null;
    }

    /**
     * The dialect of the fallback url, or {@code null} when it is absent or names
     * no supported vendor.
     */
    private static String resolveDemotedFallbackDialect(String fallbackUrl) {
        // A blank configured value is treated as absent, so it neither picks a dialect nor
        // triggers the "ignoring" notice.
        if (fallbackUrl == null || fallbackUrl.isBlank()) {
            return null;
        }
        return supportedDialectOrNull(fallbackUrl);
    }

    /**
     * Tells the caller when the dialect is inferred from, or the url is ignored in,
     * their Liquibase configuration.
     */
    private static void announceAdvisoryUrlUse(CommandScope commandScope) {
        // When an explicit url or a dbType is present, the fallback is never consulted, so there
        // is nothing to announce.
        String explicitUrl = readExplicitUrl(commandScope);
        if ((explicitUrl != null && !explicitUrl.isBlank())
                || commandScope.getArgumentValue(DB_TYPE_ARG) != null) {
            return;
        }
        String fallbackUrl = readFallbackUrl(commandScope);
        if (fallbackUrl == null || fallbackUrl.isBlank()) {
            return;
        }
        // Null means the configured url names no supported vendor. The message then tells the
        // caller that the url is ignored rather than used.
        String dialect = supportedDialectOrNull(fallbackUrl);
        Scope.getCurrentScope().getUI().sendMessage(dialect == null
                ? "decorate-sql: ignoring the url found in your Liquibase configuration - it does "
                  + "not name a dialect decorate-sql supports " + SUPPORTED_DB_TYPES + ". Pass "
                  + "--dbType, or set liquibase.command.decorateSql.url."
                : "decorate-sql: using database dialect '" + dialect
                  + "', inferred from the url in your Liquibase configuration rather than from "
                  + "--dbType or --url. Pass --dbType to choose the dialect explicitly.");
    }

    /**
     * The configured url when it is not an explicit one; such a url is advisory only.
     */
    static String readFallbackUrl(CommandScope commandScope) {
        // A value that was not found or that came from the default is not a user setting, so it is
        // never advisory.
        ConfiguredValue<String> configured = commandScope.getConfiguredValue(URL_ARG);
        if (!configured.found() || configured.wasDefaultValueUsed()) {
            return null;
        }
        // Null whenever an explicit url exists, so at most one of readExplicitUrl and
        // readFallbackUrl returns a non-null value for the same scope.
        String explicit = readExplicitUrl(commandScope);
        return explicit != null && !explicit.isBlank() ? null : configured.getValue();
    }

    /**
     * The url that outranks {@code --dbType}: one given on the command line or at the
     * decorateSql-scoped key. Any other source, or a value with no provider, is not
     * explicit.
     */
    static String readExplicitUrl(CommandScope commandScope) {
        // Mirrors the guard in readFallbackUrl: a default or missing value is neither explicit nor
        // advisory.
        ConfiguredValue<String> configured = commandScope.getConfiguredValue(URL_ARG);
        if (!configured.found() || configured.wasDefaultValueUsed()) {
            return null;
        }
        // Without provider information the source cannot be identified, so the value is demoted
        // rather than trusted as explicit.
        ProvidedValue provided = configured.getProvidedValue();
        if (provided == null) {
            return null;
        }
        // A value typed on the command line is explicit regardless of the key it arrived under.
        if (provided.getProvider() instanceof CommandLineArgumentValueProvider) {
            return configured.getValue();
        }
        // Built from the command name and the url argument's name, giving the decorateSql-scoped
        // key. The case-insensitive comparison accepts the key in any letter case. The
        // command-global key and other sources fall through to null.
        String scopedKey = "liquibase.command." + String.join(".", COMMAND_NAME) + "." + URL_ARG.getName();
        if (scopedKey.equalsIgnoreCase(provided.getRequestedKey())) {
            return configured.getValue();
        }
        return null;
    }

    /**
     * The short name of the Liquibase {@link Database} whose driver accepts {@code url},
     * or {@code null} when no implemented database claims it.
     */
    static String resolveDialectFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // Databases are tried in the factory's order, and the first whose getDefaultDriver accepts
        // the url decides. A url no implemented database accepts yields null.
        for (Database db : DatabaseFactory.getInstance().getImplementedDatabases()) {
            if (db.getDefaultDriver(url) != null) {
                return db.getShortName();
            }
        }
        return null;
    }

    /**
     * The {@code "jdbc:<scheme>:"} portion of a url that some Liquibase database
     * recognizes, otherwise {@link #UNRECOGNIZED_URL_PREFIX}.
     */
    static String vendorPrefixOf(String url) {
        Matcher matcher = URL_VENDOR_PREFIX.matcher(url);
        if (resolveDialectFromUrl(url) != null && matcher.lookingAt()) {
            return matcher.group();
        }
        return UNRECOGNIZED_URL_PREFIX;
    }

    private static void validateExecutor(String executor, String dbType) throws CommandValidationException {
        // No executor means JDBC, which fits either dialect.
        if (executor == null) {
            return;
        }
        // Lower-cased for lookup, so "SQLCMD" is accepted. The message still echoes the value as
        // typed.
        String normalized = executor.toLowerCase(Locale.ROOT);
        String expectedDbType = EXECUTOR_TO_EXPECTED_DB_TYPE.get(normalized);
        // An executor outside the map is refused, with the known names listed.
        if (expectedDbType == null) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0022", executor, EXECUTOR_TO_EXPECTED_DB_TYPE.keySet()));
        }
        // validate() passes the resolved dialect, which resolveDialect never returns as null. The
        // null guard only matters to other callers. Example: sqlcmd with dialect oracle expects
        // mssql and fails.
        if (dbType != null && !expectedDbType.equals(dbType.toLowerCase(Locale.ROOT))) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0023", executor, expectedDbType, dbType));
        }
    }

    private static void validateInputPresent(String sqlFile, String sqlFolder) throws CommandValidationException {
        // Both values go through parseCommaList, so "" and " , " count as absent just like null.
        if (parseCommaList(sqlFile).isEmpty() && parseCommaList(sqlFolder).isEmpty()) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0040"));
        }
    }

    // Batch mode never reads --rollback-file, so the combination is refused.
    private static void validateBatchNotAtomic(boolean batch, String rollbackFile) throws CommandValidationException {
        // Any non-null rollback path counts, even a blank one, because the raw argument value is
        // tested.
        if (batch && rollbackFile != null) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0041"));
        }
    }

    // --recursive only controls how --sql-folder is walked.
    private static void announceInertRecursive(Boolean recursive, String sqlFolder) {
        // Null and false both mean no notice.
        if (!Boolean.TRUE.equals(recursive)) {
            return;
        }
        // Any usable folder entry means --recursive has an effect, so nothing is said.
        if (!parseCommaList(sqlFolder).isEmpty()) {
            return;
        }
        Scope.getCurrentScope().getUI().sendMessage(
                "decorate-sql: --recursive has no effect without --sql-folder - it controls how "
                        + "far each folder is walked, and nothing else. If you meant to decorate a "
                        + "whole directory, pass --sql-folder=<path> instead of naming a single script.");
    }

    private static void validateChangelogFile(String changelogFile, String dbType, boolean batch) throws CommandValidationException {
        // Normally unreachable, since the argument is required. It keeps extensionOf from
        // receiving null.
        if (changelogFile == null) {
            return;
        }
        String extension = extensionOf(changelogFile);
        // A name without a dot has extension "" and is refused here, along with unknown
        // extensions.
        if (!SUPPORTED_OUTPUT_EXTENSIONS.contains(extension)) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0024", changelogFile, SUPPORTED_OUTPUT_EXTENSIONS));
        }
        if ("sql".equals(extension)) {
            // A batch aggregator cannot be a formatted SQL changelog.
            if (batch) {
                // A formatted SQL changelog cannot be the aggregator that batch mode writes, so
                // batch mode requires xml, yaml or json.
                throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0042", changelogFile));
            }
            // Only formatted SQL output carries a dialect segment that must match.
            validateSqlDialectSegment(changelogFile, dbType);
        }
    }

    private static void validateSqlDialectSegment(String changelogFile, String dbType) throws CommandValidationException {
        // matches() needs the whole name to fit. "release.oracle.sql" gives the segment "oracle",
        // while "release.sql" has no segment and passes.
        Matcher matcher = SQL_FILE_NAME_PATTERN.matcher(changelogFile);
        if (!matcher.matches()) {
            return;
        }
        String rawSegment = matcher.group(1);
        String filenameSegment = rawSegment.toLowerCase(Locale.ROOT);
        // Only a segment that names a known database is compared against the dialect.
        if (DatabaseFactory.getInstance().getDatabase(filenameSegment) == null) {
            return;
        }
        // dbType is non-null here, because resolveDialect either returned a value or threw before
        // this point.
        String normalizedDbType = dbType.toLowerCase(Locale.ROOT);
        // Example: "changes.mssql.sql" with dialect oracle is refused, because the segment names a
        // different known database.
        if (!filenameSegment.equals(normalizedDbType)) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0020", changelogFile, rawSegment, normalizedDbType));
        }
    }

    private static void validateOverwriteChangelogFile(String changelogFile, Boolean overwriteOutputFile) throws CommandValidationException {
        if (changelogFile == null) {
            return;
        }
        // Resolved through PathHandlerFactory, the same way writeOutput resolves it.
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        Resource file;
        try {
            file = pathHandlerFactory.getResource(changelogFile);
        } catch (IOException e) {
            // A path the handlers cannot resolve is reported as a validation error that carries
            // the underlying message and cause.
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0025", changelogFile,
                    String.valueOf(e.getMessage())), e);
        }
        // Null overwrite counts as false. An existing file is refused before any input is read.
        if (file != null && file.exists() && !Boolean.TRUE.equals(overwriteOutputFile)) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0003", changelogFile));
        }
    }

    private static void validateRollbackFile(String rollbackFile) throws CommandValidationException {
        if (rollbackFile == null) {
            return;
        }
        try {
            // Same lookup as in run(), so a rollback file that cannot be found fails at validation
            // instead of midway through.
            resolveInputResource("--rollback-file", rollbackFile);
        } catch (LiquibaseException | IOException e) {
            // Both lookup failures and I/O errors become validation errors. String.valueOf writes
            // "null" when the exception has no message.
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0026", rollbackFile,
                    String.valueOf(e.getMessage())));
        }
    }

    static String extensionOf(String filename) {
        // The last dot anywhere in the string decides. "out/Changelog.XML" gives "xml", and a name
        // with no dot gives "".
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isBatchMode(String sqlFile, String sqlFolder) {
        // Any folder means batch, even if it turns out to contain a single script.
        if (!parseCommaList(sqlFolder).isEmpty()) {
            return true;
        }
        // Counts entries after trimming and dropping empties. "a.sql, b.sql" is batch, while
        // "a.sql," is single-file.
        return parseCommaList(sqlFile).size() > 1;
    }

    static List<String> parseCommaList(String raw) {
        // Null and blank input give an empty immutable list, so callers can test isEmpty without a
        // null check.
        if (isBlank(raw)) {
            return List.of();
        }
        // Example: " a.sql , ,b.sql" becomes [a.sql, b.sql]. Stream.toList returns an unmodifiable
        // list.
        return Arrays.stream(raw.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // run() reads every argument again from the scope instead of relying on state from
        // validate().
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String sqlFile = commandScope.getArgumentValue(SQL_FILE_ARG);
        String sqlFolder = commandScope.getArgumentValue(SQL_FOLDER_ARG);
        String changelogFile = LocalPathSpelling.of(commandScope.getArgumentValue(CHANGELOG_FILE_ARG));
        // The same resolution that validate() ran. It is repeated because validate() keeps no
        // state.
        String dbType = resolveDialect(readExplicitUrl(commandScope), readFallbackUrl(commandScope),
                commandScope.getArgumentValue(DB_TYPE_ARG));
        String executor = commandScope.getArgumentValue(EXECUTOR_ARG);
        String author = commandScope.getArgumentValue(AUTHOR_ARG);

        String rollbackFile = LocalPathSpelling.of(commandScope.getArgumentValue(ROLLBACK_FILE_ARG));
        // Boolean.TRUE.equals treats an unset flag as false.
        boolean allowInBlockTxnControl = Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_IN_BLOCK_TXN_CONTROL_ARG));
        boolean allowTxnControlLoss = Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_TXN_CONTROL_LOSS_ARG));

        Boolean overwrite = commandScope.getArgumentValue(OVERWRITE_OUTPUT_FILE_ARG);
        Boolean recursive = commandScope.getArgumentValue(RECURSIVE_ARG);

        // Built once and shared by both modes. It also records which source chose the dialect, so
        // a mismatch message can name it.
        DialectCheck dialectCheck = dialectCheckOf(commandScope, dbType);

        // Batch mode owns writing, advisories and its own summary, so run() returns right after
        // it.
        if (isBatchMode(sqlFile, sqlFolder)) {
            runBatch(sqlFile, sqlFolder, recursive, changelogFile, dbType,
                    executor, author, overwrite, allowInBlockTxnControl, allowTxnControlLoss, dialectCheck);
            return;
        }

        // Single-file mode. With --rollback-file the whole forward file is
        // emitted as one atomic changeset whose rollback is the rollback file;
        // without it each statement is decorated separately.
        sqlFile = parseCommaList(sqlFile).get(0);
        // The dialect check reads the inputs before anything is synthesized or written, so a
        // mismatch leaves no output file behind.
        checkInputDialects(dialectCheck, sqlFile, rollbackFile);
        // Empty defaults for the results only one branch produces. Advisories after the write can
        // then be sent on either path.
        List<String> txnControlLosses = List.of();
        List<Integer> formattedSqlMisreadLines = List.of();
        List<Integer> rollbackMisreadLines = List.of();
        RollbackMarkerExtractor.MarkerShapedLines inertMarkersInSqlFile =
                RollbackMarkerExtractor.MarkerShapedLines.NONE;
        RollbackMarkerExtractor.MarkerShapedLines inertMarkersInRollbackFile =
                RollbackMarkerExtractor.MarkerShapedLines.NONE;
        DatabaseChangeLog changeLog;
        MarkerDiagnostics diagnostics;
        // The atomic pair reads both files as opaque blocks. No statement splitting or marker
        // interpretation takes place.
        if (rollbackFile != null) {
            AtomicSynthesisResult atomic = synthesizeAtomic(
                    sqlFile, rollbackFile, changelogFile, dbType, executor, author);
            changeLog = atomic.changeLog();
            diagnostics = atomic.diagnostics();
            inertMarkersInSqlFile = atomic.inertMarkerLinesInSqlFile();
            inertMarkersInRollbackFile = atomic.inertMarkerLinesInRollbackFile();
            // Runs after synthesis and before writing. It only has an effect for formatted SQL
            // output.
            neutralizeSourceDirectiveComments(changeLog, sqlFile, changelogFile);
        } else {
            // Chosen from the resolved dialect. An unmapped dialect fails here with
            // IllegalStateException.
            DdlDmlClassifier classifier = resolveClassifier(dbType);
            SynthesisResult result = synthesizeWithResult(
                    sqlFile, changelogFile, classifier, dbType, executor, author,
                    allowInBlockTxnControl, allowTxnControlLoss);
            changeLog = result.changeLog();
            diagnostics = result.diagnostics();
            txnControlLosses = result.acceptedTxnControlLosses();
            formattedSqlMisreadLines = result.formattedSqlMisreadLines();
            // Directive lines are tagged before the rollback check runs, so the check sees the
            // forward bodies as they will be written.
            neutralizeDirectiveComments(changeLog, changelogFile, sqlFile);
            rollbackMisreadLines = rollbackMisreadLines(changeLog, changelogFile, dbType, executor);
        }
        // Written before any advisory is sent. If serialization throws, no warnings follow, and
        // only the success line below reports the count.
        writeOutputWithDialectInScope(changeLog, changelogFile, dbType);
        sendClassifierAdvisories(txnControlLosses, diagnostics, formattedSqlMisreadLines);
        sendFormattedSqlRollbackMisreadWarning(rollbackMisreadLines, dbType);
        // Called once per file. In per-statement mode both line sets keep their NONE defaults.
        sendAtomicInertMarkerWarning(sqlFile, inertMarkersInSqlFile, rollbackFile);
        sendAtomicInertMarkerWarning(rollbackFile, inertMarkersInRollbackFile, rollbackFile);
        // The count covers every changeset in the changelog: always one in atomic mode, one or
        // more otherwise.
        Scope.getCurrentScope().getUI().sendMessage(
                "Decorated changelog written to " + changelogFile
                        + " (" + changeLog.getChangeSets().size() + " changeset(s)).");
    }

    // The resolved dialect, what decided it, and whether a mismatch is tolerated.
    record DialectCheck(String dialect, String source, boolean allowMismatch) {}

    /**
     * Packs the dialect, a readable description of its source, and whether a mismatch is
     * tolerated. Nothing is checked here yet.
     */
    private static DialectCheck dialectCheckOf(CommandScope commandScope, String dbType) {
        return new DialectCheck(dbType, dialectSourceOf(commandScope),
                Boolean.TRUE.equals(commandScope.getArgumentValue(ALLOW_DIALECT_MISMATCH_ARG)));
    }

    /**
     * Names what decided the dialect, so the mismatch message tells the caller what
     * to change — and when the url came from elsewhere, which key it was set at.
     */
    private static String dialectSourceOf(CommandScope commandScope) {
        String explicitUrl = readExplicitUrl(commandScope);
        if (explicitUrl != null && !explicitUrl.isBlank()) {
            // Non-null here: readExplicitUrl only returns a value after finding a provider.
            ProvidedValue provided = commandScope.getConfiguredValue(URL_ARG).getProvidedValue();
            // A url from the command line or under the bare argument name is called "--url".
            // Otherwise the message names the key it was set at, so the caller knows what to
            // change.
            return isUrlArgumentItself(provided)
                    ? "inferred from --url"
                    : "inferred from the url set at " + provided.getActualKey();
        }
        // Tested before the fallback because, in resolveDialect, a dbType blocks the configured
        // url from being consulted.
        if (commandScope.getArgumentValue(DB_TYPE_ARG) != null) {
            return "set by --db-type";
        }
        // Reached only when the dialect came from the configured fallback url. With no source at
        // all, resolveDialect would already have thrown.
        return "inferred from the url in your Liquibase configuration";
    }

    /**
     * True when the url came in as the argument itself rather than from a
     * configuration key.
     */
    private static boolean isUrlArgumentItself(ProvidedValue provided) {
        // True for a command-line value or for a value whose actual key is the argument's own
        // name.
        return provided.getProvider() instanceof CommandLineArgumentValueProvider
                || URL_ARG.getName().equals(provided.getActualKey());
    }

    private static void checkInputDialects(DialectCheck check, String sqlFile, String rollbackFile)
            throws LiquibaseException, IOException {
        // Resolving the path here also reports a missing file before the scan opens it.
        checkDialectSignals("--sql-file", sqlFile, resolveInputResource("--sql-file", sqlFile), check);
        if (rollbackFile != null) {
            checkDialectSignals("--rollback-file", rollbackFile,
                    resolveInputResource("--rollback-file", rollbackFile), check);
        }
    }

    static void checkDialectSignals(String argName, String path, Resource resource, DialectCheck check)
            throws LiquibaseException, IOException {
        // The scan goes through the strict reader, so an undecodable or NUL-containing file fails
        // with the same file-naming error as during synthesis.
        List<DialectCounterSignalScanner.Hit> hits = withStrictReader(resource, path,
                reader -> DialectCounterSignalScanner.scan(reader, check.dialect()));
        // No counter-signals means the file fits the selected dialect. Nothing is printed.
        if (hits.isEmpty()) {
            return;
        }
        // The first hit's signal names the other dialect, and every hit is reported under that
        // name.
        String otherDialect = hits.get(0).signal().dialect();
        String found = renderFound(hits, argName, path, otherDialect);
        // Without the opt-in the command stops here, before anything is written.
        if (!check.allowMismatch()) {
            throw LiquibaseErrors.enrich(new DecorateSqlDialectMismatchException(), "LB-CMD-0052",
                    argName, path, check.dialect(), check.source(), found, otherDialect);
        }
        // With the opt-in the mismatch becomes a warning, and decoration continues by the selected
        // dialect's rules.
        warnDialectMismatch(argName, path, check.dialect(), found, otherDialect);
    }

    private static String renderFound(List<DialectCounterSignalScanner.Hit> hits, String argName, String path,
            String otherDialect) {
        // Per-signal line lists are capped at ten entries each.
        String found = describeSignals(hits);
        // Logs the untruncated list only when at least one signal's list was cut short. Twelve
        // hits of one signal show ten lines plus "... (+2 more)" and a pointer to the INFO log.
        if (!anyListTruncated(hits)) {
            return found;
        }
        Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info(
                "Full list of " + otherDialect + " syntax found in " + argName + " '" + path + "': "
                        + hits.stream()
                        .map(h -> h.signal().description() + " at line " + h.line())
                        .collect(Collectors.joining("; ")));
        return found + " (full list at --log-level=info)";
    }

    private static void warnDialectMismatch(String argName, String path, String dialect, String found,
            String otherDialect) {
        Scope.getCurrentScope().getUI().sendMessage(
                "WARNING: decorating " + argName + " '" + path + "' as " + dialect
                        + " although it contains " + otherDialect + " syntax (" + found
                        + "), because --allow-dialect-mismatch is set. If the file is really "
                        + otherDialect + " SQL, the changelog is split by the wrong rules and will "
                        + "fail at deploy.");
    }

    private static boolean anyListTruncated(List<DialectCounterSignalScanner.Hit> hits) {
        // Counts hits per signal because describeSignals truncates each signal's list separately.
        // Fifteen hits spread over three signals never truncate, while eleven of one signal do.
        return hits.stream()
                .collect(Collectors.groupingBy(DialectCounterSignalScanner.Hit::signal, Collectors.counting()))
                .values().stream().anyMatch(count -> count > FORMAT_LINE_LIST_LIMIT);
    }

    private static String describeSignals(List<DialectCounterSignalScanner.Hit> hits) {
        // LinkedHashMap keeps signals in order of first appearance. Hits A@3, B@5, A@9 render as
        // "A at line(s) 3, 9; B at line(s) 5".
        Map<DialectCounterSignalScanner.Signal, List<Integer>> bySignal = new LinkedHashMap<>();
        for (DialectCounterSignalScanner.Hit hit : hits) {
            bySignal.computeIfAbsent(hit.signal(), k -> new ArrayList<>()).add(hit.line());
        }
        return bySignal.entrySet().stream()
                .map(e -> e.getKey().description() + " at line(s) " + formatLineList(e.getValue()))
                .collect(Collectors.joining("; "));
    }

    // One notice with a bounded line list; the full list goes to the INFO log.
    private static void sendLineNumberedNotice(List<Integer> lineNumbers, UnaryOperator<String> message, String logLabel) {
        // No lines means no notice.
        if (lineNumbers.isEmpty()) {
            return;
        }
        // More than ten lines means the user message shows only the first ten. The full list then
        // goes to the INFO log under logLabel.
        boolean truncated = lineNumbers.size() > FORMAT_LINE_LIST_LIMIT;
        // The caller's template receives the already-bounded list, so each message is built only
        // once.
        String text = message.apply(formatLineList(lineNumbers));
        Scope.getCurrentScope().getUI().sendMessage(truncated ? text + " Full list at --log-level=info." : text);
        if (truncated) {
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info(logLabel + ": " + lineNumbers);
        }
    }

    /**
     * The order here is the order the user sees. hasAdvisories has to test the same lists to
     * decide whether a batch script gets a header.
     */
    private static void sendClassifierAdvisories(List<String> txnControlLosses, MarkerDiagnostics diagnostics,
            List<Integer> formattedSqlMisreadLines) {
        sendFormattedSqlMisreadWarning(formattedSqlMisreadLines);
        sendTxnControlLossWarning(txnControlLosses);
        sendNonSqlMarkerWarning(diagnostics.nonSqlMarkerLines());
        sendMalformedMarkerWarning(diagnostics.malformedMarkerLines());
        sendLegacyHeaderWarning(diagnostics.legacyHeaderLines());
        sendLegacyMarkerNotice(diagnostics.legacyMarkerLines());
    }

    private static String backslashLiteralAdvice(String dbType) {
        // Each dialect gets its own concatenation syntax for the backslash character: "+" with
        // CHAR for mssql, "||" with CHR otherwise.
        String backslash = isMssql(dbType) ? "'C:' + CHAR(92)" : "'C:' || CHR(92)";
        return "Rewrite any string literal that ends in a backslash, for example ESCAPE '!' "
                + "instead of ESCAPE '\\', or " + backslash + " instead of 'C:\\'.";
    }

    private static void sendFormattedSqlMisreadWarning(List<Integer> lineNumbers) {
        // Always uses the Oracle advice: synthesizeFromResource enables the round-trip check that
        // produces these lines only for oracle with formatted SQL output.
        sendLineNumberedNotice(lineNumbers,
                list -> "WARNING: update will not run the SQL of the changeset(s) starting at "
                        + "line(s) " + list + " as written: the formatted SQL changelog parser splits "
                        + "it differently from the source. " + backslashLiteralAdvice("oracle"),
                "Full list of changeset start lines whose SQL a formatted SQL changelog cannot "
                        + "carry as written");
    }

    private static void sendFormattedSqlRollbackMisreadWarning(List<Integer> lineNumbers, String dbType) {
        // Uses the caller's dialect, because rollbackMisreadLines runs for both oracle and mssql.
        sendLineNumberedNotice(lineNumbers,
                list -> "WARNING: rollback will not run the SQL of the changeset(s) starting at "
                        + "line(s) " + list + " as written: the formatted SQL changelog parser splits "
                        + "their rollback differently from the source. " + backslashLiteralAdvice(dbType)
                        + " " + ROLLBACK_COMMENT_ADVICE,
                "Full list of changeset start lines whose rollback a formatted SQL changelog cannot "
                        + "carry as written");
    }

    private static void sendTxnControlLossWarning(List<String> removed) {
        // Sends nothing when no statement was removed under --allow-txn-control-loss.
        if (removed.isEmpty()) {
            return;
        }
        // Names each removed statement, so the one that carried logic can be found.
        Scope.getCurrentScope().getUI().sendMessage(
                "WARNING: removed " + removed.size() + " transaction-control statement(s) because "
                        + "--allow-txn-control-loss is set: " + String.join("; ", removed) + ". "
                        + "The changelog does NOT reproduce the transaction behavior these define, "
                        + "so deploying it may leave different data than running the original script.");
    }

    private static void sendNonSqlMarkerWarning(List<Integer> lineNumbers) {
        // The message body quotes the full count, while the line list inside it may be truncated.
        sendLineNumberedNotice(lineNumbers,
                list -> "WARNING: captured " + lineNumbers.size()
                        + " '--rollbackSQL' marker(s) at line(s) " + list + " whose text does not "
                        + "start with a recognized SQL verb. These are stored as rollback SQL as "
                        + "written and will be executed on rollback. If any is a note rather than "
                        + "SQL, remove it or move it to a plain comment \u2014 otherwise the "
                        + "rollback will fail when it runs.",
                "Full list of '--rollbackSQL' marker line numbers whose text does not start with a "
                        + "recognized SQL verb");
    }

    private static void sendLegacyMarkerNotice(List<Integer> lineNumbers) {
        // A NOTE, not a WARNING: these comments are deployed as plain comments and capture
        // nothing.
        sendLineNumberedNotice(lineNumbers,
                list -> "NOTE: " + lineNumbers.size() + " comment(s) at line(s) " + list + " look "
                        + "like '-- rollback <sql>'. decorate-sql does not read that as a rollback "
                        + "marker \u2014 in raw SQL it cannot be told apart from an ordinary note "
                        + "\u2014 so no rollback is captured from them. To declare a rollback, "
                        + "write '--rollbackSQL <sql>' instead.",
                "Full list of '-- rollback <sql>' comment line numbers");
    }

    private static void sendAtomicInertMarkerWarning(String file,
                                                     RollbackMarkerExtractor.MarkerShapedLines lines,
                                                     String rollbackFile) {
        // Nothing is said when neither explicit nor legacy marker lines were found in this file.
        if (lines.explicitMarkerLines().isEmpty() && lines.legacyMarkerLines().isEmpty()) {
            return;
        }
        // Decides which remedy applies: markers in the rollback file are redundant, while markers
        // in the forward file point the user to per-statement mode.
        String remedy = file.equals(rollbackFile)
                ? " This file is already attached as the changeset's rollback in its entirety, so "
                  + "the marker adds nothing \u2014 delete it or leave it as a comment."
                : " The rollback for this changeset is the entire contents of '" + rollbackFile
                        + "'. To declare rollbacks per statement instead, drop --rollback-file and "
                        + "use '--rollbackSQL <sql>' markers.";
        // Explicit and legacy lines each get their own notice, and each is bounded and logged
        // separately.
        List<Integer> explicit = lines.explicitMarkerLines();
        sendLineNumberedNotice(explicit,
                list -> "WARNING: " + explicit.size() + " '--rollbackSQL' line(s) at line(s) "
                        + list + " in '" + file + "' declare a rollback, but --rollback-file was "
                        + "used. That mode reads --sql-file and --rollback-file as opaque blocks, "
                        + "so those lines are kept as ordinary text and declare nothing." + remedy,
                "Full list of inert '--rollbackSQL' line numbers in '" + file + "'");
        List<Integer> legacy = lines.legacyMarkerLines();
        sendLineNumberedNotice(legacy,
                list -> "NOTE: " + legacy.size() + " comment(s) at line(s) " + list + " in '" + file
                        + "' look like '-- rollback <sql>'. That is not a decorate-sql marker in "
                        + "any mode, and --rollback-file reads this file as an opaque block "
                        + "regardless, so these stay ordinary text." + remedy,
                "Full list of inert '-- rollback <sql>' line numbers in '" + file + "'");
    }

    private static void sendLegacyHeaderWarning(List<Integer> lineNumbers) {
        sendLineNumberedNotice(lineNumbers,
                list -> "WARNING: found " + lineNumbers.size() + " bare '-- rollback' line(s) at "
                        + "line(s) " + list + ". This no longer opens a rollback block. Any SQL "
                        + "after it is deployed as a normal statement. If those lines were meant "
                        + "to undo the preceding statement, rewrite them as '--rollbackSQL <sql>' "
                        + "on one line each.",
                "Full list of bare '-- rollback' line numbers");
    }

    private static void sendMalformedMarkerWarning(List<Integer> lineNumbers) {
        sendLineNumberedNotice(lineNumbers,
                list -> "WARNING: " + lineNumbers.size() + " line(s) at line(s) " + list + " start "
                        + "with '--rollbackSQL' but are not valid markers, so nothing was captured "
                        + "from them. A marker must be the keyword, whitespace, then the rollback "
                        + "SQL on the same line \u2014 write '--rollbackSQL DROP TABLE t;', not "
                        + "'--rollbackSQL: DROP TABLE t;' and not '--rollbackSQL' on its own.",
                "Full list of malformed '--rollbackSQL' line numbers");
    }

    static String formatLineList(List<Integer> lineNumbers) {
        return joinTruncated(lineNumbers.stream().map(String::valueOf).collect(Collectors.toList()), ", ");
    }

    /**
     * Joins at most {@link #FORMAT_LINE_LIST_LIMIT} items, then notes how many more
     * there were.
     */
    private static String joinTruncated(List<String> items, String separator) {
        // Ten or fewer items are joined whole. Above that, the first ten are kept and the rest are
        // counted.
        if (items.size() <= FORMAT_LINE_LIST_LIMIT) {
            return String.join(separator, items);
        }
        // The count suffix uses the same separator, so lists joined with "; " end as "...; ... (+n
        // more)".
        return String.join(separator, items.subList(0, FORMAT_LINE_LIST_LIMIT))
                + separator + "... (+" + (items.size() - FORMAT_LINE_LIST_LIMIT) + " more)";
    }

    /**
     * For a formatted SQL changelog, tags directive-shaped comment lines in every
     * forward change body so the parser cannot read them as directives, and reports
     * them by source line.
     */
    static void neutralizeDirectiveComments(DatabaseChangeLog changeLog, String changelogFile, String sourceFilePath) {
        // Only a formatted SQL changelog is parsed line by line for directives. XML, YAML and JSON
        // output is left as is.
        if (!"sql".equals(extensionOf(changelogFile))) {
            return;
        }
        // Offsets within each body are mapped back to source lines through the change's recorded
        // start line.
        List<LocatedHit> hits = rewriteForwardBodies(changeLog).stream()
                .map(ch -> new LocatedHit(sourceLineOf(ch.change(), ch.hit()), ch.hit()))
                .collect(Collectors.toList());
        warnOnNeutralizedComments(hits, sourceFilePath);
    }

    private record ChangeHit(AbstractSQLChange change, FormattedSqlDirectiveScanner.Hit hit) {}

    /**
     * Tags directive-shaped lines in every forward change body and returns what was
     * rewritten, in order. A body without one is left untouched.
     */
    private static List<ChangeHit> rewriteForwardBodies(DatabaseChangeLog changeLog) {
        // Only forward changes are scanned. Rollback changes are not part of ChangeSet.getChanges
        // and are never tagged here.
        List<ChangeHit> rewritten = new ArrayList<>();
        for (AbstractSQLChange sqlChange : forwardSqlChangesOf(changeLog)) {
            List<FormattedSqlDirectiveScanner.Hit> bodyHits = FormattedSqlDirectiveScanner.scan(sqlChange.getSql());
            // A body with no directive-shaped line keeps its original string.
            if (bodyHits.isEmpty()) {
                continue;
            }
            DefangResult result = defangDirectiveLines(sqlChange.getSql(), bodyHits);
            // The change body is replaced in place, so the serializer writes the tagged text.
            sqlChange.setSql(result.sql());
            // Only hits that actually changed a line are reported. A hit without a leading comment
            // marker is dropped silently.
            for (FormattedSqlDirectiveScanner.Hit hit : result.applied()) {
                rewritten.add(new ChangeHit(sqlChange, hit));
            }
        }
        return rewritten;
    }

    private record DefangResult(String sql, List<FormattedSqlDirectiveScanner.Hit> applied) {}

    private record LocatedHit(int sourceLine, FormattedSqlDirectiveScanner.Hit hit) {}

    private static List<AbstractSQLChange> forwardSqlChangesOf(DatabaseChangeLog changeLog) {
        // Only AbstractSQLChange instances carry a SQL body. Other change types are skipped.
        List<AbstractSQLChange> sqlChanges = new ArrayList<>();
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            for (Change change : changeSet.getChanges()) {
                if (change instanceof AbstractSQLChange sqlChange) {
                    sqlChanges.add(sqlChange);
                }
            }
        }
        return sqlChanges;
    }

    /**
     * The atomic-pair form: the forward file is one unsplit change, so the reported
     * lines come from scanning the forward source file itself.
     */
    static void neutralizeSourceDirectiveComments(DatabaseChangeLog changeLog, String sqlFile, String changelogFile)
            throws LiquibaseException, IOException {
        if (!"sql".equals(extensionOf(changelogFile))) {
            return;
        }
        String forwardSql = readAll(resolveInputResource("--sql-file", sqlFile), sqlFile);
        List<LocatedHit> hits = new ArrayList<>();
        for (FormattedSqlDirectiveScanner.Hit hit : FormattedSqlDirectiveScanner.scan(forwardSql)) {
            // Offsets are 0-based; source lines are 1-based.
            hits.add(new LocatedHit(hit.lineOffset() + 1, hit));
        }
        // The rewrite is applied to the changelog, but its returned hits are discarded, because
        // the line numbers above already came from the source scan.
        rewriteForwardBodies(changeLog);
        warnOnNeutralizedComments(hits, sqlFile);
    }

    private static DefangResult defangDirectiveLines(String sql,
                                                     List<FormattedSqlDirectiveScanner.Hit> hits) {
        // The lines are joined back with an empty separator, so each element has to carry its own
        // line terminator.
        List<String> lines = FormattedSqlDirectiveScanner.splitLines(sql);
        List<FormattedSqlDirectiveScanner.Hit> applied = new ArrayList<>();
        for (FormattedSqlDirectiveScanner.Hit hit : hits) {
            int i = hit.lineOffset();
            // A hit outside the body's line range is skipped instead of throwing.
            if (i < 0 || i >= lines.size()) {
                continue;
            }
            String line = lines.get(i);
            // contentOf gives the line without its terminator, so the suffix taken after the
            // content length below is exactly that terminator.
            String content = FormattedSqlDirectiveScanner.contentOf(line);
            String tagged = insertCommentTag(content);
            // An unchanged result means the line has no leading comment marker. It is neither
            // rewritten nor reported.
            if (tagged.equals(content)) {
                continue;
            }
            // Only the comment content changes; the terminator stays verbatim.
            lines.set(i, tagged + line.substring(content.length()));
            applied.add(hit);
        }
        // The body is rebuilt from all lines, so untouched lines and their terminators are
        // preserved byte for byte.
        return new DefangResult(String.join("", lines), applied);
    }

    private static String insertCommentTag(String line) {
        Matcher m = COMMENT_MARKER_PREFIX.matcher(line);
        if (!m.lookingAt()) {
            return line;
        }
        // Example: "-- changeset a:1" becomes "-- [comment] changeset a:1", and "--changeset"
        // becomes "--[comment] changeset".
        return line.substring(0, m.end()) + "[comment] " + line.substring(m.end());
    }

    /**
     * One notice, one bounded list — never one message per tagged line.
     */
    private static void warnOnNeutralizedComments(List<LocatedHit> hits, String sourceFilePath) {
        // No tagged lines means no warning.
        if (hits.isEmpty()) {
            return;
        }
        List<Integer> lineNumbers = hits.stream().map(LocatedHit::sourceLine).collect(Collectors.toList());
        // The first hit's directive serves as the example in the message. The message's line list
        // is capped at ten.
        Scope.getCurrentScope().getUI().sendMessage(
                neutralizationWarning(hits.size(), lineNumbers, hits.get(0).hit().directive(), sourceFilePath));
        // Same threshold as formatLineList, so the log entry appears exactly when the message was
        // truncated.
        if (lineNumbers.size() > FORMAT_LINE_LIST_LIMIT) {
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class)
                    .info("Full list of source line numbers carrying formatted-SQL directive comments: " + lineNumbers);
        }
    }

    private static String neutralizationWarning(int count, List<Integer> lineNumbers, String firstDirective,
                                                String sourceFilePath) {
        // The message states that the tag also changes string literals, because detection is
        // line-based and cannot tell a literal from a comment.
        return "WARNING: rewrote " + count + " line(s) in '" + sourceFilePath + "' at line(s) "
                + formatLineList(lineNumbers) + " by inserting a '[comment]' tag after the comment "
                + "marker. The wording is unchanged. Each opens with a comment marker followed by a "
                + "Liquibase formatted-SQL keyword (for example '" + firstDirective + "'), which "
                + "the parser would read as a directive when the generated changelog is parsed "
                + "\u2014 corrupting the changeset structure or dropping SQL. Detection is "
                + "line-based, exactly as the parser's is, so a line of that shape inside a string "
                + "literal is rewritten too and the value it stores changes by those characters. "
                + "Review the line(s) listed above; reword them in the source if you want them left "
                + "exactly as written.";
    }

    private static int sourceLineOf(AbstractSQLChange change, FormattedSqlDirectiveScanner.Hit hit) {
        Integer sourceLine = change instanceof SynthesizedRawSqlChange synthesized
                ? synthesized.getSourceTagLineNumber() : null;
        return (sourceLine == null ? 1 : sourceLine) + hit.lineOffset();
    }

    // Serializes with the target database in scope when the dialect names one.
    private static void writeOutputWithDialectInScope(DatabaseChangeLog changeLog, String changelogFile, String dbType) throws Exception {
        // Serializes inside a child scope whose "snapshotDatabase" value is the database the
        // dialect names. When the factory has no such database, it writes without that scope
        // value.
        Database database = DatabaseFactory.getInstance().getDatabase(dbType);
        if (database == null) {
            writeOutput(changeLog, changelogFile);
            return;
        }
        Scope.child("snapshotDatabase", database, () -> writeOutput(changeLog, changelogFile));
    }

    private static void runBatch(String sqlFile, String sqlFolder, Boolean recursive,
                                 String changelogFile, String dbType, String executor, String author,
                                 Boolean overwrite, boolean allowInBlockTxnControl,
                                 boolean allowTxnControlLoss, DialectCheck dialectCheck) throws Exception {
        List<String> sqlFiles = parseCommaList(sqlFile);
        List<String> sqlFolders = parseCommaList(sqlFolder);
        boolean recursiveFlag = Boolean.TRUE.equals(recursive);

        // Folders are expanded here, recursively only when the flag is true, into the ordered list
        // of sources to decorate.
        List<BatchSourceResolver.ResolvedSource> sources =
                BatchSourceResolver.resolve(sqlFiles, sqlFolders, recursiveFlag);

        // The dialect check covers every resolved source before anything is written.
        DecorateSqlBatchDriver.checkDialects(sources, dialectCheck);

        // One classifier is built here and passed to decorateBatch for the whole batch.
        DdlDmlClassifier classifier = resolveClassifier(dbType);

        DecorateSqlBatchDriver.BatchResult result = DecorateSqlBatchDriver.decorateBatch(
                sources, changelogFile, classifier, dbType, executor, author,
                allowInBlockTxnControl, allowTxnControlLoss);

        // Writing happens after every script has been decorated. The overwrite flag is passed
        // through as a plain boolean, with null meaning false.
        DecorateSqlBatchWriter.write(result, Boolean.TRUE.equals(overwrite));

        // Advisories follow the write, grouped per script so each warning's line numbers refer to
        // the right file.
        for (DecorateSqlBatchDriver.PerScriptDecoration perScript : result.perScripts) {
            sendBatchScriptAdvisories(perScript);
        }

        Scope.getCurrentScope().getUI().sendMessage(
                "Decorated " + sources.size() + " script(s) into " + result.perScripts.size()
                        + " changelog(s); aggregator: " + changelogFile);
    }

    private static void sendBatchScriptAdvisories(DecorateSqlBatchDriver.PerScriptDecoration perScript) {
        SynthesisResult synthesis = perScript.result;
        // A script with nothing to report gets no header line at all.
        if (!hasAdvisories(synthesis)) {
            return;
        }
        Scope.getCurrentScope().getUI().sendMessage("In " + perScript.sourceTerminalName() + ":");
        sendClassifierAdvisories(synthesis.acceptedTxnControlLosses(), synthesis.diagnostics(),
                synthesis.formattedSqlMisreadLines());
    }

    private static boolean hasAdvisories(SynthesisResult synthesis) {
        MarkerDiagnostics diagnostics = synthesis.diagnostics();
        // Must cover every list that sendClassifierAdvisories can report. A list left out here
        // would be dropped silently for batch scripts.
        return !synthesis.acceptedTxnControlLosses().isEmpty()
                || !synthesis.formattedSqlMisreadLines().isEmpty()
                || !diagnostics.nonSqlMarkerLines().isEmpty()
                || !diagnostics.malformedMarkerLines().isEmpty()
                || !diagnostics.legacyHeaderLines().isEmpty()
                || !diagnostics.legacyMarkerLines().isEmpty();
    }

    /** Package-private so the dbType-to-classifier map can be tested directly. */
    static DdlDmlClassifier resolveClassifier(String dbType) {
        // Matches the exact lower-case names. Callers pass the value resolveDialect returned, and
        // every call creates a new classifier.
        return switch (dbType) {
            case "oracle" -> new OracleDdlDmlClassifier();
            case "mssql" -> new MssqlDdlDmlClassifier();
            default -> throw new IllegalStateException(
                    "dbType '" + dbType + "' passed validation but has no classifier mapping. "
                    + "Add a case to resolveClassifier or remove it from SUPPORTED_DB_TYPES.");
        };
    }

    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile,
                                        DdlDmlClassifier classifier, String dbType,
                                        String executor, String author) throws Exception {
        // Convenience overload: the in-block check and the transaction-control loss opt-out both
        // stay off.
        return synthesize(sqlFile, changelogFile, classifier, dbType, executor, author, false);
    }

    /**
     * Variant that threads the in-block-txn-control opt-out into
     * {@link ChangeSetSynthesizer}.
     */
    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile,
                                        DdlDmlClassifier classifier, String dbType,
                                        String executor, String author,
                                        boolean allowInBlockTxnControl) throws Exception {
        // Leaves the transaction-control loss opt-out off.
        return synthesize(sqlFile, changelogFile, classifier, dbType, executor, author,
                allowInBlockTxnControl, false);
    }

    /**
     * Keeps only the changelog. Diagnostics and warning lists are dropped, so callers of these
     * overloads get no advisories.
     */
    static DatabaseChangeLog synthesize(String sqlFile, String changelogFile,
                                        DdlDmlClassifier classifier, String dbType,
                                        String executor, String author,
                                        boolean allowInBlockTxnControl,
                                        boolean allowTxnControlLoss) throws Exception {
        return synthesizeWithResult(sqlFile, changelogFile, classifier, dbType, executor, author,
                allowInBlockTxnControl, allowTxnControlLoss).changeLog();
    }

    /**
     * Everything run() needs after per-statement synthesis: the changelog, plus the lists it
     * reports once the output is written.
     */
    record SynthesisResult(DatabaseChangeLog changeLog,
                           MarkerDiagnostics diagnostics,
                           List<String> acceptedTxnControlLosses,
                           List<Integer> formattedSqlMisreadLines) {}

    /**
     * Atomic mode carries marker-shaped lines for each file instead of extracted markers. run()
     * reports them as inert.
     */
    record AtomicSynthesisResult(DatabaseChangeLog changeLog,
                                 MarkerDiagnostics diagnostics,
                                 RollbackMarkerExtractor.MarkerShapedLines inertMarkerLinesInSqlFile,
                                 RollbackMarkerExtractor.MarkerShapedLines inertMarkerLinesInRollbackFile) {}

    /**
     * Four line lists taken from the extractor after the whole input has been read.
     */
    record MarkerDiagnostics(List<Integer> nonSqlMarkerLines,
                             List<Integer> legacyHeaderLines,
                             List<Integer> legacyMarkerLines,
                             List<Integer> malformedMarkerLines) {
        /**
         * Used for the atomic pair, where the extractor never runs.
         */
        static final MarkerDiagnostics NONE =
                new MarkerDiagnostics(List.of(), List.of(), List.of(), List.of());

        static MarkerDiagnostics from(RollbackMarkerExtractor extractor) {
            // Copies the extractor's lists after drivePipeline returns, so they cover the whole
            // file.
            return new MarkerDiagnostics(extractor.nonSqlMarkerLineNumbers(),
                    extractor.legacyHeaderLineNumbers(),
                    extractor.legacyMarkerLineNumbers(),
                    extractor.malformedMarkerLineNumbers());
        }
    }

    static SynthesisResult synthesizeWithResult(String sqlFile, String changelogFile,
                                                DdlDmlClassifier classifier, String dbType,
                                                String executor, String author,
                                                boolean allowInBlockTxnControl,
                                                boolean allowTxnControlLoss) throws Exception {
        // The same path serves as both the source and the comment path for a single file. Only
        // batch callers can pass different ones.
        Resource resource = resolveInputResource("--sql-file", sqlFile);
        return synthesizeFromResource(resource, sqlFile, sqlFile, changelogFile, classifier, dbType,
                executor, author, allowInBlockTxnControl, allowTxnControlLoss);
    }

    /**
     * Synthesizes a changelog from an already-resolved input resource. Both paths
     * are handed to the synthesizer; read failures and errors name
     * {@code sourceFilePath}.
     */
    static SynthesisResult synthesizeFromResource(Resource resource, String sourceFilePath, String commentSourcePath,
                                                  String changelogFile, DdlDmlClassifier classifier,
                                                  String dbType, String executor, String author,
                                                  boolean allowInBlockTxnControl,
                                                  boolean allowTxnControlLoss) throws Exception {
        // Starts empty. The synthesizer adds changesets to it as statements arrive.
        DatabaseChangeLog changeLog = new DatabaseChangeLog(changelogFile);

        ChangeSetSynthesizer synthesizer = new ChangeSetSynthesizer(
                changeLog, changelogFile, classifier, executor, author, sourceFilePath, commentSourcePath);
        // The in-block COMMIT/ROLLBACK check applies to Oracle only.
        boolean oracle = isOracle(dbType);
        // For mssql the in-block opt-in is never applied, because the check it relaxes is not
        // enabled there.
        if (oracle) {
            synthesizer.enableInBlockTxnControlCheck();
            if (allowInBlockTxnControl) {
                synthesizer.allowInBlockTxnControl();
            }
        }
        if (isMssql(dbType)) {
            // Grouping by batch scope is enabled only for mssql, where the splitter also tracks
            // batches.
            synthesizer.enableBatchScopeGrouping();
        }
        if (allowTxnControlLoss) {
            synthesizer.allowTxnControlLoss();
        }
        // The round-trip check is enabled only for Oracle with formatted SQL output.
        if (oracle && "sql".equals(extensionOf(changelogFile))) {
            synthesizer.enableFormattedSqlRoundTripCheck();
        }
        // Oracle rollback markers are split into statements by the same rules as the forward SQL.
        if (oracle) {
            // An Oracle marker's rollback text is split by configureSplitter with the same rules,
            // so "DROP TABLE a; DROP TABLE b;" becomes two statements.
            synthesizer.splitRollbackMarkersWith(marker -> splitStatements(marker, dbType));
        }

        // Built for every dialect, but drivePipeline only connects it to the splitter for mssql.
        // For other dialects it receives statements and finds no GO counts to refuse.
        GoRepeatTracker goRepeats = new GoRepeatTracker(
                classifier.nestsBlockComments());
        RollbackMarkerExtractor extractor;
        try (InputStream in = resource.openInputStream();
             BomAwareInputStream bomAware = new BomAwareInputStream(in)) {
            // The charset is resolved after BomAwareInputStream has examined the start of the
            // stream. A detected BOM overrides FILE_ENCODING.
            InputCharset charset = resolveInputCharset(bomAware);
            // Decoding and NUL failures are reported with the file name and charset.
            try (Reader reader = openStrictReader(bomAware, charset)) {
                // Decoding and NUL failures can surface anywhere while the pipeline pulls
                // characters, so the whole pipeline runs inside this try.
                extractor = drivePipeline(reader, synthesizer, dbType, goRepeats);
            } catch (Exception e) {
                DecorateSqlUndecodableInputException translated = translateReadFailure(e, sourceFilePath, charset);
                if (translated == null) {
                    // Any other failure, such as a synthesizer refusal, keeps its own exception
                    // and message.
                    throw e;
                }
                throw translated;
            }
        }
        // Checked only after the whole input has been read, so every offending GO line is listed
        // in one error.
        refuseRepeatedGoBatches(goRepeats, sourceFilePath);
        MarkerDiagnostics diagnostics = MarkerDiagnostics.from(extractor);
        List<String> txnControlLosses = synthesizer.acceptedTxnControlLosses();

        // Checked after the advisory lists are collected, so a file whose statements were all
        // removed still explains why.
        if (changeLog.getChangeSets().isEmpty()) {
            // The advisories are still sent before the empty-input error is raised.
            sendClassifierAdvisories(txnControlLosses, diagnostics, List.of());
            // When redundant transaction-control statements were removed, the error lists them,
            // bounded to ten.
            throw noChangesetsProduced(sourceFilePath, synthesizer.redundantTxnControlRemovals());
        }
        // The formatted-SQL misread lines come from the round-trip check and are empty unless it
        // was enabled.
        return new SynthesisResult(changeLog, diagnostics, txnControlLosses,
                synthesizer.formattedSqlMisreadLines());
    }

    static List<Integer> rollbackMisreadLines(DatabaseChangeLog changeLog,
                                              String changelogFile, String dbType, String executor) throws Exception {
        // Only a formatted SQL changelog run over JDBC has its rollbacks re-split by the parser.
        boolean jdbcFormattedSql = "sql".equals(extensionOf(changelogFile))
                && StringUtils.isBlank(executor);
        // Example: ".sql" output with --executor=sqlplus yields an empty list, and no rollback
        // warning is sent.
        return jdbcFormattedSql && (isOracle(dbType) || isMssql(dbType))
                ? FormattedSqlRollbackCheck.misreadRollbackLines(changeLog, dbType)
                : List.of();
    }

    private static DecorateSqlEmptyInputException noChangesetsProduced(String sqlFile,
                                                                       List<String> redundantRemovals) {
        // Chooses between two messages: a plain "nothing produced", or one that names the removed
        // statements.
        if (redundantRemovals.isEmpty()) {
            return LiquibaseErrors.enrich(new DecorateSqlEmptyInputException(), "LB-CMD-0039", sqlFile);
        }
        return LiquibaseErrors.enrich(new DecorateSqlEmptyInputException(), "LB-CMD-0051", sqlFile,
                joinTruncated(redundantRemovals, "; "));
    }

    static AtomicSynthesisResult synthesizeAtomic(String sqlFile, String rollbackFile,
                                                  String changelogFile, String dbType,
                                                  String executor, String author) throws Exception {
        // Both files are read whole through the strict reader, so bad encodings and NULs fail with
        // a message naming the file.
        String forwardSql = readAll(resolveInputResource("--sql-file", sqlFile), sqlFile);
        String rollbackSql = readAll(resolveInputResource("--rollback-file", rollbackFile), rollbackFile);
        // Nothing is extracted in this mode; marker-shaped lines are recorded before
        // GO stripping so run() can report them as inert.
        RollbackMarkerExtractor.MarkerShapedLines inertForward =
                RollbackMarkerExtractor.markerShapedLinesIn(forwardSql);
        // Recorded from the text exactly as read, so the reported line numbers match the file even
        // after GO lines are removed.
        RollbackMarkerExtractor.MarkerShapedLines inertRollback =
                RollbackMarkerExtractor.markerShapedLinesIn(rollbackSql);

        // In atomic mode each file is one opaque changeset body, so a GO line would
        // reach the driver as literal T-SQL. Strip GO on both sides before the
        // emptiness checks so a GO-only file reports empty.
        if (shouldStripGo(dbType, executor)) {
            // Removes lines holding only GO, with an optional trailing "--" comment, together with
            // their line break. A line "GO 5" does not match and stays in the body.
            forwardSql = MSSQL_GO_BATCH_LINE.matcher(forwardSql).replaceAll("");
            // The rollback file gets the same stripping, because it is also sent as a single
            // block.
            rollbackSql = MSSQL_GO_BATCH_LINE.matcher(rollbackSql).replaceAll("");
        }

        // Refuse a file holding no executable SQL rather than emit a no-op changeset.
        requireExecutableSql(forwardSql, "LB-CMD-0038", sqlFile, dbType);
        // An empty rollback file is refused as well, so the changeset never carries a rollback
        // that does nothing.
        requireExecutableSql(rollbackSql, "LB-CMD-0037", rollbackFile, dbType);

        DatabaseChangeLog changeLog = new DatabaseChangeLog(changelogFile);
        // The single changeset always has id "1", because the atomic pair produces exactly one
        // changeset.
        SynthesizedRawSqlChangeSet cs = new SynthesizedRawSqlChangeSet(
                "1", author, changelogFile, executor,
                false, false, changeLog);
        // Set explicitly, so a failure anywhere in the block fails the deployment.
        cs.setFailOnError(true);
        cs.setAttribute("RAW_SQL_SYNTHESIZED", true);

        // An absolute rollback path is rewritten relative to the changelog. The extra attribute
        // below marks that rewrite.
        RollbackFilePointer pointer = buildRollbackFilePointer(rollbackFile, changelogFile);
        cs.setAttribute(ATOMIC_ROLLBACK_FILE_PATH, pointer.path());
        if (pointer.relativeToChangelog()) {
            cs.setAttribute(ATOMIC_ROLLBACK_RELATIVE_TO_CHANGELOG, true);
        }

        // The forward body and the rollback body are each a single unsplit change.
        cs.addChange(buildAtomicChange(forwardSql));
        // The rollback file's content goes into the changeset's rollback as one change, exactly as
        // it was read, after GO stripping.
        cs.getRollback().getChanges().add(buildAtomicChange(rollbackSql));
        cs.setComments("atomic pair — forward: " + sqlFile + ", rollback: " + rollbackFile);

        changeLog.addChangeSet(cs);
        // The extractor never ran, so there are no marker diagnostics to report.
        return new AtomicSynthesisResult(changeLog, MarkerDiagnostics.NONE,
                inertForward, inertRollback);
    }

    private static void requireExecutableSql(String sql, String code, String path, String dbType)
            throws DecorateSqlEmptyInputException {
        // The classifier is built only to read whether block comments nest. An unmapped dialect
        // would throw IllegalStateException here.
        if (hasExecutableSql(sql, resolveClassifier(dbType).nestsBlockComments())) {
            return;
        }
        // The error quotes a no-op statement in the dialect's syntax, showing what a deliberately
        // empty file could contain instead.
        throw LiquibaseErrors.enrich(new DecorateSqlEmptyInputException(), code, path, noOpExampleFor(dbType));
    }

    /** A no-op statement for the dialect, quoted in the empty-input error. */
    private static String noOpExampleFor(String dbType) {
        // Oracle gets the FROM DUAL form; every other dialect gets the bare SELECT.
        return isOracle(dbType) ? "'SELECT 1 FROM DUAL;'" : "'SELECT 1'";
    }

    /**
     * True when {@code sql} holds anything other than whitespace, line comments and
     * block comments.
     */
    static boolean hasExecutableSql(String sql, boolean nestedComments) {
        // Null and whitespace-only text count as empty without scanning.
        if (sql == null || sql.isBlank()) {
            return false;
        }
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isCommentStart(sql, i, '-')) {
                // Resumes at the line break. The whitespace branch then consumes it.
                i = endOfLineComment(sql, i);
            } else if (isCommentStart(sql, i, '*')) {
                i = SqlScanSupport.skipBlockComment(sql, i + 2, sql.length(), nestedComments);
            } else {
                // A quote, a letter or a lone "-" or "/" all count as executable.
                return true;
            }
        }
        return false;
    }

    private static boolean isCommentStart(String sql, int i, char second) {
        char first = second == '-' ? '-' : '/';
        return sql.charAt(i) == first && i + 1 < sql.length() && sql.charAt(i + 1) == second;
    }

    private static int endOfLineComment(String sql, int i) {
        int j = i + 2;
        // Stops at either kind of line break without consuming it.
        while (j < sql.length() && sql.charAt(j) != '\n' && sql.charAt(j) != '\r') {
            j++;
        }
        return j;
    }

    /**
     * The rollback file path as written into the atomic changeset: an absolute path
     * is made relative to the changelog directory, a relative one is kept as given.
     */
    record RollbackFilePointer(String path, boolean relativeToChangelog) {}

    static RollbackFilePointer buildRollbackFilePointer(String rollbackFile, String changelogFile) {
        Path rollbackPath = Paths.get(rollbackFile);
        // A relative path is kept exactly as the user gave it, and the flag stays false.
        if (!rollbackPath.isAbsolute()) {
            return new RollbackFilePointer(rollbackFile, false);
        }
        // Example: changelog "out/cl.xml" under working directory /w has parent /w/out. Rollback
        // /w/sql/down.sql then becomes "../sql/down.sql".
        Path changelogAbs = Paths.get(changelogFile).toAbsolutePath().normalize();
        Path outputDir = changelogAbs.getParent();
        // Only a changelog at a filesystem root has no parent. The absolute rollback path is then
        // kept as given.
        if (outputDir == null) {
            return new RollbackFilePointer(rollbackFile, false);
        }
        Path relative = outputDir.relativize(rollbackPath.toAbsolutePath().normalize());
        // Backslashes become forward slashes, so a relativized Windows path is written as a/b.
        return new RollbackFilePointer(relative.toString().replace('\\', '/'), true);
    }

    /**
     * Unlike java.util.function.Function, this lets the body throw IOException, which
     * withStrictReader catches and translates.
     */
    @FunctionalInterface
    private interface ReaderFunction<T> {
        T apply(Reader reader) throws IOException;
    }

    private static boolean shouldStripGo(String dbType, String executor) {
        // Stripping applies only to mssql over JDBC. With sqlcmd the executor itself treats GO as
        // a batch separator.
        return executor == null && isMssql(dbType);
    }

    static boolean isMssql(String dbType) {
        // Null-tolerant and case-insensitive, so helpers can be called with a raw or a resolved
        // value.
        return dbType != null && "mssql".equals(dbType.toLowerCase(Locale.ROOT));
    }

    private static boolean isOracle(String dbType) {
        return dbType != null && "oracle".equals(dbType.toLowerCase(Locale.ROOT));
    }

    private static SynthesizedRawSqlChange buildAtomicChange(String sql) {
        SynthesizedRawSqlChange c = new SynthesizedRawSqlChange();
        c.setSql(sql);
        // With splitting off, the whole file runs as one statement, which is what makes the pair
        // atomic.
        c.setSplitStatements(false);
        // Comments stay in the body, so the block runs exactly as it was read.
        c.setStripComments(Boolean.FALSE);
        c.setEndDelimiter("");
        return c;
    }

    private static String readAll(Resource resource, String path)
            throws IOException, DecorateSqlUndecodableInputException {
        // Returns the whole decoded text. Failures name the given path.
        return withStrictReader(resource, path, DecorateSqlCommandStep::drain);
    }

    /**
     * Opens the input, resolves its charset, hands the strict decoding reader to
     * {@code use}, and translates a mid-stream decoding or NUL failure into a
     * user-facing exception naming the file.
     */
    private static <T> T withStrictReader(Resource resource, String path, ReaderFunction<T> use)
            throws IOException, DecorateSqlUndecodableInputException {
        try (InputStream in = resource.openInputStream();
             BomAwareInputStream bomAware = new BomAwareInputStream(in)) {
            InputCharset charset = resolveInputCharset(bomAware);
            try (Reader reader = openStrictReader(bomAware, charset)) {
                // The function runs while the reader is still open. Any IOException it throws,
                // including the NUL and decoding failures, is caught below.
                return use.apply(reader);
            } catch (IOException e) {
                DecorateSqlUndecodableInputException translated = translateReadFailure(e, path, charset);
                if (translated == null) {
                    // An I/O failure that is neither a NUL nor a decoding error is rethrown
                    // unchanged.
                    throw e;
                }
                throw translated;
            }
        }
    }

    private static String drain(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Chunked reads keep memory for the buffer bounded. The builder grows to the full size of
        // the file.
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Resolves the input's charset: the one detected from a BOM wins, otherwise the
     * global {@code FILE_ENCODING}.
     */
    private static InputCharset resolveInputCharset(BomAwareInputStream stream) {
        Charset detected = stream.getDetectedCharset();
        // A BOM decides the charset. fromBom selects the error codes that name the BOM as the
        // source of the charset.
        if (detected != null) {
            return new InputCharset(detected, true);
        }
        // Without a BOM, the charset comes from Liquibase's global FILE_ENCODING setting.
        return new InputCharset(GlobalConfiguration.FILE_ENCODING.getCurrentValue(), false);
    }

    /**
     * fromBom only chooses the error code. The charset name appears in the message either way.
     */
    private record InputCharset(Charset charset, boolean fromBom) {}

    /**
     * Builds the input's strict decoding reader: the resolved charset under a
     * {@link CodingErrorAction#REPORT} decoder, with byte order marks at line starts
     * dropped and NUL characters rejected. REPORT throws
     * {@link CharacterCodingException} on bytes that aren't valid for the charset.
     */
    private static Reader openStrictReader(BomAwareInputStream stream, InputCharset charset) {
        // REPORT makes bad bytes throw instead of being replaced silently, so a wrong encoding
        // fails instead of producing altered SQL.
        CharsetDecoder decoder = charset.charset().newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // Bytes are decoded first. Line-start BOMs are removed next, and the remaining characters
        // are checked for NUL.
        return new NulRejectingReader(new LineStartBomSkippingReader(new InputStreamReader(stream, decoder)));
    }

    /**
     * Extends IOException so it passes through Reader methods and the IOException catch. findCause
     * picks it out by type.
     */
    private static final class NulInputException extends IOException {
        private static final long serialVersionUID = 1L;

        private NulInputException() {
            super("Input contains a NUL character");
        }
    }

    /** Fails on a NUL character wherever characters are drawn. */
    private static final class NulRejectingReader extends FilterReader {
        private NulRejectingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // End of stream is -1, not 0, so it passes through.
            int c = super.read();
            if (c == 0) {
                throw new NulInputException();
            }
            return c;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // When n is -1 the loop does not run. Only the newly filled range is checked.
            int n = super.read(cbuf, off, len);
            for (int i = off; i < off + n; i++) {
                if (cbuf[i] == 0) {
                    throw new NulInputException();
                }
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skip by reading, so skipped characters pass the NUL check too.
            return skipByReading(this, n);
        }
    }

    /**
     * Drops U+FEFF where it starts a line; elsewhere it is kept as data.
     */
    private static final class LineStartBomSkippingReader extends FilterReader {
        /**
         * Starts true, so a U+FEFF at the very start of the decoded text is also dropped. It then
         * tracks whether the last character delivered was '\n' or '\r'.
         */
        private boolean atLineStart = true;

        private LineStartBomSkippingReader(Reader in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            for (int c = super.read(); ; c = super.read()) {
                if (c != BYTE_ORDER_MARK || !atLineStart) {
                    // At end of stream the line-start state stays as it was.
                    if (c != -1) {
                        atLineStart = isLineTerminator((char) c);
                    }
                    return c;
                }
            }
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            for (;;) {
                int n = super.read(cbuf, off, len);
                // A zero-length request and end of stream are passed through unchanged.
                if (n <= 0) {
                    return n;
                }
                int kept = 0;
                for (int i = off; i < off + n; i++) {
                    char c = cbuf[i];
                    if (c == BYTE_ORDER_MARK && atLineStart) {
                        continue;
                    }
                    // Compacts the kept characters toward off in place. Reading and writing never
                    // overlap, because kept never exceeds the read index.
                    cbuf[off + kept++] = c;
                    atLineStart = isLineTerminator(c);
                }
                // A chunk made only of dropped marks is read again instead of being returned as a
                // zero-length read.
                if (kept > 0) {
                    return kept;
                }
            }
        }

        private static boolean isLineTerminator(char c) {
            return c == '\n' || c == '\r';
        }

        @Override
        public long skip(long n) throws IOException {
            // Skip by reading, so skipped characters go through the BOM handling too.
            return skipByReading(this, n);
        }
    }

    /** Skips by reading through {@code reader}, so its filtering applies. */
    private static long skipByReading(Reader reader, long n) throws IOException {
        // A negative count is rejected with IllegalArgumentException, the way Reader.skip does.
        if (n < 0) {
            throw new IllegalArgumentException("skip value is negative: " + n);
        }
        // Sized for the request up to 8192, so skipping 3 characters allocates just 3.
        char[] discard = new char[(int) Math.min(n, SKIP_BUFFER_SIZE)];
        long skipped = 0;
        while (skipped < n) {
            int count = reader.read(discard, 0, (int) Math.min(n - skipped, discard.length));
            // Stops early at end of stream. The return value counts only the characters actually
            // consumed.
            if (count == -1) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    private static <T extends Throwable> T findCause(Throwable thrown, Class<T> type) {
        int depth = 0;
        // At most twenty links are checked, so a very long or cyclic cause chain cannot loop
        // forever.
        for (Throwable current = thrown; current != null && depth < MAX_CAUSE_CHAIN_DEPTH;
                current = current.getCause(), depth++) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    /**
     * Classifies a failure raised while reading or decoding an input resource.
     * Returns null when {@code thrown} is neither a NUL rejection nor a
     * charset-decoding failure, in which case the caller rethrows the original
     * exception.
     */
    private static DecorateSqlUndecodableInputException translateReadFailure(
            Throwable thrown, String path, InputCharset charset) {
        // Checked before decoding failures, so a chain holding both reports the NUL.
        NulInputException nulFailure = findCause(thrown, NulInputException.class);
        if (nulFailure != null) {
            return nulInput(path, charset, nulFailure);
        }
        CharacterCodingException decodingFailure = findCause(thrown, CharacterCodingException.class);
        if (decodingFailure != null) {
            return undecodableInput(path, charset, decodingFailure);
        }
        return null;
    }

    private static DecorateSqlUndecodableInputException nulInput(
            String path, InputCharset charset, NulInputException cause) {
        // The error code depends on whether a BOM or FILE_ENCODING chose the charset.
        String errorCode = charset.fromBom() ? "LB-CMD-0036" : "LB-CMD-0034";
        return LiquibaseErrors.enrich(
                new DecorateSqlUndecodableInputException(), errorCode, cause, path, charset.charset().name());
    }

    private static DecorateSqlUndecodableInputException undecodableInput(
            String path, InputCharset charset, CharacterCodingException cause) {
        // Same code choice as nulInput, but from the decoding-error pair of codes.
        String errorCode = charset.fromBom() ? "LB-CMD-0035" : "LB-CMD-0033";
        return LiquibaseErrors.enrich(
                new DecorateSqlUndecodableInputException(), errorCode, cause, path, charset.charset().name());
    }

    /**
     * Resolves a user-supplied input path through the scope's resource accessor,
     * falling back to the path handlers; fails when neither finds an existing
     * resource.
     */
    static Resource resolveInputResource(String argName, String path) throws IOException, LiquibaseException {
        String lookupPath = LocalPathSpelling.of(path);
        // The scope's resource accessor is tried first. The path handlers are only consulted when
        // it finds nothing existing.
        Resource resource = Scope.getCurrentScope().getResourceAccessor().get(lookupPath);
        if (resource == null || !resource.exists()) {
            PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
            resource = pathHandlerFactory.getResource(lookupPath);
        }
        // The error names the argument and the path as the user typed it, not the normalized
        // lookup path.
        if (resource == null || !resource.exists()) {
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0019", argName, path);
        }
        return resource;
    }

    /**
     * Runs the input through the rollback-marker extractor and the statement
     * splitter, feeding each statement and captured marker to the synthesizer.
     */
    private static RollbackMarkerExtractor drivePipeline(Reader reader,
                                         ChangeSetSynthesizer synthesizer,
                                         String dbType,
                                         GoRepeatTracker goRepeats) throws Exception {
        // Line numbers on the raw side are available to the extractor. Closing this reader also
        // closes the strict reader under it.
        try (LineNumberReader upstream = new LineNumberReader(reader)) {
            RollbackMarkerExtractor extractor = new RollbackMarkerExtractor(upstream);
            // Block-comment nesting follows the dialect's classifier, so the extractor and
            // splitter agree on where a comment ends.
            if (resolveClassifier(dbType).nestsBlockComments()) {
                extractor.enableNestedBlockComments();
            }
            // The splitter reads the extractor's downstream reader, not the raw input. Its line
            // numbers give each statement's start and end line.
            try (LineNumberReader downstream = new LineNumberReader(extractor.downstreamReader())) {
                StreamingSqlStatementSplitter splitter = configureSplitter(downstream, dbType);
                // GO repeat counts only exist in mssql input.
                if (isMssql(dbType)) {
                    // The tracker listens to splitter events and downstream line numbers, so it
                    // can cite GO lines by number.
                    goRepeats.listenTo(splitter, downstream);
                }
                feedStatements(splitter, downstream, extractor, synthesizer, goRepeats);
            }
            // Returned after both readers are closed. Its diagnostic lists are complete at this
            // point.
            return extractor;
        }
    }

    /**
     * Builds the statement splitter with the rules of the given dialect.
     */
    static StreamingSqlStatementSplitter configureSplitter(LineNumberReader downstream, String dbType) {
        // ";" is the delimiter for every dialect. The dialect-specific settings below add to it.
        StreamingSqlStatementSplitter splitter = new StreamingSqlStatementSplitter(downstream, ";");
        splitter.enableTrailingCommentSkip();
        splitter.enableBomTrim();
        // Oracle splitting adds PL/SQL block detection and alternative and standard string
        // quoting.
        if (isOracle(dbType)) {
            splitter.enableOraclePlSqlHeuristics();
            splitter.enableAlternativeQuoting();
            splitter.enableStandardStringLiterals();
        }
        // A dialect that is neither oracle nor mssql gets only the common settings.
        if (isMssql(dbType)) {
            applyMssqlRules(splitter);
        }
        return splitter;
    }

    /** Splits {@code sql} into statements by the dialect's rules. */
    static List<String> splitStatements(String sql, String dbType) {
        // Runs entirely in memory. Its only use here is splitting Oracle rollback marker text.
        StreamingSqlStatementSplitter splitter = configureSplitter(
                new LineNumberReader(new StringReader(sql)), dbType);
        List<String> statements = new ArrayList<>();
        while (splitter.hasNext()) {
            statements.add(splitter.next());
        }
        return statements;
    }

    private static void applyMssqlRules(StreamingSqlStatementSplitter splitter) {
        // Settings for T-SQL input: GO boundaries, batch numbers, bracketed names, END handling,
        // nested comments and standard literals.
        splitter.enableMssqlGoBoundary();
        splitter.enableBatchTracking();
        splitter.enableBracketedIdentifiers();
        splitter.enableTsqlEndSemantics();
        splitter.enableNestedBlockComments();
        splitter.enableStandardStringLiterals();
    }

    /**
     * Refuses the input when it holds 'GO &lt;count&gt;' lines the changelog cannot
     * reproduce.
     */
    static void refuseRepeatedGoBatches(GoRepeatTracker goRepeats, String sqlFile)
            throws DecorateSqlGoRepeatCountException {
        // Each GO repeat the tracker could not reproduce is turned into its description.
        List<String> refused = goRepeats.unreproducible().stream()
                .map(GoRepeatTracker.GoRepeat::describe)
                .toList();
        if (refused.isEmpty()) {
            return;
        }
        // Bounded like any line list; the full list goes to INFO, not onto the error.
        String occurrences = joinTruncated(refused, ", ");
        // More than ten occurrences are logged in full at INFO. The error carries the first ten
        // and the pointer.
        if (refused.size() > FORMAT_LINE_LIST_LIMIT) {
            Scope.getCurrentScope().getLog(DecorateSqlCommandStep.class).info(
                    "Full list of 'GO <count>' lines in '" + sqlFile + "': " + String.join(", ", refused));
            occurrences += " (full list at --log-level=info)";
        }
        throw LiquibaseErrors.enrich(
                new DecorateSqlGoRepeatCountException(), "LB-CMD-0056", sqlFile, occurrences);
    }

    private static void feedStatements(StreamingSqlStatementSplitter splitter,
                                       LineNumberReader downstream,
                                       RollbackMarkerExtractor extractor,
                                       ChangeSetSynthesizer synthesizer,
                                       GoRepeatTracker goRepeats)
            throws Exception {
        while (true) {
            // Captured before next() consumes the statement.
            int startLine = downstream.getLineNumber() + 1;
            // hasNext may read ahead through the extractor, which queues any markers it passes.
            if (!splitter.hasNext()) {
                break;
            }
            // Markers queued since the previous statement are delivered before the next one. That
            // way a marker attaches to the statement above it.
            drainMarkers(extractor, synthesizer);
            String sql = splitter.next();
            int endLine = downstream.getLineNumber() + 1
                    - splitter.getLastDelimiterLineEnds();
            // The tracker sees each statement with its batch index before the synthesizer receives
            // it.
            goRepeats.onStatement(sql, splitter.lastBatchIndex());
            synthesizer.accept(new SourceStatement(
                    sql, startLine, endLine, splitter.lastBatchIndex(), splitter.lastRawText()));
        }
        // Picks up markers after the last statement, then flushes any changeset the synthesizer
        // still holds.
        drainMarkers(extractor, synthesizer);
        synthesizer.flush();
    }

    private static void drainMarkers(RollbackMarkerExtractor extractor,
                                     ChangeSetSynthesizer synthesizer) throws Exception {
        // Markers are handed over in the order drainMarkers returns them.
        for (RollbackMarker marker : extractor.drainMarkers()) {
            synthesizer.acceptMarker(marker);
        }
    }

    private static void writeOutput(DatabaseChangeLog changeLog, String changelogFile) throws Exception {
        // The serializer is chosen by the file extension that validation accepted.
        ChangeLogSerializer serializer =
                ChangeLogSerializerFactory.getInstance().getSerializer(extensionOf(changelogFile));
        PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        // Resolved through PathHandlerFactory as in validateOverwriteChangelogFile, so the file
        // written is the one checked.
        Resource resource = pathHandlerFactory.getResource(changelogFile);
        // Creates the file if it does not exist. The overwrite check already ran during
        // validation.
        try (OutputStream out = resource.openOutputStream(new OpenOptions().setCreateIfNeeded(true))) {
            serializer.write(changeLog.getChangeSets(), out);
        }
    }
}
