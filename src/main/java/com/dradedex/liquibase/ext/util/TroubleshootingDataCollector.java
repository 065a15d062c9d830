/*
 * Collects diagnostic details about a Liquibase run and packs them into a zip bundle.
 * collectAndWriteData checks the configured output path, writes a UTF-8 text report section by
 * section, zips it together with an optional log file and the regular files of a configured
 * directory, then deletes the text file. Sensitive values are masked with wildcard patterns taken
 * from configuration, compiled once and cached in static volatile fields until the configured
 * string changes. Per-file and total size limits, configured in megabytes, decide which files are
 * skipped, and a set of canonical paths stops directory files from repeating ones already bundled.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.TroubleshootingConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.logging.core.LoggingConfigurationService;
import liquibase.report.RuntimeInfo;
import liquibase.util.LiquibaseUtil;
import liquibase.util.StringUtil;

public class TroubleshootingDataCollector {
    private static final String SEPARATOR = "================================================================================";
    /**
     * Written in place of every value judged sensitive, whether it comes from configuration,
     * environment variables, system properties or CLI arguments.
     */
    private static final String OBFUSCATED_VALUE = "*****";
    
    // Pattern caching
    private static volatile List<Pattern> cachedSensitivePatterns = null;
    /**
     * Holds the pattern string the cached list was built from, after the default has been
     * substituted for an empty setting. getSensitivePatterns compares against it, so changing the
     * setting forces a recompile on the next call.
     */
    private static volatile String cachedPatternsConfig = null;

    /**
     * Wraps a failure in a new IOException that names the absolute path and keeps the cause.
     * Canonical form resolves "." and ".." segments and symbolic links, so two spellings of one
     * file compare equal in the addedFiles set.
     */
    private static String getCanonicalPathOrThrow(File file) throws IOException {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IOException("Failed to resolve canonical path for file: " + file.getAbsolutePath() + 
                ". Canonical path resolution is required for reliable duplicate detection.", e);
        }
    }
    
    // Helper method to get max file size in bytes
    private static long getMaxFileSizeBytes() {
        // The setting is read on every call, so a changed value applies at the next check. A null
        // setting falls back to 100 MB, which is 100 * 1024 * 1024 = 104857600 bytes.
        Long maxFileSizeMB = TroubleshootingConfiguration.MAX_FILE_SIZE_MB.getCurrentValue();
        return (maxFileSizeMB != null ? maxFileSizeMB : 100) * 1024 * 1024;
    }
    
    // Helper method to get max bundle size in bytes
    private static long getMaxBundleSizeBytes() {
        // A null setting falls back to 500 MB, which is 500 * 1024 * 1024 = 524288000 bytes. The
        // limit is compared against the summed on-disk sizes of the files, not against the
        // compressed zip size.
        Long maxBundleSizeMB = TroubleshootingConfiguration.MAX_BUNDLE_SIZE_MB.getCurrentValue();
        return (maxBundleSizeMB != null ? maxBundleSizeMB : 500) * 1024 * 1024;
    }
    
    /**
     * Returns quietly for a null or blank path, because the caller then uses a generated name in
     * the working directory. Otherwise it throws IOException when the path resolves outside the
     * working directory, when the parent cannot be created or written, or when an existing target
     * is read-only. As a side effect it creates missing parent directories.
     */
    private static void validateOutputPath(String outputPath) throws IOException {
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return;
        }
        
        File outputFile = new File(outputPath);
        // Resolving the canonical form before the containment check means "logs/../../out.zip" is
        // judged by where it really lands, one level above the working directory, and is rejected.
        File canonicalFile = outputFile.getCanonicalFile();
        
        // Ensure the resolved path is within the current working directory
        // This prevents escaping even with ../ in relative paths
        File currentDir = new File(System.getProperty("user.dir")).getCanonicalFile();
        
        Path currentPath = currentDir.toPath().normalize();
        Path normalizedOutputPath = canonicalFile.toPath().normalize();
        
        // Path.startsWith compares whole name elements, not characters, so a sibling such as
        // /work/dir2 does not count as inside /work/dir.
        if (!normalizedOutputPath.startsWith(currentPath)) {
            String pathType = outputFile.isAbsolute() ? "Absolute" : "Relative";
            throw new IOException(pathType + " output path resolves outside of current working directory: " + outputPath + 
                " (resolved to: " + canonicalFile.getAbsolutePath() + "). " +
                "Troubleshooting files must be written within the current directory: " + currentDir.getAbsolutePath());
        }
        
        // Check if we can create the parent directory structure
        File parentDir = canonicalFile.getParentFile();
        if (parentDir != null) {
            // Try to create parent directories if they don't exist
            if (!parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                // mkdirs can return false when another process created the directory at the same
                // moment. Re-checking exists treats that case as success rather than an error.
                if (!created && !parentDir.exists()) {
                    throw new IOException("Cannot create output directory: " + parentDir.getAbsolutePath());
                }
            }
            
            // Check write permissions
            if (!parentDir.canWrite()) {
                throw new IOException("Cannot write to output directory: " + parentDir.getAbsolutePath());
            }
        }
        
        // If output file already exists, check if we can overwrite it
        if (canonicalFile.exists() && !canonicalFile.canWrite()) {
            throw new IOException("Cannot overwrite existing file: " + canonicalFile.getAbsolutePath());
        }
    }

    /**
     * The order is fixed. Validation runs before anything is written, the text file is fully
     * closed before the zip step reads it, and it is deleted only after the zip is finished. For
     * example, "out/diag.zip" becomes base "out/diag", which yields the temporary file
     * "out/diag-data.txt" and the bundle "out/diag.zip".
     */
    public static void collectAndWriteData(CommandScope commandScope) throws IOException {
        String configuredOutputFile = TroubleshootingConfiguration.TROUBLESHOOTING_OUTPUT_FILE.getCurrentValue();
        
        // Validate output path before proceeding
        validateOutputPath(configuredOutputFile);

        // The "X" letter appends the ISO 8601 zone offset, such as "Z" for UTC, so names made in
        // different zones stay distinct.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmssX").format(new Date());
        String baseOutputName = configuredOutputFile;
        
        // Only one trailing ".txt" or ".zip" is removed, up to the last dot. "report.final.zip"
        // becomes "report.final", while "diag.log" keeps its extension and yields
        // "diag.log-data.txt" and "diag.log.zip".
        if (baseOutputName == null || baseOutputName.trim().isEmpty()) {
            // Default: generate timestamped bundle name
            baseOutputName = "liquibase-troubleshooting-" + timestamp;
        } else {
            // If user specified a filename, strip a .txt or .zip extension
            if (baseOutputName.endsWith(".txt") || baseOutputName.endsWith(".zip")) {
                // Remove extension from user-specified filename
                baseOutputName = baseOutputName.substring(0, baseOutputName.lastIndexOf('.'));
            }
        }
        
        // The text report is written beside the bundle under the same base name. Inside the zip it
        // is stored under a fixed entry name.
        String dataFileName = baseOutputName + "-data.txt";
        writeTroubleshootingDataFile(dataFileName, commandScope);
        
        // Create zip bundle
        String zipFileName = baseOutputName + ".zip";
        createZipBundle(zipFileName, dataFileName);
        
        // Clean up temporary data file
        try {
            // A failed delete is logged at fine level and not rethrown, so the bundle still counts
            // as created even if the text file is left behind.
            Files.deleteIfExists(Paths.get(dataFileName));
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                "Could not delete temporary file " + dataFileName + ": " + e.getMessage()
            );
        }
        
        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).info(
            "Troubleshooting bundle created: " + zipFileName);
    }

    /**
     * The sections are written in a fixed order into one UTF-8 stream, which try-with-resources
     * closes. PrintWriter records write errors instead of throwing, so an IOException here comes
     * only from opening the FileOutputStream.
     */
    private static void writeTroubleshootingDataFile(String outputFile, CommandScope commandScope) throws IOException {
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)))) {
            writer.println("LIQUIBASE TROUBLESHOOTING DATA");
            writer.println(SEPARATOR);
            writer.println("Generated: " + new Date());
            writer.println(SEPARATOR);
            writer.println();
            
            writeVersionAndEnvironment(writer);
            writeCommandInformation(writer, commandScope);
            writeLiquibaseConfiguration(writer);
            writeSystemProperties(writer);
            writeEnvironmentVariables(writer);
            writeLogConfiguration(writer);
            
            writer.flush();
        }
    }

    /**
     * Builds the bundle in a fixed order: the report first, then the log file, then the additional
     * directory. totalBundleSize carries the running sum of the on-disk sizes of the added files
     * between these steps. If the report itself fails the per-file limit, the IOException ends the
     * whole bundle.
     */
    private static void createZipBundle(String zipFileName, String dataFileName) throws IOException {
        Set<String> addedFiles = new HashSet<>();
        long totalBundleSize = 0;
        
        try (FileOutputStream fos = new FileOutputStream(zipFileName);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            
            // Add troubleshooting data file
            long dataFileSize = addFileToZip(zos, dataFileName, "troubleshooting-data.txt");
            totalBundleSize += dataFileSize;
            addedFiles.add(getCanonicalPathOrThrow(new File(dataFileName)));
            // The zip being written is recorded too. If the additional directory holds the output,
            // the bundle is then not read into itself, and neither is the report.
            addedFiles.add(getCanonicalPathOrThrow(new File(zipFileName)));
            
            // Add log file if enabled
            String logFilePath = null;
            Boolean includeLogFile = TroubleshootingConfiguration.INCLUDE_LOG_FILE.getCurrentValue();
            // The log step runs only when the setting is true. Its outcome is reported both to the
            // log and to the UI.
            if (includeLogFile) {
                String logFile = LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue();
                // The sanitized form appears only in messages. The raw path is still used to open
                // and read the file.
                String logFileForDisplay = LoggingConfigurationService.defaultSanitizeLogFilePath(logFile);
                if (logFile != null && !logFile.trim().isEmpty()) {
                    File logFileObj = new File(logFile);
                    if (logFileObj.exists() && logFileObj.isFile()) {
                        try {
                            logFilePath = getCanonicalPathOrThrow(logFileObj);
                        } catch (IOException e) {
                            String message = "Skipping log file - cannot resolve canonical path: " 
                                + LoggingConfigurationService.defaultSanitizeLogFilePath(e.getMessage());
                            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(message, e);
                            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                            logFilePath = null;
                        }
                        
                        if (logFilePath != null) {
                            // Check if adding this file would exceed the bundle size limit
                            if (totalBundleSize + logFileObj.length() > getMaxBundleSizeBytes()) {
                                // The total limit is checked here, before addFileToZip applies the
                                // per-file limit. The log file goes in at the zip root under its
                                // base name only.
                                String message = "Skipping log file - would exceed bundle size limit of " + (getMaxBundleSizeBytes() / 1024 / 1024) + "MB: " 
                                    + logFileForDisplay;
                                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(message);
                                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                            } else {
                                String logFileNameInZip = logFileObj.getName();
                                try {
                                    // When the per-file limit or a read fails, the IOException is
                                    // caught below and only this file is skipped. The rest of the
                                    // bundle continues.
                                    long logFileSize = addFileToZip(zos, logFile, logFileNameInZip);
                                    totalBundleSize += logFileSize;
                                    addedFiles.add(logFilePath);
                                    String message = "Added log file to troubleshooting bundle: " + logFileForDisplay;
                                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                                    Scope.getCurrentScope().getUI().sendMessage(message);
                                } catch (IOException e) {
                                    String message = "Skipping log file - " + LoggingConfigurationService.defaultSanitizeLogFilePath(e.getMessage());
                                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(message);
                                    Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                                }
                            }
                        }
                    } else {
                        // Reached when the path is set but names no existing regular file, for
                        // example a directory. It is only reported, not treated as an error.
                        String message = "Log file not found or not accessible: " + logFileForDisplay;
                        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                        Scope.getCurrentScope().getUI().sendMessage(message);
                    }
                } else {
                    String message = "No log file configured to include in troubleshooting bundle";
                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                    Scope.getCurrentScope().getUI().sendMessage(message);
                }
            }
            
            // Add files from additional files directory if configured
            totalBundleSize = addAdditionalFilesFromDirectory(zos, addedFiles, totalBundleSize);
            
            // finish writes the zip central directory before try-with-resources closes both
            // streams.
            zos.finish();
        }
    }
    
    /**
     * Scans only the direct entries of the directory, and regular files only, so subdirectories
     * and their contents are ignored. Each file is stored under "additional-files/" plus its base
     * name. Any unexpected exception is logged as a warning, and the size counted so far is
     * returned, so the bundle is still completed with what was added.
     */
    private static long addAdditionalFilesFromDirectory(ZipOutputStream zos, Set<String> addedFiles, long currentBundleSize) {
        long bundleSize = currentBundleSize;
        try {
            String additionalFilesDir = TroubleshootingConfiguration.ADDITIONAL_FILES_DIRECTORY.getCurrentValue();
            if (additionalFilesDir == null || additionalFilesDir.trim().isEmpty()) {
                return bundleSize;
            }
            
            File directory = new File(additionalFilesDir);
            if (!directory.exists() || !directory.isDirectory()) {
                String message = "Additional files directory not found or not a directory: " + additionalFilesDir;
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                Scope.getCurrentScope().getUI().sendMessage(message);
                return bundleSize;
            }
            
            // listFiles returns null when the directory cannot be read. That case is handled the
            // same as an empty directory.
            File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                String message = "No files found in additional files directory: " + additionalFilesDir;
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                Scope.getCurrentScope().getUI().sendMessage(message);
                return bundleSize;
            }
            
            // These counters drive only the summary message. A file that throws IOException raises
            // neither of them.
            int addedCount = 0;
            int skippedCount = 0;
            
            for (File file : files) {
                if (file.isFile()) {
                    try {
                        String canonicalPath = getCanonicalPathOrThrow(file);
                        
                        // Skip if already added
                        if (addedFiles.contains(canonicalPath)) {
                            // Covers a file already in the bundle, such as the log file or the
                            // output files lying inside this directory.
                            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                                "Skipping duplicate file: " + file.getName()
                            );
                            skippedCount++;
                            continue;
                        }
                        
                        // Check if adding this file would exceed the bundle size limit
                        if (bundleSize + file.length() > getMaxBundleSizeBytes()) {
                            // A file over the limit is skipped but the loop goes on, so a smaller
                            // file listed later can still fit.
                            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                                "Skipping file - would exceed bundle size limit: " + file.getName()
                            );
                            skippedCount++;
                            continue;
                        }
                        
                        // Add file to zip with a path prefix to indicate it's from additional files directory
                        String entryName = "additional-files/" + file.getName();
                        // The absolute path is passed so that addFileToZip opens exactly the file
                        // that was listed. The returned size is the on-disk length, which is what
                        // the running total sums.
                        long fileSize = addFileToZip(zos, file.getAbsolutePath(), entryName);
                        bundleSize += fileSize;
                        addedFiles.add(canonicalPath);
                        addedCount++;
                        
                    } catch (IOException e) {
                        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                            "Failed to add file to bundle: " + file.getName() + " - " + e.getMessage()
                        );
                    }
                }
            }
            
            // No summary is shown when every file failed with IOException. Those failures appear
            // only as warnings in the log.
            if (addedCount > 0 || skippedCount > 0) {
                String message = "Added " + addedCount + " additional file(s) from directory: " + additionalFilesDir;
                if (skippedCount > 0) {
                    message += " (skipped " + skippedCount + " files due to size limits)";
                }
                Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(message);
                Scope.getCurrentScope().getUI().sendMessage(message);
            }
            
        } catch (Exception e) {
            // Catches failures outside the per-file handling, such as a configuration read error,
            // so the additional files never abort the bundle.
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                "Failed to add additional files from directory: " + e.getMessage(), e
            );
        }
        return bundleSize;
    }
    
    /**
     * Returns the file's on-disk length rather than its compressed size, so both limits measure
     * input bytes. The size check runs before putNextEntry, which means an oversized file leaves
     * no empty entry behind.
     */
    private static long addFileToZip(ZipOutputStream zos, String filePath, String entryName) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("File not found: " + filePath);
        }
        
        // Check file size before adding to bundle
        long fileSize = file.length();
        // Integer division truncates the megabytes shown in the message. A 150.9 MB file checked
        // against a 100 MB limit is reported as "(size: 150MB)".
        if (fileSize > getMaxFileSizeBytes()) {
            String message = "Skipping file - exceeds maximum file size of " + (getMaxFileSizeBytes() / 1024 / 1024) + "MB: " + filePath + 
                " (size: " + (fileSize / 1024 / 1024) + "MB)";
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(message);
            throw new IOException(message);
        }
        
        // Entry names must be unique within one ZipOutputStream. The root, the "additional-files/"
        // prefix and one flat directory listing keep the names made here apart, apart from the log
        // file, whose root name is not checked against the fixed name of the report entry.
        ZipEntry zipEntry = new ZipEntry(entryName);
        zos.putNextEntry(zipEntry);
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file and, with a non-empty buffer, otherwise at least one
            // byte, so "> 0" ends the copy exactly at the end.
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
        }
        
        zos.closeEntry();
        return fileSize;
    }

    /**
     * Values in this section are written as found and are not passed through the sensitive-pattern
     * masking, including the username and hostname.
     */
    private static void writeVersionAndEnvironment(PrintWriter writer) {
        writer.println("## LIQUIBASE VERSION AND ENVIRONMENT");
        writer.println(SEPARATOR);
        
        // RuntimeInfo supplies the version, OS, Java and host values. The remaining lines read JVM
        // system properties directly.
        RuntimeInfo runtimeInfo = new RuntimeInfo();
        writer.println("Liquibase Version: " + runtimeInfo.getLiquibaseVersion());
        writer.println("Build Info: " + LiquibaseUtil.getBuildVersionInfo());
        writer.println();
        
        writer.println("Operating System: " + runtimeInfo.getOs());
        writer.println("OS Version: " + System.getProperty("os.version"));
        writer.println("OS Architecture: " + System.getProperty("os.arch"));
        writer.println();
        
        writer.println("Java Version: " + runtimeInfo.getJavaVersion());
        writer.println("Java Vendor: " + System.getProperty("java.vendor"));
        writer.println("Java Home: " + System.getProperty("java.home"));
        writer.println();
        
        writer.println("System Username: " + runtimeInfo.getSystemUsername());
        writer.println("Hostname: " + runtimeInfo.getHostname());
        writer.println("Working Directory: " + System.getProperty("user.dir"));
        writer.println();
    }

    /**
     * Obfuscates sensitive values in CLI arguments array.
     * Handles both forms: --param=value and --param value (space-separated)
     * Also handles arguments that contain key=value patterns.
     */
    private static String[] obfuscateCliArguments(String[] arguments, List<Pattern> compiledPatterns) {
        // Returns the same array when there is nothing to do, otherwise a new array of equal
        // length, and the input is never changed. Trace with the default patterns: ["update",
        // "--password", "abc", "--url=jdbc:x?user=a&password=p"] becomes ["update", "--password",
        // "*****", "--url=jdbc:x?user=a&password=*****"].
        if (arguments == null || arguments.length == 0 || compiledPatterns.isEmpty()) {
            return arguments;
        }
        
        // A separate result array lets the flag-and-value case below fill two slots in one pass
        // without touching the caller's array.
        String[] obfuscated = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];
            
            if (arg == null) {
                obfuscated[i] = arg;
                continue;
            }
            
            // Handle --param=value or -param=value forms
            if (arg.contains("=")) {
                // The limit of 2 keeps any later "=" in the value. "--url=a=b" splits into "--url"
                // and "a=b", and "abc=" gives an empty value.
                String[] parts = arg.split("=", 2);
                if (parts.length == 2) {
                    String key = parts[0];
                    String value = parts[1];
                    
                    // The key keeps its leading dashes, which a leading wildcard absorbs.
                    // "--password" lowercased matches ".*password.*".
                    if (isSensitiveProperty(key, compiledPatterns)) {
                        obfuscated[i] = key + "=" + OBFUSCATED_VALUE;
                    } else if (value.matches("(?is).*(?:password|pwd|apikey|api-key|api_key|secret|token|"
                               + "accesskey|access-key|access_key)=.*")) {
                        // Each replacement masks up to the next '&', ';' or whitespace. The
                        // example value becomes "jdbc:x?user=a&password=*****;ssl=1". Both the
                        // test above and these replacements ignore case.
                        String obfuscatedValue = value
                            .replaceAll("(?i)(password=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(pwd=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(apiKey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(apikey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(api-key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(api_key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(secret=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(token=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(accessKey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(accesskey=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(access-key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE)
                            .replaceAll("(?i)(access_key=)[^&;\\s]*", "$1" + OBFUSCATED_VALUE);
                        // The key is kept as typed and only the value is rewritten. Text after a
                        // masked value that starts with '&', ';' or whitespace stays visible.
                        obfuscated[i] = key + "=" + obfuscatedValue;
                    } else {
                        obfuscated[i] = arg;
                    }
                } else {
                    // Malformed: only one part after split
                    obfuscated[i] = arg;
                }
            } else if (arg.startsWith("--") || arg.startsWith("-")) {
                // Check if next argument should be obfuscated (--param value form)
                if (isSensitiveProperty(arg, compiledPatterns)) {
                    // The flag stays readable while its value is masked. A following token that
                    // starts with "-" is taken as another flag and left as is, so "--password -x"
                    // keeps "-x".
                    obfuscated[i] = arg;
                    // Obfuscate next argument if it exists and doesn't start with -
                    if (i + 1 < arguments.length && arguments[i + 1] != null && !arguments[i + 1].startsWith("-")) {
                        // Pre-incrementing i consumes the masked value, so the loop does not
                        // examine it again as an argument.
                        obfuscated[++i] = OBFUSCATED_VALUE;
                    }
                } else {
                    obfuscated[i] = arg;
                }
            } else {
                // A plain positional token is always kept, even if it follows a flag that is not
                // sensitive.
                obfuscated[i] = arg;
            }
        }
        
        return obfuscated;
    }
    
    private static void writeCommandInformation(PrintWriter writer, CommandScope commandScope) {
        writer.println("## COMMAND EXECUTION INFORMATION");
        writer.println(SEPARATOR);
        
        // The argument array is read from the current Scope under "commandArguments". When it is
        // absent or empty, the report says so instead of guessing.
        String[] commandArguments = Scope.getCurrentScope().get("commandArguments", String[].class);
        if (commandArguments != null && commandArguments.length > 0) {
            List<Pattern> sensitivePatterns = getSensitivePatterns();
            String[] obfuscatedArgs = obfuscateCliArguments(commandArguments, sensitivePatterns);
            writer.println("Full CLI Command: liquibase " + String.join(" ", obfuscatedArgs));
        } else {
            writer.println("Full CLI Command: Not available (may have been executed programmatically)");
        }
        writer.println();
        
        // Without a CommandScope or a command, both lines still print placeholders, so the section
        // always has the same shape.
        if (commandScope != null && commandScope.getCommand() != null) {
            String[] commandName = commandScope.getCommand().getName();
            // A multi-word command is joined with spaces, so ["init", "project"] prints as "init
            // project".
            writer.println("Command Name: " + (commandName != null ? StringUtil.join(commandName, " ") : "[unknown]"));
            String description = commandScope.getCommand().getShortDescription();
            writer.println("Command Description: " + (description != null ? description : "[no description]"));
        } else {
            writer.println("Command Name: [not available]");
            writer.println("Command Description: [not available]");
        }
        writer.println();
    }

    private static void writeLiquibaseConfiguration(PrintWriter writer) {
        writer.println("## LIQUIBASE CONFIGURATION");
        writer.println(SEPARATOR);
        
        LiquibaseConfiguration configuration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        // Each configuration key appears once with its current value. Masking is decided by the
        // key alone.
        SortedSet<ConfigurationDefinition<?>> definitions = configuration.getRegisteredDefinitions(true);
        List<Pattern> sensitivePatterns = getSensitivePatterns();
        
        for (ConfigurationDefinition<?> definition : definitions) {
            try {
                ConfiguredValue<?> configuredValue = definition.getCurrentConfiguredValue();
                String key = definition.getKey();
                Object value = configuredValue.getValue();
                
                writer.print(key + " = ");
                // A null value prints "[not set]" whether or not its key is sensitive, since there
                // is nothing to hide.
                if (value == null) {
                    writer.println("[not set]");
                } else {
                    // Apply sensitive property filtering
                    if (isSensitiveProperty(key, sensitivePatterns)) {
                        writer.println(OBFUSCATED_VALUE);
                    } else {
                        writer.println(value);
                    }
                }
                
                // Add source information if it differs from default
                if (configuredValue.found() && !configuredValue.wasDefaultValueUsed()) {
                    // The source line is added only when a value was found and the default was not
                    // used.
                    writer.println("    Source: " + configuredValue.getProvidedValue().getSourceDescription());
                }
            } catch (Exception e) {
                // The error is caught per definition, so one unreadable setting does not end the
                // section.
                writer.println("    [Error reading configuration: " + e.getMessage() + "]");
            }
        }
        writer.println();
    }

    private static void writeSystemProperties(PrintWriter writer) {
        // The heading is printed in both branches, so the report keeps the same section order
        // whether or not this section is enabled.
        if (!TroubleshootingConfiguration.INCLUDE_SYSTEM_PROPERTIES.getCurrentValue()) {
            writer.println("## JAVA SYSTEM PROPERTIES");
            writer.println(SEPARATOR);
            writer.println("[Skipped - includeSystemProperties is disabled]");
            writer.println();
            return;
        }
        
        writer.println("## JAVA SYSTEM PROPERTIES");
        writer.println(SEPARATOR);
        
        List<Pattern> sensitivePatterns = getSensitivePatterns();
        Properties systemProperties = System.getProperties();
        // The TreeMap sorts the properties by key, so the output order is stable from run to run.
        TreeMap<String, String> sortedProperties = new TreeMap<>();
        
        // Pre-fetch commandArguments once for sun.java.command obfuscation
        String[] argvFromScope = Scope.getCurrentScope().get("commandArguments", String[].class);
        
        for (Map.Entry<Object, Object> entry : systemProperties.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Properties can hold keys or values that are not Strings. String.valueOf turns them
            // into text, and a null becomes "null".
            String value = String.valueOf(entry.getValue());
            
            // Special handling for sun.java.command: rebuild the argument part from commandArguments
            // instead of parsing the property value
            if ("sun.java.command".equals(key) && argvFromScope != null && argvFromScope.length > 0) {
                // The part after the first space is replaced by the masked Scope arguments. With
                // argv ["--password", "s3cret", "update"], the value "app.jar --password s3cret
                // update" becomes "app.jar --password ***** update". Without Scope arguments the
                // property falls through to the general checks below.
                sortedProperties.put(key, reconstructSunJavaCommand(value, argvFromScope, sensitivePatterns));
                continue;
            }
            
            // Detect and obfuscate command-line arguments embedded in property values
            // Check if the value contains patterns like: --param value or --param=value  (with or without dashes)
            // This applies to ALL properties, not just a hardcoded few
            if (isSensitiveProperty(key, sensitivePatterns)) {
                // A sensitive key masks the whole value, and the embedded-argument check is then
                // skipped.
                sortedProperties.put(key, OBFUSCATED_VALUE);
            } else if (valueContainsSensitiveArgumentPatterns(value)) {
                // The detector only selects values to tokenize, and the masking itself then
                // follows the configured patterns. "mode auth:on" is selected but comes back
                // unchanged, because no token is a sensitive flag or key=value pair.
                sortedProperties.put(key, obfuscateCommandLineArguments(value, sensitivePatterns));
            } else {
                sortedProperties.put(key, value);
            }
        }
        
        for (Map.Entry<String, String> entry : sortedProperties.entrySet()) {
            writer.println(entry.getKey() + " = " + entry.getValue());
        }
        writer.println();
    }

    /**
     * Checks if a property value contains command-line argument patterns that should be obfuscated.
     * This is a generic detection that works for any property containing embedded CLI arguments
     * with sensitive parameters (password, secret, key, token, etc.) with or without -- prefix.
     * 
     * @param value the property value to check
     * @return true if the value contains sensitive argument patterns
     */
    private static boolean valueContainsSensitiveArgumentPatterns(String value) {
        // Uses its own fixed keyword list rather than the configured patterns, and matches
        // broadly. "-Dkeystore" hits through the dash form ("key"), and "api.token=abc" hits
        // through "token=". A null or blank value is never selected.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        
        // Check for common sensitive parameter keywords and patterns
        String sensitiveKeywords = "password|pwd|secret|token|key|credential|auth|apikey|api-key|api_key|access-key|access_key|accesskey";
        
        // Pattern 1: dash-prefixed parameter names
        //   --param, -param, --<sensitive> value
        // Pattern 2: parameter names followed by = or :
        //   --param=value, param=value, param:value
        return value.matches("(?i).*(?:-{1,2}\\w*(?:" + sensitiveKeywords + ")\\w*\\b|\\w*(?:" + sensitiveKeywords + ")\\w*[=:]).*");
    }

    /**
     * Reconstructs sun.java.command property using commandArguments for accurate parsing.
     * Keeps the part before the first space and replaces the rest with the obfuscated arguments.
     */
    private static String reconstructSunJavaCommand(String originalValue, String[] argv, List<Pattern> patterns) {
        // Obfuscate the arguments
        String[] obfuscatedArgv = obfuscateCliArguments(argv, patterns);
        // Only the Scope argument array is used here. Whatever followed the first space in the
        // original value is discarded.
        String obfuscatedArgvJoined = String.join(" ", obfuscatedArgv);
        
        // Find the first space in the original value (after the jar name)
        int firstSpace = originalValue.indexOf(' ');
        // firstSpace > 0 rejects both a missing space and a leading space, and in either case the
        // original value is returned unchanged.
        if (firstSpace > 0) {
            // Return: jar-name + space + reconstructed-and-obfuscated-arguments
            return originalValue.substring(0, firstSpace) + " " + obfuscatedArgvJoined;
        }
        
        // Fallback if no space found
        return originalValue;
    }
    
    /**
     * Obfuscates command-line arguments that follow sensitive parameter patterns.
     * Works for any property value that contains embedded CLI arguments.
     * 
     * @param value the property value to obfuscate
     * @param compiledPatterns the patterns used to identify sensitive properties
     * @return the value with sensitive arguments obfuscated
     */
    private static String obfuscateCommandLineArguments(String value, List<Pattern> compiledPatterns) {
        // A blank value, or an empty pattern list, is returned exactly as given.
        if (value == null || value.trim().isEmpty() || compiledPatterns.isEmpty()) {
            return value;
        }
        
        // The value is split on runs of whitespace and rejoined with single spaces, so tabs and
        // repeated spaces in the original collapse.
        String[] arguments = value.split("\\s+");
        return String.join(" ", obfuscateCliArguments(arguments, compiledPatterns));
    }

    private static void writeEnvironmentVariables(PrintWriter writer) {
        if (!TroubleshootingConfiguration.INCLUDE_ENVIRONMENT_VARIABLES.getCurrentValue()) {
            writer.println("## ENVIRONMENT VARIABLES");
            writer.println(SEPARATOR);
            writer.println("[Skipped - includeEnvironmentVariables is disabled]");
            writer.println();
            return;
        }
        
        writer.println("## ENVIRONMENT VARIABLES");
        writer.println(SEPARATOR);
        
        List<Pattern> sensitivePatterns = getSensitivePatterns();
        Map<String, String> env = System.getenv();
        // The TreeMap copy sorts the variables by name. Masking below looks only at names, and
        // values are never scanned for embedded arguments.
        TreeMap<String, String> sortedEnv = new TreeMap<>(env);
        
        for (Map.Entry<String, String> entry : sortedEnv.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            
            writer.print(key + " = ");
            // The separator is printed before the check, so a masked variable still shows its
            // name.
            if (isSensitiveProperty(key, sensitivePatterns)) {
                writer.println(OBFUSCATED_VALUE);
            } else {
                writer.println(value);
            }
        }
        writer.println();
    }

    /**
     * Shows how logging was configured. The log file itself is bundled separately in
     * createZipBundle.
     */
    private static void writeLogConfiguration(PrintWriter writer) {
        writer.println("## LOGGING CONFIGURATION");
        writer.println(SEPARATOR);
        
        Level logLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue();
        // A null level is shown as "OFF".
        writer.println("Log Level: " + (logLevel != null ? logLevel.getName() : "OFF"));
        
        String logFile = LiquibaseCommandLineConfiguration.LOG_FILE.getCurrentValue();
        // The path is sanitized the same way as in the bundle messages. The channels value is
        // printed raw.
        writer.println("Log File: " + (logFile != null ? LoggingConfigurationService.defaultSanitizeLogFilePath(logFile) : "[not set]"));
        
        String logChannels = LiquibaseCommandLineConfiguration.LOG_CHANNELS.getCurrentValue();
        writer.println("Log Channels: " + (logChannels != null ? logChannels : "[not set]"));
        writer.println();
    }

    private static List<Pattern> getSensitivePatterns() {
        String patternsConfig = TroubleshootingConfiguration.SENSITIVE_PROPERTY_PATTERNS.getCurrentValue();
        
        // Handle null or empty configuration
        if (patternsConfig == null || patternsConfig.trim().isEmpty()) {
            // Use default patterns if configuration is empty or null
            patternsConfig = "*password*,*secret*,*key*,*token*,*credential*,*auth*,*api*key*,*access*key*,*username*";
        }
        
        // Return cached patterns if config hasn't changed
        if (cachedSensitivePatterns != null && patternsConfig.equals(cachedPatternsConfig)) {
            // The cache is reused only when the string is exactly equal. A change in spacing alone
            // causes a recompile.
            return cachedSensitivePatterns;
        }
        
        List<Pattern> compiledPatterns = new ArrayList<>();
        String[] patternArray = patternsConfig.split(",");
        
        for (String patternStr : patternArray) {
            // Entries are trimmed and lowercased before validation, so "*Password*" becomes
            // "*password*" and passes the lowercase-only character check.
            String trimmedPattern = patternStr.trim().toLowerCase();
            if (!trimmedPattern.isEmpty()) {
                try {
                    Pattern compiled = compileWildcardPattern(trimmedPattern);
                    // A null result means compileWildcardPattern rejected the entry and logged
                    // why. Such entries are dropped instead of failing the whole list.
                    if (compiled != null) {
                        compiledPatterns.add(compiled);
                    }
                } catch (Exception e) {
                    // Log but don't fail on invalid patterns
                    Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
                        "Skipping invalid pattern: " + trimmedPattern
                    );
                }
            }
        }
        
        Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).fine(
            "Compiled " + compiledPatterns.size() + " sensitive property patterns for obfuscation"
        );
        
        // Cache the compiled patterns
        cachedPatternsConfig = patternsConfig;
        // The config is stored before the list. A reader only trusts the cache when the list is
        // non-null and the strings match.
        cachedSensitivePatterns = compiledPatterns;
        
        // Returns the same instance that was just cached, so later calls with the same setting get
        // an identical list.
        return compiledPatterns;
    }

    /**
     * Accepts only lowercase letters, digits, '.', '_', '-' and '*'. It returns null for anything
     * else, and also for any run of three or more stars. "*api*key*" becomes ".*api.*key.*", which
     * matches "liquibase.hub.apikey".
     */
    private static Pattern compileWildcardPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        
        // Validate pattern: only allow lowercase alphanumerics, dots, underscores, hyphens, and wildcards
        // This prevents ReDoS attacks and malicious regex patterns
        if (!pattern.matches("[a-z0-9*._-]+")) {
            // Rejected entries are logged as warnings. The caller then skips them, and the other
            // patterns still apply.
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                "Ignoring invalid sensitive property pattern: " + pattern
            );
            return null;
        }
        
        // Check for potentially malicious patterns (too many wildcards)
        if (pattern.contains("***")) {
            // "**" is still accepted and behaves like a single "*".
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                "Ignoring potentially malicious pattern with excessive wildcards: " + pattern
            );
            return null;
        }
        
        // The backslash is escaped first, so the backslashes inserted for the later characters are
        // not doubled. "db.password" becomes "db\.password", where the dot must match a literal
        // dot.
        try {
            // Escape special regex characters except the wildcard
            String regex = pattern
                .replace("\\", "\\\\")
                .replace(".", "\\.")
                .replace("+", "\\+")
                .replace("?", "\\?")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("|", "\\|")
                // Replace wildcard patterns with regex .*
                .replace("*", ".*");
            
            // Compile as case-insensitive pattern
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            // Compile errors are reported and yield null, the same as a rejected pattern.
            Scope.getCurrentScope().getLog(TroubleshootingDataCollector.class).warning(
                "Error compiling pattern '" + pattern + "': " + e.getMessage()
            );
            return null;
        }
    }

    /**
     * A null key, or an empty pattern list, is never sensitive.
     */
    private static boolean isSensitiveProperty(String key, List<Pattern> compiledPatterns) {
        if (key == null || compiledPatterns.isEmpty()) {
            return false;
        }
        
        // Keys are lowercased to match the lowercased patterns. The patterns are also compiled
        // case-insensitive.
        String lowerKey = key.toLowerCase();
        for (Pattern pattern : compiledPatterns) {
            // matches() requires the whole key to match. A pattern without a leading or trailing
            // '*' is an exact name, so "password" matches "password" but not "db.password".
            if (pattern.matcher(lowerKey).matches()) {
                return true;
            }
        }
        
        return false;
    }
}
