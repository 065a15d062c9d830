/*
 * Pulls include file paths, includeAll directory paths, rollback sqlFile paths and the attribute
 * names used on include and includeAll directives out of changelog text in XML, YAML, JSON or SQL
 * form, using regular expressions rather than a parser. Each public extractor lowercases the
 * format and dispatches to a per-format helper. The helpers share one shape: get comment ranges
 * from CommonExtractUtilities, scan with a precompiled pattern, skip matches whose start offset
 * isWithinComment reports, and collect capture groups in document order with duplicates kept.
 * resolveIncludePath and normalizePath anchor an extracted relative path at the including file's
 * directory, and isChangelogFile filters paths by extension. All declared members are static and
 * the patterns are final and immutable, so the class holds no mutable state.
 */
package com.dradedex.liquibase.ext.changelog.validate;

import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities;
import com.dradedex.liquibase.ext.command.validate.contentextractor.common.CommonExtractUtilities.CommentRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateChangeLogIteratorHelper {

    /**
     * The \b after include keeps this from matching <includeAll, because the next character is a
     * letter and so there is no word boundary. The lazy attribute run lets file= appear anywhere
     * in the tag. Group 1 holds the path between quotes and cannot itself contain either quote
     * character.
     */
    private static final Pattern XML_INCLUDE_PATTERN = Pattern.compile(
            "<include\\b[^>]*?\\bfile\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * Group 1 captures the indentation of a "- include:" list item. Group 2 then takes every
     * following character, across lines, until a line starts with that same indentation followed
     * by "-", which is the next sibling item; with no sibling it runs to end of input. Example: "
     * - include:\n      file: a.yaml\n  - include:" gives group 2 "      file: a.yaml\n".
     */
    private static final Pattern YAML_INCLUDE_PATTERN = Pattern.compile(
            "^([ \\t]*)-\\s*include\\s*:\\s*\\r?\\n((?:(?!^\\1-).)+)",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Finds the first "file:" line in an include block. Quotes are optional and excluded, and the
     * value stops at a quote or newline, so a trailing space or carriage return stays in group 1
     * until the caller trims it.
     */
    private static final Pattern YAML_INCLUDEFILE_PATTERN = Pattern.compile(
            "^\\s*file\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);
    /**
     * The closing quote right after include keeps "includeAll" keys out. [^}]* means the file key
     * must come before the first closing brace after the include object opens.
     */
    private static final Pattern JSON_INCLUDE_PATTERN = Pattern.compile(
            "\"include\"\\s*:\\s*\\{[^}]*\"file\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Exactly one of groups 2 (double-quoted), 3 (single-quoted) or 4 (bare, up to whitespace) is
     * set per match. \s+ after include excludes --includeAll lines, and CASE_INSENSITIVE also
     * accepts "--INCLUDE FILE:".
     */
    private static final Pattern SQL_INCLUDE_PATTERN = Pattern.compile(
            "^\\s*--include\\s+file:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Same shape as the XML include pattern, keyed on the path attribute of includeAll tags.
     */
    private static final Pattern XML_INCLUDEALL_PATTERN = Pattern.compile(
            "<includeAll\\b[^>]*?\\bpath\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * Same block rule as the YAML include pattern: group 2 ends at the next list item with the
     * same indentation as the "- includeAll:" line.
     */
    private static final Pattern YAML_INCLUDEALL_PATTERN = Pattern.compile(
            "^([ \\t]*)-\\s*includeAll\\s*:\\s*\\r?\\n((?:(?!^\\1-).)+)",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Takes the first "path:" line of an includeAll block, with quotes optional; the caller trims
     * the captured value.
     */
    private static final Pattern YAML_INCLUDEALLPATH_PATTERN = Pattern.compile(
            "^\\s*path\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);
    /**
     * JSON form of includeAll; the path key must sit before the first closing brace of the object.
     */
    private static final Pattern JSON_INCLUDEALL_PATTERN = Pattern.compile(
            "\"includeAll\"\\s*:\\s*\\{[^}]*\"path\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * Same three alternative groups as the SQL include pattern, keyed on "path:" instead of
     * "file:".
     */
    private static final Pattern SQL_INCLUDEALL_PATTERN = Pattern.compile(
            "^\\s*--includeAll\\s+path:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    // Matches opening <include ...> or <include .../> tags, including multi-line attribute values
    private static final Pattern XML_INCLUDE_ATTRS_PATTERN = Pattern.compile(
            "<include\\b([^>]*?)(/?>|$)");
    /**
     * \b rejects longer tag names that begin with includeAll. Group 1 holds the raw attribute text
     * up to ">" or "/>", or up to end of input when the tag never closes.
     */
    private static final Pattern XML_INCLUDEALL_ATTRS_PATTERN = Pattern.compile(
            "<includeAll\\b([^>]*?)(/?>|$)");
    /**
     * Collects each name followed by "=", so ' file="a.xml" context="dev"' yields file and
     * context.
     */
    private static final Pattern XML_ATTR_NAME_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9]*)\\s*=");
    /**
     * Matches every key at the start of a line at any indentation, so keys nested deeper inside a
     * block are collected too.
     */
    private static final Pattern YAML_KEY_PATTERN = Pattern.compile(
            "^\\s*([a-zA-Z][a-zA-Z0-9]*)\\s*:", Pattern.MULTILINE);
    /**
     * Any quoted name followed by a colon counts as a key.
     */
    private static final Pattern JSON_OBJECT_ATTRS_PATTERN = Pattern.compile(
            "\"([a-zA-Z][a-zA-Z0-9]*)\"\\s*:");
    /**
     * Captures the rest of a --include line for key scanning; \s+ after include leaves
     * --includeAll lines to the next pattern.
     */
    private static final Pattern SQL_INCLUDE_LINE_PATTERN = Pattern.compile(
            "^\\s*--include\\s+(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern SQL_INCLUDEALL_LINE_PATTERN = Pattern.compile(
            "^\\s*--includeAll\\s+(.+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A key must be preceded by line start or whitespace, so "file:classpath:x.sql" yields only
     * file, because classpath follows a colon.
     */
    private static final Pattern SQL_KEY_NAME_PATTERN = Pattern.compile(
            "(?:^|\\s)([a-zA-Z][a-zA-Z0-9]*):");

    /**
     * The lazy runs take the first sqlFile path after a "rollback" array opens. [^\]] and [^}]
     * keep the match inside that array and that sqlFile object, and DOTALL lets it span lines.
     */
    private static final Pattern JSON_ROLLBACKSQLFILE_PATTERN = Pattern.compile(
            "\"rollback\"\\s*:\\s*\\[[^\\]]*?\"sqlFile\"\\s*:\\s*\\{[^}]*?\"path\"\\s*:\\s*\"([^\"]+)\"",
            Pattern.DOTALL);
    /**
     * Same quoted, single-quoted and bare groups as the SQL include pattern, for --rollbackSqlFile
     * lines.
     */
    private static final Pattern SQL_ROLLBACKSQLFILE_PATTERN = Pattern.compile(
            "^\\s*--rollbackSqlFile\\s+path:\\s*(\"([^\"]+)\"|'([^']+)'|(\\S+))",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * The (?<!/) lookbehind rejects self-closing <rollback/> elements, which have no body. The
     * lazy group 1 stops at the first </rollback>.
     */
    private static final Pattern XML_ROLLBACK_PATTERN = Pattern.compile(
            "<rollback[^>]*(?<!/)>(.*?)</rollback>", Pattern.DOTALL);
    /**
     * Group 1 is the indentation of the rollback key. Group 2 runs until a line begins with that
     * indentation followed by a non-space character, which is the next key at the same level, so
     * deeper-indented lines stay in the block.
     */
    private static final Pattern YAML_ROLLBACK_PATTERN = Pattern.compile(
            "^([ \\t]*)rollback\\s*:\\s*\\r?\\n((?:(?!^\\1\\S).)+)",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Applied only to the body of a rollback element; group 1 is the sqlFile path attribute.
     */
    private static final Pattern XML_SQLFILE_PATTERN = Pattern.compile(
            "<sqlFile\\b[^>]*?\\bpath\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * Group 1 runs from a "- sqlFile:" item until any line whose first non-space character is "-",
     * at any indentation, so it ends at the next list item of any depth.
     */
    private static final Pattern YAML_SQLFILE_PATTERN = Pattern.compile(
            "-\\s*sqlFile\\s*:\\s*\\r?\\n((?:(?!^\\s*-).)+)",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Takes the first path key inside a sqlFile block, with quotes optional; callers trim the
     * value.
     */
    private static final Pattern YAML_PATH_PATTERN = Pattern.compile(
            "^\\s*path\\s*:\\s*['\"]?([^'\"\\n]+)['\"]?", Pattern.MULTILINE);

    /**
     * Extracts all include file paths from the content based on format
     *
     * @param content the file content
     * @param format the file format (xml, yaml, json, sql)
     * @return list of include file paths
     */
    public static List<String> extractIncludeFiles(String content, String format) {
        List<String> validPaths = new ArrayList<>();
        // A null format throws NullPointerException here. An unrecognised format matches no case
        // and leaves the empty, mutable ArrayList as the result.
        switch(format.toLowerCase()) {
            case "xml" -> validPaths = extractXmlIncludes(content);
            case "yaml", "yml" -> validPaths = extractYamlIncludes(content);
            case "json" -> validPaths = extractJsonIncludes(content);
            case "sql" -> validPaths = extractSqlIncludes(content);
          }
        return validPaths;
    }

    /**
     * Extracts all includeAll directory paths from the content based on format
     *
     * @param content the file content
     * @param format the file format (xml, yaml, json, sql)
     * @return list of includeAll directory paths
     */
    public static List<String> extractIncludeAllDirectories(String content, String format) {
        // Same dispatch and the same empty-list result for an unknown format as
        // extractIncludeFiles.
        List<String> validPaths = new ArrayList<>();
        switch(format.toLowerCase()) {
            case "xml" -> validPaths = extractXmlIncludeAlls(content);
            case "yaml", "yml" -> validPaths = extractYamlIncludeAlls(content);
            case "json" -> validPaths = extractJsonIncludeAlls(content);
            case "sql" -> validPaths = extractSqlIncludeAlls(content);
          }
        return validPaths;
    }

    private static List<String> extractXmlIncludes(String content) {
        return extractXmlIncludesIncludeAlls(content, XML_INCLUDE_PATTERN);
    }

    private static List<String> extractYamlIncludes(String content) {
        return extractYamlIncludesIncludeAlls(content, YAML_INCLUDE_PATTERN, YAML_INCLUDEFILE_PATTERN);
    }

    private static List<String> extractJsonIncludes(String content) {
        return extractJsonIncludesIncludeAlls(content, JSON_INCLUDE_PATTERN);
    }

    private static List<String> extractXmlIncludeAlls(String content) {
        return extractXmlIncludesIncludeAlls(content, XML_INCLUDEALL_PATTERN);
    }

    private static List<String> extractYamlIncludeAlls(String content) {
        return extractYamlIncludesIncludeAlls(content, YAML_INCLUDEALL_PATTERN, YAML_INCLUDEALLPATH_PATTERN);
    }

    private static List<String> extractJsonIncludeAlls(String content) {
        return extractJsonIncludesIncludeAlls(content, JSON_INCLUDEALL_PATTERN);
    }

    /**
     * Extracts all rollback SQL file paths from sqlFile elements in the content
     *
     * @param content the file content
     * @param format the file format (xml, yaml, json, sql)
     * @return list of rollback SQL file paths
     */
    public static List<String> extractRollbackSqlFiles(String content, String format) {
        // XML and YAML search a rollback block first and then sqlFile entries inside it. JSON uses
        // one combined pattern, and SQL reads --rollbackSqlFile lines directly.
        List<String> rollbackPaths = new ArrayList<>();
        switch(format.toLowerCase()) {
            case "xml" -> rollbackPaths = extractXmlRollbackSqlFiles(content);
            case "yaml", "yml" -> rollbackPaths = extractYamlRollbackSqlFiles(content);
            case "json" -> rollbackPaths = extractJsonRollbackSqlFiles(content);
            case "sql" -> rollbackPaths = extractSqlRollbackSqlFiles(content);
        }
        return rollbackPaths;
    }

    private static List<String> extractXmlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        // Comment ranges are computed once for the whole content; only each rollback element's
        // start offset is checked against them.
        List<CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);

        // First find all rollback elements
        Matcher rollbackMatcher = XML_ROLLBACK_PATTERN.matcher(content);
        while (rollbackMatcher.find()) {
            // Skip if rollback element is within a comment
            if (CommonExtractUtilities.isWithinComment(rollbackMatcher.start(), commentRanges)) {
                continue;
            }

            // Within this rollback section, find sqlFile elements
            String rollbackContent = rollbackMatcher.group(1);
            // Every sqlFile in the rollback body is collected, so one rollback element can
            // contribute several paths.
            Matcher sqlFileMatcher = XML_SQLFILE_PATTERN.matcher(rollbackContent);
            while (sqlFileMatcher.find()) {
                rollbackFiles.add(sqlFileMatcher.group(1));
            }
        }

        return rollbackFiles;
    }

    private static List<String> extractYamlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findYamlComments(content);

        // Find all rollback sections
        Matcher rollbackMatcher = YAML_ROLLBACK_PATTERN.matcher(content);
        while (rollbackMatcher.find()) {
            // Skip if rollback element is within a comment
            if (CommonExtractUtilities.isWithinComment(rollbackMatcher.start(), commentRanges)) {
                continue;
            }

            // Look for sqlFile sections within rollback section
            String rollbackBlock = rollbackMatcher.group(2);
            Matcher sqlFileMatcher = YAML_SQLFILE_PATTERN.matcher(rollbackBlock);
            while (sqlFileMatcher.find()) {
                String sqlFileBlock = sqlFileMatcher.group(1);
                // Extract path from sqlFile block
                Matcher pathMatcher = YAML_PATH_PATTERN.matcher(sqlFileBlock);
                // Only the first path line in each sqlFile block is taken; a block without a path
                // adds nothing.
                if (pathMatcher.find()) {
                    rollbackFiles.add(pathMatcher.group(1).trim());
                }
            }
        }

        return rollbackFiles;
    }

    private static List<String> extractJsonRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findJsonComments(content);
        Matcher matcher = JSON_ROLLBACKSQLFILE_PATTERN.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                rollbackFiles.add(matcher.group(1));
            }
        }

        return rollbackFiles;
    }

    private static List<String> extractSqlRollbackSqlFiles(String content) {
        List<String> rollbackFiles = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findSqlComments(content);
        Matcher matcher = SQL_ROLLBACKSQLFILE_PATTERN.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                // Exactly one of groups 2 to 4 is non-null for a match, so path is the value
                // without its quotes. For example, --rollbackSqlFile path:"undo 1.sql" gives undo
                // 1.sql.
                String path = matcher.group(2) != null ? matcher.group(2) :
                            matcher.group(3) != null ? matcher.group(3) :
                            matcher.group(4);
                rollbackFiles.add(path);
            }
        }

        return rollbackFiles;
    }

    /**
     * Resolves a relative path against a base path
     *
     * @param includePath the relative path
     * @param currentFilePath the file path containing the include
     * @return resolved path
     */
    public static String resolveIncludePath(String includePath, String currentFilePath) {
        // Skip absolute paths and URLs
        if (includePath.startsWith("/") || includePath.contains(":")) {
            // A leading slash or any colon, such as a scheme prefix or a drive letter, returns the
            // path unchanged and unnormalized. A null includePath throws NullPointerException.
            return includePath;
        }

        // Get directory of current file
        String parentPath = "";

        if (currentFilePath.contains("/")) {
            // Keeps everything up to and including the last slash, so "db/main/root.xml" gives
            // "db/main/". With no slash the parent stays empty and includePath is only normalized.
            parentPath = currentFilePath.substring(0, currentFilePath.lastIndexOf("/") + 1);
        }

        // Combine and normalize path
        String combinedPath = parentPath + includePath;
        // Example: "../b/c.xml" from "db/main/root.xml" combines to "db/main/../b/c.xml" and
        // normalizes to "db/b/c.xml".
        return normalizePath(combinedPath);
    }

    /**
     * Normalizes a path by handling dot and dot-dot elements
     *
     * @param path the path to normalize
     * @return the normalized path
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }

        // Preserve leading slash if present
        boolean hasLeadingSlash = path.startsWith("/");

        // Split path into components
        String[] parts = path.split("/");
        // Works as a stack of path segments. The empty first part from a leading slash and the
        // empty parts from repeated or trailing slashes are skipped, so "a//b/" becomes "a/b".
        List<String> normalized = new ArrayList<>();

        for (String part : parts) {
            if (part.equals("..")) {
                // A ".." cancels the previous segment unless that segment is itself an unresolved
                // "..". "../../x" keeps both and gives "../../x". "/a/../../b" drops a, then
                // discards the second ".." at the root, giving "/b".
                if (!normalized.isEmpty() && !"..".equals(normalized.get(normalized.size() - 1))) {
                    // Remove the last component if we can
                    normalized.remove(normalized.size() - 1);
                } else if (!hasLeadingSlash) {
                    // Keep .. if we can't resolve it and it's a relative path
                    normalized.add("..");
                }
                // For absolute paths, we ignore .. that would go beyond root

            } else if (!part.equals(".") && !part.isEmpty()) {
                // Remove any current directory (.) references and empty parts
                normalized.add(part);
            }
        }

        // Reconstruct the path
        String result = String.join("/", normalized);

        // Restore leading slash if needed
        return hasLeadingSlash ? "/" + result : result;
    }

    private static List<String> extractSqlIncludes(String content) {
        return extractSqlIncludesIncludeAlls(content, SQL_INCLUDE_PATTERN);
    }

    private static List<String> extractSqlIncludeAlls(String content) {
        return extractSqlIncludesIncludeAlls(content, SQL_INCLUDEALL_PATTERN);
    }

    /**
     * Checks if a path has a changelog file extension
     *
     * @param path the path to check
     * @return true if it ends with a changelog file extension
     */
    public static boolean isChangelogFile(String path) {
        if (path == null) {
            return false;
        }

        // Case-insensitive suffix test, so "Main.YML" counts; null returns false instead of
        // throwing.
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".xml") ||
               lowerPath.endsWith(".sql") ||
               lowerPath.endsWith(".yaml") ||
               lowerPath.endsWith(".yml") ||
               lowerPath.endsWith(".json");
    }

    private static List<String> extractXmlIncludesIncludeAlls(String content, Pattern pattern) {
        // Group 1 of the given pattern must hold the path. It is added as captured, without
        // trimming, for each tag whose start offset lies outside XML comments.
        List<String> includes = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                includes.add(matcher.group(1));
            }
        }

        return includes;
    }

    /**
     * The block pattern must capture the block body in group 2, and pathKeyPattern the value in
     * group 1. Only the first path key of each uncommented block is kept, trimmed; a block without
     * one adds nothing.
     */
    private static List<String> extractYamlIncludesIncludeAlls(String content, Pattern pattern, Pattern pathKeyPattern) {
        List<String> includes = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findYamlComments(content);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                String blockContent = matcher.group(2);
                // Extract file path from the block
                Matcher fileMatcher = pathKeyPattern.matcher(blockContent);
                if (fileMatcher.find()) {
                    includes.add(fileMatcher.group(1).trim());
                }
            }
        }

        return includes;
    }

    /**
     * Adds group 1 untrimmed for each match that starts outside JSON comments.
     */
    private static List<String> extractJsonIncludesIncludeAlls(String content, Pattern pattern) {
        List<String> includes = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findJsonComments(content);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                includes.add(matcher.group(1));
            }
        }

        return includes;
    }

    /**
     * The pattern must use the three-alternative layout of groups 2 to 4 shared by the SQL include
     * patterns.
     */
    private static List<String> extractSqlIncludesIncludeAlls(String content, Pattern pattern) {
        List<String> includes = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findSqlComments(content);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                // Picks whichever of the three alternatives matched, so quotes are never part of
                // the result.
                String path = matcher.group(2) != null ? matcher.group(2) :
                            matcher.group(3) != null ? matcher.group(3) :
                            matcher.group(4);
                includes.add(path);
            }
        }

        return includes;
    }

    /**
     * Extracts all property attribute names from include elements in the content.
     *
     * @param content the file content
     * @param format the file format (xml, yaml, json, sql)
     * @return list of attribute names found on include elements
     */
    public static List<String> extractIncludePropertyNames(String content, String format) {
        // Unlike the path extractors, an unknown format here returns Collections.emptyList(),
        // which is immutable. Names come in document order, one entry per attribute occurrence,
        // with duplicates kept.
        return switch (format.toLowerCase()) {
            case "xml" -> extractXmlIncludeAttributeNames(content, XML_INCLUDE_ATTRS_PATTERN);
            case "yaml", "yml" -> extractYamlBlockAttributeNames(content, YAML_INCLUDE_PATTERN);
            case "json" -> extractJsonObjectAttributeNames(content, "include");
            case "sql" -> extractSqlIncludeAttributeNames(content, SQL_INCLUDE_LINE_PATTERN);
            default -> Collections.emptyList();
        };
    }

    /**
     * Extracts all property attribute names from includeAll elements in the content.
     *
     * @param content the file content
     * @param format the file format (xml, yaml, json, sql)
     * @return list of attribute names found on includeAll elements
     */
    public static List<String> extractIncludeAllPropertyNames(String content, String format) {
        // Mirrors extractIncludePropertyNames, using the includeAll patterns and directive.
        return switch (format.toLowerCase()) {
            case "xml" -> extractXmlIncludeAttributeNames(content, XML_INCLUDEALL_ATTRS_PATTERN);
            case "yaml", "yml" -> extractYamlBlockAttributeNames(content, YAML_INCLUDEALL_PATTERN);
            case "json" -> extractJsonObjectAttributeNames(content, "includeAll");
            case "sql" -> extractSqlIncludeAttributeNames(content, SQL_INCLUDEALL_LINE_PATTERN);
            default -> Collections.emptyList();
        };
    }

    private static List<String> extractXmlIncludeAttributeNames(String content, Pattern tagPattern) {
        List<String> names = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findXmlComments(content);
        Matcher tagMatcher = tagPattern.matcher(content);

        while (tagMatcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(tagMatcher.start(), commentRanges)) {
                // Scans only the attribute text captured in group 1, so names come from inside the
                // opening tag.
                Matcher attrMatcher = XML_ATTR_NAME_PATTERN.matcher(tagMatcher.group(1));
                while (attrMatcher.find()) {
                    names.add(attrMatcher.group(1));
                }
            }
        }

        return names;
    }

    /**
     * blockPattern must capture its block body in group 2, as both YAML directive patterns do.
     */
    private static List<String> extractYamlBlockAttributeNames(String content, Pattern blockPattern) {
        List<String> names = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findYamlComments(content);
        Matcher matcher = blockPattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                String blockContent = matcher.group(2);
                // Every line-leading key in the block is reported, including keys nested below the
                // directive's own properties.
                Matcher keyMatcher = YAML_KEY_PATTERN.matcher(blockContent);
                while (keyMatcher.find()) {
                    names.add(keyMatcher.group(1));
                }
            }
        }

        return names;
    }

    private static List<String> extractSqlIncludeAttributeNames(String content, Pattern linePattern) {
        List<String> names = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findSqlComments(content);
        Matcher lineMatcher = linePattern.matcher(content);

        while (lineMatcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(lineMatcher.start(), commentRanges)) {
                // Keys come only from the rest of the directive line: "--include file:a.sql
                // context:dev" yields file and context.
                Matcher keyMatcher = SQL_KEY_NAME_PATTERN.matcher(lineMatcher.group(1));
                while (keyMatcher.find()) {
                    names.add(keyMatcher.group(1));
                }
            }
        }

        return names;
    }

    private static List<String> extractJsonObjectAttributeNames(String content, String directive) {
        List<String> names = new ArrayList<>();
        List<CommentRange> commentRanges = CommonExtractUtilities.findJsonComments(content);
        // The directive is inserted into the regex as written and compiled on each call. Group 1
        // is the object body up to the first closing brace.
        Pattern directivePattern = Pattern.compile(
                "\"" + directive + "\"\\s*:\\s*\\{([^}]*)\\}");
        Matcher matcher = directivePattern.matcher(content);

        while (matcher.find()) {
            if (!CommonExtractUtilities.isWithinComment(matcher.start(), commentRanges)) {
                // Example: "include": {"file":"a.json","relativeToChangelogFile":true} yields file
                // and relativeToChangelogFile. String values are not taken as keys because no
                // colon follows them.
                Matcher keyMatcher = JSON_OBJECT_ATTRS_PATTERN.matcher(matcher.group(1));
                while (keyMatcher.find()) {
                    names.add(keyMatcher.group(1));
                }
            }
        }

        return names;
    }

}
