package com.dradedex.liquibase.ext.change.core;

import com.dradedex.liquibase.ext.util.ParameterExpandingReader;
import com.dradedex.liquibase.ext.util.SqlLeadingComments;
import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import liquibase.ChecksumVersion;
import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.ChangeStatementProviderFactory;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.H2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawCompoundStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.util.BomAwareInputStream;
import liquibase.util.StringUtil;

/**
 * OSS {@code SQLFileChange} subclass that overrides {@link #generateStatements}
 * and {@link #generateCheckSum} to support streaming. It forwards character
 * reads from a {@link ParameterExpandingReader}-wrapped {@link BomAwareInputStream}
 * into {@link StreamingSqlStatementSplitter}.
 *
 * <p>Files at or above {@link #STREAMING_THRESHOLD_BYTES} are streamed; smaller files
 * delegate to the OSS in-memory path.
 */
@DatabaseChange(name = "sqlFile", description = "Allows you to specify any SQL statement and have it stored external in a file.", priority = 5)
public class ProSQLFileChange extends SQLFileChange {

    /**
     * 1 MiB; a file of exactly 1,048,576 bytes already takes the streaming path, since the checks
     * use >=.
     */
    static final long STREAMING_THRESHOLD_BYTES = 1L * 1024 * 1024;

    /**
     * Matches an LF together with any CRs directly around it, or a bare CR.
     * Everything else is left alone.
     */
    private static final Pattern LINE_END =
            Pattern.compile("\r*\n\r*|\r");

    // Maximum number of characters of the file shown in an MDC context.
    static final int MDC_PREFIX_CHAR_LIMIT = 4096;

    /**
     * Kept apart from the superclass flag so canStreamChecksum can test it without going through
     * the getter; only an explicit TRUE counts, and null reads as false.
     */
    private boolean expansionRequestedForChecksum = false;
    /**
     * Computed at most once per instance, so a file that grows or shrinks afterwards keeps its
     * first streaming decision.
     */
    private Boolean cachedStreamingDecision;
    /**
     * Keyed by identity, so two statements with equal text stay separate entries and only the
     * exact objects built here are matched.
     */
    private final Set<SqlStatement> erasedUnterminatedComments =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set while the statement provider generates this change's statements, so its call back into
     * generateStatements builds them instead of asking the provider again.
     */
    private boolean generatingThroughProvider;

    /**
     * Accepts every database; dialect differences are handled by the splitter rules chosen in
     * applyDialectRules.
     */
    @Override
    public boolean supports(Database database) {
        return true;
    }

    /**
     * Overridden only to record whether expansion was requested, because the streaming checksum
     * hashes raw bytes and cannot expand expressions.
     */
    @Override
    public void setDoExpandExpressionsInGenerateChecksum(Boolean doExpandExpressionsInGenerateChecksum) {
        super.setDoExpandExpressionsInGenerateChecksum(doExpandExpressionsInGenerateChecksum);
        expansionRequestedForChecksum = Boolean.TRUE.equals(doExpandExpressionsInGenerateChecksum);
    }

    @Override
    public CheckSum generateCheckSum() {
        ChecksumVersion version = Scope.getCurrentScope().getChecksumVersion();
        // Checksums of V8 and older keep the superclass algorithm, so stored checksums from those
        // versions still match.
        if (version.lowerOrEqualThan(ChecksumVersion.V8)) {
            return super.generateCheckSum();
        }
        // Files under the threshold, or without a path, use the superclass checksum exactly as
        // before.
        if (!shouldUseStreaming()) {
            return super.generateCheckSum();
        }
        // When the streaming checksum cannot be used, or returns null on a
        // BOM/encoding mismatch, fall back to the OSS checksum.
        if (canStreamChecksum()) {
            CheckSum streamed = tryStreamingCheckSum();
            if (streamed != null) {
                return streamed;
            }
        }
        return super.generateCheckSum();
    }

    /**
     * True unless expression expansion was requested for the checksum, or the
     * declared {@code encoding} is not Liquibase's
     * {@link GlobalConfiguration#FILE_ENCODING} (or not a valid charset).
     */
    private boolean canStreamChecksum() {
        // Expansion needs parsed text, which the byte-level checksum never builds.
        if (expansionRequestedForChecksum) {
            return false;
        }
        String declaredEncoding = getEncoding();
        if (declaredEncoding == null) {
            return true;
        }
        try {
            // Streaming hashes bytes as they sit on disk, which only agrees with the superclass
            // when that path would decode with the same charset.
            return Charset.forName(declaredEncoding).equals(GlobalConfiguration.FILE_ENCODING.getCurrentValue());
        } catch (IllegalArgumentException e) {
            // Unrecognized charset name: defer to the OSS path.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Declared encoding \"" + declaredEncoding + "\" on <sqlFile path=\"" + getPath()
                            + "\"> is not a recognized charset; deferring to the OSS checksum path. Reason: "
                            + e.getMessage()
            );
            return false;
        }
    }

    /**
     * Streams raw bytes through {@link CheckSum#compute(InputStream, boolean)}.
     *
     * <p>Returns {@code null} when the file's byte-level BOM does not match
     * Liquibase's {@link GlobalConfiguration#FILE_ENCODING}, so the caller falls
     * back to the OSS checksum.
     *
     * @return the streamed checksum, or {@code null} to signal that OSS
     *         fallback is required.
     */
    private CheckSum tryStreamingCheckSum() {
        // A missing resource hashes as empty input instead of failing.
        try (InputStream raw = openSqlStream()) {
            InputStream source = (raw != null) ? raw : new ByteArrayInputStream(new byte[0]);
            BomAwareInputStream bom = new BomAwareInputStream(source);
            Charset fileEncoding = GlobalConfiguration.FILE_ENCODING.getCurrentValue();
            Charset detected = bom.getDetectedCharset();
            // A BOM for a different charset means the superclass would decode differently, so the
            // byte checksum would not match it; null asks the caller to fall back.
            if (detected != null && !detected.equals(fileEncoding)) {
                return null;
            }
            // The normalizing stream gives the byte path the same whitespace handling as the
            // superclass text checksum; false turns off any further normalization inside compute.
            return CheckSum.compute(new AbstractSQLChange.NormalizingStream(bom), false);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The host calls the change directly and never asks ChangeStatementProviderFactory, so the
        // change asks it: the provider filters comment-only statements and marks unterminated
        // block comments, generating the statements through the call below.
        if (!generatingThroughProvider) {
            generatingThroughProvider = true;
            try {
                return Scope.getCurrentScope().getSingleton(ChangeStatementProviderFactory.class).getService()
                        .generateStatements(database, this);
            } finally {
                generatingThroughProvider = false;
            }
        }
        // Small files never go through the splitter, so their statements are built exactly as the
        // superclass builds them.
        if (!shouldUseStreaming()) {
            return super.generateStatements(database);
        }

        // When statements will not be executed, only a bounded prefix is read, so a large file is
        // never held in memory just to be shown.
        if (isMdcContext()) {
            return new SqlStatement[]{ new RawSqlStatement(readMdcPrefix(), getEndDelimiter()) };
        }

        // Only an explicit FALSE turns splitting off; null counts as splitting and streams.
        if (Boolean.FALSE.equals(isSplitStatements())) {
            return super.generateStatements(database);
        }

        try (InputStream rawStream = openSqlStream()) {
            // A missing stream gives an empty result rather than an error.
            if (rawStream == null) {
                return SqlStatement.EMPTY_SQL_STATEMENT;
            }
            return streamingGenerateStatements(rawStream, database);
        } catch (IOException e) {
            // I/O failures are rethrown, but runtime failures in the splitter fall back to the
            // in-memory parser.
            throw new UnexpectedLiquibaseException(e);
        } catch (RuntimeException e) {
            // Any runtime failure on the streaming path falls back to OSS
            // in-memory parsing.
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Streaming path for <sqlFile path=\"" + getPath() + "\"> failed; "
                            + "falling back to the OSS in-memory path. Reason: " + e.getMessage(), e);
            // The in-memory path rereads the whole file, so after a failure the result comes only
            // from the superclass.
            return super.generateStatements(database);
        }
    }

    /**
     * True when the current scope marks statements as not to be executed
     * ({@code shouldExecute=false}).
     */
    private boolean isMdcContext() {
        // A missing key counts as executing; only an explicit FALSE selects the prefix path.
        Boolean shouldExecute = Scope.getCurrentScope().get(Change.SHOULD_EXECUTE, Boolean.class);
        return Boolean.FALSE.equals(shouldExecute);
    }

    private SqlStatement[] streamingGenerateStatements(InputStream rawStream, Database database) throws IOException {
        Reader reader = openExpandingReader(rawStream);
        String endDelimiter = getEndDelimiter();
        StreamingSqlStatementSplitter splitter =
                new StreamingSqlStatementSplitter(reader, endDelimiter);
        // Called before the first next() so Postgres string mode is already set from the session
        // before any text is split.
        StandardConformingStrings standardConformingStrings = applyDialectRules(splitter, database, endDelimiter);

        List<SqlStatement> statements = new ArrayList<>();
        // The set only describes the most recent generateStatements call.
        erasedUnterminatedComments.clear();
        while (splitter.hasNext()) {
            String stmt = splitter.next();
            // Must run before the next statement is read so that a SET in the file changes how the
            // splitter treats backslashes in later statements.
            standardConformingStrings.afterStatement(stmt);
            // As on the in-memory path, stripComments takes out the comments and drops a
            // statement left blank.
            if (Boolean.TRUE.equals(isStripComments())) {
                stmt = StringUtil.stripComments(stmt, getChangeSet());
                if (StringUtil.isWhitespace(stmt)) {
                    continue;
                }
            }
            statements.add(toSqlStatement(stmt, database));
        }

        return statements.toArray(SqlStatement.EMPTY_SQL_STATEMENT);
    }

    /**
     * Configures the splitter for the dialect of the target database.
     *
     * @return the {@code standard_conforming_strings} tracker the splitter's
     *         mode was wired to; the caller must report every statement it
     *         emits so that a {@code SET} in the file affects later statements.
     */
    private static StandardConformingStrings applyDialectRules(
            StreamingSqlStatementSplitter splitter, Database database, String endDelimiter
    ) {
        // These checks are separate ifs, not else-ifs, so a database matching several types gets
        // every matching rule set, with Postgres applied last.
        if (database instanceof OracleDatabase) {
            applyOracleRules(splitter);
        }
        if (database instanceof MSSQLDatabase) {
            applyMssqlRules(splitter, endDelimiter);
        }
        if (database instanceof AbstractDb2Database) {
            splitter.enableStandardStringLiterals();
        }
        if (database instanceof H2Database) {
            applyH2Rules(splitter);
        }
        if (database instanceof PostgresDatabase) {
            return applyPostgresRules(splitter, database);
        }
        return StandardConformingStrings.NONE;
    }

    private static void applyOracleRules(StreamingSqlStatementSplitter splitter) {
        splitter.enableOraclePlSqlHeuristics();
        splitter.enableAlternativeQuoting();
        splitter.enableStandardStringLiterals();
    }

    // H2: standard strings, no dollar quoting, nested block comments.
    private static void applyH2Rules(StreamingSqlStatementSplitter splitter) {
        splitter.enableStandardStringLiterals();
        splitter.enableDollarQuoting(false);
        splitter.enableNestedBlockComments();
    }

    private static StandardConformingStrings applyPostgresRules(StreamingSqlStatementSplitter splitter,
            Database database) {
        // true enables dollar quoting, where H2 passes false.
        splitter.enableDollarQuoting(true);
        splitter.enableNestedBlockComments();
        splitter.enablePostgresEscapeStrings();
        splitter.enableDoubleQuotedIdentifiers();
        return StandardConformingStrings.follow(splitter, database);
    }

    private static void applyMssqlRules(StreamingSqlStatementSplitter splitter, String endDelimiter) {
        splitter.enableTsqlEndSemantics();
        splitter.enableBracketedIdentifiers();
        splitter.enableNestedBlockComments();
        splitter.enableStandardStringLiterals();
        // With an explicit delimiter the splitter splits on it; only without one does a GO line
        // act as a boundary.
        if (endDelimiter == null) {
            applyOssGoRule(splitter);
        }
    }

    /**
     * Without an explicit end delimiter, splits only at a {@code GO} at the
     * start of a line.
     */
    private static void applyOssGoRule(StreamingSqlStatementSplitter splitter) {
        splitter.enableMssqlGoBoundary();
        splitter.requireGoAtLineStart();
    }

    private SqlStatement toSqlStatement(String stmt, Database database) {
        // The driver and the MSSQL CRLF rewrite both expect plain LF; for example "a\r\r\nb"
        // becomes "a\nb".
        stmt = normalizeLineEnds(stmt);

        if (database instanceof MSSQLDatabase) {
            // MS SQL Server statements use CRLF line endings.
            stmt = stmt.replace("\n", "\r\n");
        }

        // Let the driver translate the statement; the raw text is used when it cannot.
        String escaped = tryNativeSql(database, stmt);

        // DB2 for z/OS CALL statements are wrapped in a RawCompoundStatement.
        if (database instanceof Db2zDatabase) {
            // The test runs on the driver-translated text and only matches when CALL is the very
            // first characters, so leading whitespace or a comment keeps a plain RawSqlStatement.
            if (escaped.toUpperCase().startsWith("CALL")) {
                return new RawCompoundStatement(escaped, getEndDelimiter());
            }
        }

        RawSqlStatement statement = new RawSqlStatement(escaped, getEndDelimiter());

        // Record Oracle statements the driver reduced to whitespace because they
        // began with an unterminated block comment.
        if (database instanceof OracleDatabase
                && driverErasedUnterminatedComment(stmt, escaped)) {
            erasedUnterminatedComments.add(statement);
        }
        return statement;
    }

    /**
     * Tells whether the driver turned a non-blank statement that begins with an
     * unterminated block comment into whitespace.
     */
    private static boolean driverErasedUnterminatedComment(String original, String escaped) {
        // Both blankness checks must hold so that statements that were already blank are not
        // recorded.
        return StringUtil.isWhitespace(escaped)
                && !StringUtil.isWhitespace(original)
                && SqlLeadingComments.classify(original, false, false)
                == SqlLeadingComments.LeadingContent.UNTERMINATED_BLOCK_COMMENT;
    }

    /**
     * True when the given statement was recorded as blanked by the driver for
     * the reason above.
     */
    public boolean isErasedUnterminatedComment(SqlStatement statement) {
        // Membership is by identity: only the instances returned by the last streaming
        // generateStatements call match.
        return erasedUnterminatedComments.contains(statement);
    }

    public boolean hasErasedUnterminatedComments() {
        return !erasedUnterminatedComments.isEmpty();
    }

    /**
     * Folds CRLF and bare CR into LF.
     */
    static String normalizeLineEnds(String stmt) {
        // Fast path: avoid a Pattern invocation on the typical LF-only file.
        if (stmt.indexOf('\r') < 0) {
            return stmt;
        }
        // Each run of CRs around an LF collapses into one LF, so "\r\n\r" becomes a single "\n",
        // and a lone "\r" also becomes "\n".
        return LINE_END.matcher(stmt).replaceAll("\n");
    }

    /**
     * Centralized encoding picker for the streaming readers. Resolution order:
     * <ol>
     *   <li>Declared {@code encoding=} attribute, if present and valid.</li>
     *   <li>Byte-level BOM, if present.</li>
     *   <li>{@link GlobalConfiguration#FILE_ENCODING}.</li>
     * </ol>
     */
    private Charset pickReadCharset(Charset detected) {
        String declared = getEncoding();
        if (declared != null) {
            try {
                // A declared charset takes priority even over a BOM for another charset; the BOM
                // bytes are still removed by BomAwareInputStream.
                return Charset.forName(declared);
            } catch (IllegalArgumentException e) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Declared encoding \"" + declared + "\" on <sqlFile path=\"" + getPath()
                                + "\"> is not a recognized charset; falling back to detected/default. Reason: "
                                + e.getMessage()
                );
            }
        }
        if (detected != null) {
            return detected;
        }
        return GlobalConfiguration.FILE_ENCODING.getCurrentValue();
    }

    /**
     * Lets the connection translate the statement; returns it unchanged when
     * there is no connection or the translation fails with a
     * {@link DatabaseException}.
     */
    private static String tryNativeSql(Database database, String stmt) {
        try {
            // Without a connection, for example when only SQL is being generated, the text goes
            // through unchanged.
            if (database.getConnection() == null) {
                return stmt;
            }
            return database.getConnection().nativeSQL(stmt);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(ProSQLFileChange.class).fine(
                    "Connection.nativeSQL() failed; using raw statement. Reason: " + e.getMessage()
            );
            return stmt;
        }
    }

    /**
     * Buffers the first {@link #MDC_PREFIX_CHAR_LIMIT} post-expansion chars;
     * on failure returns a placeholder.
     */
    private String readMdcPrefix() {
        // Any failure, runtime failures included, yields the placeholder, so a preview never stops
        // the run.
        try (InputStream raw = openSqlStream()) {
            if (raw == null) {
                return mdcPlaceholder();
            }
            return buildMdcPrefix(openExpandingReader(raw));
        } catch (IOException | RuntimeException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to read prefix from <sqlFile path=\"" + getPath()
                            + "\"> for MDC; emitting placeholder. Reason: " + e.getMessage(), e
            );
            return mdcPlaceholder();
        }
    }

    /**
     * Strips a BOM, decodes with the charset from {@link #pickReadCharset}, and
     * wraps the result in a parameter-expanding reader.
     */
    private Reader openExpandingReader(InputStream raw) throws IOException {
        // The BOM must be read before the charset is picked, since detection informs
        // pickReadCharset.
        BomAwareInputStream bom = new BomAwareInputStream(raw);
        Reader fileReader = new BufferedReader(
                new InputStreamReader(bom, pickReadCharset(bom.getDetectedCharset()))
        );
        return new ParameterExpandingReader(
                fileReader,
                parametersForExpansion(),
                getChangeSet() != null ? getChangeSet().getChangeLog() : null
        );
    }

    /**
     * Reads up to {@link #MDC_PREFIX_CHAR_LIMIT} chars, pulling from {@code reader}
     * in a loop so short reads do not truncate the prefix silently.
     */
    private String buildMdcPrefix(Reader reader) throws IOException {
        char[] buffer = new char[MDC_PREFIX_CHAR_LIMIT];
        int read = 0;
        while (read < buffer.length) {
            int n = reader.read(buffer, read, buffer.length - read);
            if (n == -1) {
                break;
            }
            read += n;
        }
        // Probe to distinguish "file == limit exactly" from "file > limit".
        boolean truncated = (read == buffer.length) && reader.read() != -1;
        String prefix = new String(buffer, 0, read);
        if (!truncated) {
            return prefix;
        }
        return prefix + "\n-- [sqlFile " + getPath() + ": truncated at " + read
                + " chars; see file for full content]";
    }

    /**
     * Placeholder used when the file cannot be read for MDC.
     */
    private String mdcPlaceholder() {
        return "[sqlFile " + getPath() + ": SQL content omitted from MDC and generated-SQL report — see file]";
    }

    /**
     * The change log parameters of the change set, or null when there is no
     * change set.
     */
    private ChangeLogParameters parametersForExpansion() {
        if (getChangeSet() == null) {
            return null;
        }
        return getChangeSet().getChangeLogParameters();
    }

    private boolean shouldUseStreaming() {
        if (cachedStreamingDecision != null) {
            return cachedStreamingDecision;
        }
        cachedStreamingDecision = computeShouldUseStreaming();
        return cachedStreamingDecision;
    }

    /**
     * Streams when the file is at least {@link #STREAMING_THRESHOLD_BYTES} long.
     * A {@code file:} URI is sized directly; other schemes are probed by reading.
     * When the size cannot be determined, streaming is chosen.
     */
    private boolean computeShouldUseStreaming() {
        // Without a path the superclass handles everything, including its own errors.
        if (getPath() == null) {
            return false;
        }
        try {
            URI uri = resolveResource().getUri();
            if ("file".equals(uri.getScheme())) {
                // Only file: URIs are sized from file metadata; other schemes would fail in
                // Paths.get or have no file behind them.
                return Files.size(Paths.get(uri)) >= STREAMING_THRESHOLD_BYTES;
            }
            return probeExceedsThreshold();
        } catch (IOException | IllegalArgumentException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not determine size of <sqlFile path=\"" + getPath()
                            + "\">; defaulting to streaming. Reason: " + e.getMessage(), e
            );
            // An unknown size chooses streaming, so memory use stays bounded when size is
            // uncertain.
            return true;
        }
    }

    /**
     * Read-ahead fallback for non-{@code file:} schemes where {@link Files#size}
     * does not apply. Opens a fresh stream per call.
     */
    private boolean probeExceedsThreshold() {
        try (InputStream stream = openSqlStream()) {
            if (stream == null) {
                // A missing resource counts as small so the superclass reports it.
                return false;
            }
            // Reads at most the threshold, so probing a huge resource costs at most 1 MiB of
            // reading.
            return countBytesUpTo(stream, STREAMING_THRESHOLD_BYTES) >= STREAMING_THRESHOLD_BYTES;
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Read-ahead probe of <sqlFile path=\"" + getPath()
                            + "\"> failed; defaulting to streaming. Reason: " + e.getMessage(), e
            );
            return true;
        }
    }

    /**
     * Reads up to {@code limit} bytes from {@code stream} via bounded reads and
     * returns how many were read.
     */
    private static long countBytesUpTo(InputStream stream, long limit) throws IOException {
        long counted = 0L;
        byte[] buf = new byte[8 * 1024];
        while (counted < limit) {
            // The last read is shrunk so the count never goes past limit; for example 1,048,000
            // counted leaves a 576-byte read.
            int toRead = (int) Math.min(buf.length, limit - counted);
            int n = stream.read(buf, 0, toRead);
            if (n == -1) {
                break;
            }
            counted += n;
        }
        return counted;
    }

    /**
     * Resolves the file's resource, relative to the change log file when
     * requested.
     */
    private Resource resolveResource() throws IOException {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
        if (Boolean.TRUE.equals(isRelativeToChangelogFile())) {
            // Assumes a change set and change log exist when the relative flag is TRUE.
            return resourceAccessor.get(getChangeSet().getChangeLog().getPhysicalFilePath())
                                   .resolveSibling(getPath());
        }
        return resourceAccessor.getExisting(getPath());
    }
}
