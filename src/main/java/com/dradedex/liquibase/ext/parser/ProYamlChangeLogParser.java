package com.dradedex.liquibase.ext.parser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.yaml.YamlChangeLogParser;
import liquibase.resource.Resource;
import liquibase.servicelocator.PrioritizedService;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.composer.Composer;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.parser.Parser;
import org.yaml.snakeyaml.parser.ParserImpl;
import org.yaml.snakeyaml.reader.StreamReader;
import org.yaml.snakeyaml.resolver.Resolver;
import org.yaml.snakeyaml.scanner.Scanner;
import org.yaml.snakeyaml.scanner.ScannerImpl;

/**
 * Pro YAML changelog parser that records the line numbers of changes in YAML changelogs.
 * Uses the SnakeYAML Composer to read node positions.
 */
public class ProYamlChangeLogParser extends YamlChangeLogParser implements PrioritizedService {

    /**
     * Returns keys of the form author:id:index:lowercasedType mapped to 1-based line numbers;
     * applySqlLineNumbersToChanges reads the same format.
     */
    @Override
    protected Map<String, Integer> extractSqlContentLineNumbers(Resource changelog, String physicalChangeLogLocation) {
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return new HashMap<>();
        }
        // Any gate failing yields an empty map, and application is gated the same way.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return new HashMap<>();
        }
        Map<String, Integer> lineNumbers = new HashMap<>();

        try (InputStream stream = changelog.openInputStream()) {
            // Use SnakeYAML Composer directly to parse the document
            LoaderOptions loaderOptions = new LoaderOptions();
            // The stream is read with the platform default charset, so non-ASCII content depends
            // on the platform encoding.
            StreamReader streamReader = new StreamReader(
                new InputStreamReader(stream));

            Scanner scanner = new ScannerImpl(streamReader, loaderOptions);
            Parser parser = new ParserImpl(scanner);
            Composer composer = new Composer(parser, new Resolver(), loaderOptions);

            // getSingleNode fails when the stream holds more than one document; the catch below
            // then yields an empty map.
            Node documentNode = composer.getSingleNode();
            if (documentNode != null) {
                processYamlNode(documentNode, lineNumbers);
            }
        } catch (Exception e) {
            // If we can't extract line numbers, log and continue without them
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Could not extract SQL line numbers from " + physicalChangeLogLocation + ": " + e.getMessage()
            );
        }

        return lineNumbers;
    }

    /**
     * Recursively process YAML nodes to extract SQL line numbers.
     * Looks for changeset nodes and their nested change elements.
     */
    private void processYamlNode(Node node, Map<String, Integer> lineNumbers) {
        // Scalars are ignored; only mappings and sequences can contain changesets.
        if (node instanceof MappingNode mappingNode) {
            processMappingNode(mappingNode, lineNumbers);
        } else if (node instanceof SequenceNode sequenceNode) {
            for (Node childNode : sequenceNode.getValue()) {
                processYamlNode(childNode, lineNumbers);
            }
        }
    }

    /**
     * Process a mapping node to look for changeset structure
     */
    private void processMappingNode(MappingNode mappingNode, Map<String, Integer> lineNumbers) {
        String changeSetId = null;
        String changeSetAuthor = null;
        Node changesNode = null;

        // First pass: collect changeset metadata
        for (NodeTuple tuple : mappingNode.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();

            if (keyNode instanceof ScalarNode) {
                String key = ((ScalarNode) keyNode).getValue();

                switch (key) {
                    case "id":
                        if (valueNode instanceof ScalarNode) {
                            changeSetId = ((ScalarNode) valueNode).getValue();
                        }
                        break;
                    case "author":
                        if (valueNode instanceof ScalarNode) {
                            changeSetAuthor = ((ScalarNode) valueNode).getValue();
                        }
                        break;
                    case "changes":
                        changesNode = valueNode;
                        break;
                }
            }
        }

        // If this is a changeset, extract SQL line numbers from changes
        if (changeSetId != null && changeSetAuthor != null && changesNode != null) {
            // The second pass below still descends into this mapping's values, but the change
            // mappings lack id and author so they are not processed again.
            extractSqlFromChangesArray(changesNode, changeSetAuthor, changeSetId, lineNumbers);
        }

        // Continue processing children for nested structures
        for (NodeTuple tuple : mappingNode.getValue()) {
            processYamlNode(tuple.getValueNode(), lineNumbers);
        }
    }

    /**
     * Extract SQL line numbers from the changes array
     */
    private void extractSqlFromChangesArray(Node changesNode, String author, String id, Map<String, Integer> lineNumbers) {
        // A non-sequence changes value records nothing.
        if (!(changesNode instanceof SequenceNode changesSequence)) {
            return;
        }

        int changeIndex = 0;
        for (Node changeNode : changesSequence.getValue()) {
            if (!(changeNode instanceof MappingNode changeMapping)) {
                // Non-mapping entries are skipped without consuming an index, whereas ParsedNode
                // application counts every child; mixed content can shift later keys.
                continue;
            }

            // Find the change type (first key in the mapping)
            for (NodeTuple tuple : changeMapping.getValue()) {
                Node keyNode = tuple.getKeyNode();
                Node valueNode = tuple.getValueNode();

                if (keyNode instanceof ScalarNode keyScalarNode) {
                    String changeType = keyScalarNode.getValue().toLowerCase();

                    // Use the key (change type declaration) line number, not where the value starts
                    int changeLineNumber = keyNode.getStartMark().getLine() + 1;

                    // For SQL changes with inline content, try to extract the actual SQL value line number
                    if ("sql".equals(changeType)) {
                        int sqlLineNumber = extractSqlLineNumber(valueNode);
                        if (sqlLineNumber > 0) {
                            // A sql value's own line replaces the key line only when one could be
                            // found.
                            changeLineNumber = sqlLineNumber;
                        }
                    }

                    // For Pro executable changes with inline body (procedures, functions, triggers, packages)
                    // that use a direct YAML string body (not path:), point at the body declaration line.
                    if (isInlineBodyChangeType(changeType)) {
                        int bodyLineNumber = extractInlineBodyLineNumber(valueNode, changeType);
                        if (bodyLineNumber > 0) {
                            changeLineNumber = bodyLineNumber;
                        }
                    }

                    // Store the line number for this change
                    String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                    lineNumbers.put(changeKey, changeLineNumber);
                    // Incremented only for entries that have a scalar first key.
                    changeIndex++;
                    // Only the first scalar key names the change; later keys are never treated as
                    // types.
                    break; // Only process the first key as the change type
                }
            }
        }
    }

    /**
     * Extract line number for SQL content from the SQL change value node.
     * Returns the line after the declaration for values spanning several lines, or the
     * declaration line for single-line values.
     */
    private int extractSqlLineNumber(Node sqlValueNode) {
        if (sqlValueNode instanceof ScalarNode scalarNode) {
            // For a block scalar ("sql: |") the start mark is on the key's line, hence the +1 when
            // the text spans lines.
            int declarationLine = scalarNode.getStartMark().getLine() + 1;
            // Multiline values are taken to start on the next line
            if (isMultilineBlock(scalarNode)) {
                return declarationLine + 1;
            }
            // Single-line values start on the same line as the key
            return declarationLine;
        } else if (sqlValueNode instanceof MappingNode sqlMapping) {
            // Handle nested SQL format like: { sql: "..." }
            for (NodeTuple tuple : sqlMapping.getValue()) {
                Node keyNode = tuple.getKeyNode();
                Node valueNode = tuple.getValueNode();

                if (keyNode instanceof ScalarNode scalarNode && 
                    "sql".equals(scalarNode.getValue()) && 
                    valueNode instanceof ScalarNode valScalarNode) {
                    int declarationLine = valScalarNode.getStartMark().getLine() + 1;
                    if (isMultilineBlock(valScalarNode)) {
                        return declarationLine + 1;
                    }
                    return declarationLine;
                }
            }
        }
        return -1; // Could not determine line number
    }

    /**
     * Returns true if the scalar node's value contains a line break.
     */
    private boolean isMultilineBlock(ScalarNode scalarNode) {
        String value = scalarNode.getValue();
        // A quoted scalar with an escaped newline also counts as multiline, even if written on one
        // line.
        return value != null && value.contains("\n");
    }

    /**
     * Returns true if this change type may carry an inline body attribute. For these types the line number
     * should point to the body value line rather than the declaration key line.
     */
    private boolean isInlineBodyChangeType(String changeType) {
        switch (changeType) {
            case "createprocedure":
            case "createfunction":
            case "createtrigger":
            case "createpackage":
            case "createpackagebody":
                return true;
            default:
                return false;
        }
    }


    /**
     * For change types with inline bodies (procedures, functions, triggers, packages), finds the line
     * number of the body attribute's value. When the change has a path: key, no line number is
     * returned so that external file references are not reported.
     *
     * For multiline values, the content is taken to be on the NEXT line; we return declarationLine + 1.
     * For single-line values (body: "CREATE..."), the content is on the SAME line as the key; return declarationLine.
     *
     * Returns -1 if the change has a path or the line cannot be determined.
     */
    private int extractInlineBodyLineNumber(Node changeValueNode, String changeType) {
        // A scalar or sequence change value carries no attributes, so there is no body to locate.
        if (!(changeValueNode instanceof MappingNode mappingNode)) {
            return -1;
        }

        // Check for a path key and find the body attribute
        boolean hasPath = false;
        Node bodyNode = null;

        for (NodeTuple tuple : mappingNode.getValue()) {
            Node keyNode = tuple.getKeyNode();
            if (!(keyNode instanceof ScalarNode keyScalar)) {
                continue;
            }
            // Attribute names are compared lower-cased, so "procedureBody" and "procedurebody"
            // both match.
            String attrName = keyScalar.getValue().toLowerCase();
            // File path keys - if present, skip (user references external file)
            if ("path".equals(attrName)) {
                hasPath = true;
                // Stops at the first path key; a body found earlier is discarded because hasPath
                // wins.
                break;
            }
            if (isBodyAttribute(changeType, attrName)) {
                bodyNode = tuple.getValueNode();
            }
        }

        // If a path: key exists we know the user is referencing an external file,
        // so we should not record a line number.
        if (hasPath) {
            return -1;
        }

        // A missing body or a non-scalar body gives -1, and the caller keeps the key line.
        if (bodyNode instanceof ScalarNode bodyScalar) {
            int declarationLine = bodyScalar.getStartMark().getLine() + 1;
            if (isMultilineBlock(bodyScalar)) {
                // Multiline value: content is taken to start on the next line
                return declarationLine + 1;
            }
            // Single-line value: body starts on the same line as the key
            return declarationLine;
        }
        return -1;
    }

    /**
     * Returns true if the given attribute name is the inline body attribute for the specified change type.
     */
    private boolean isBodyAttribute(String changeType, String attrName) {
        // The change type arrives lower-cased from the caller, so only lower-case names appear
        // here.
        switch (changeType) {
            case "createprocedure":
                return "procedurebody".equals(attrName) || "proceduretext".equals(attrName);
            case "createfunction":
                return "functionbody".equals(attrName);
            case "createtrigger":
                return "triggerbody".equals(attrName);
            case "createpackage":
                return "packagetext".equals(attrName);
            case "createpackagebody":
                return "packagebodytext".equals(attrName);
            default:
                return false;
        }
    }

    @Override
    protected void applySqlLineNumbersToNodes(ParsedNode rootNode, Map<String, Integer> sqlLineNumbers) {
        // Same gates as extraction, so line numbers are never applied when they were never
        // gathered.
        Boolean lineNumbersEnabled = Scope.getCurrentScope().get("liquibase.checks.lineNumbers.enabled", Boolean.class);
        if (!Boolean.TRUE.equals(lineNumbersEnabled)) {
            return;
        }
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return;
        }

        try {
            applySqlLineNumbersRecursive(rootNode, sqlLineNumbers);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Could not apply SQL line numbers to parsed nodes: " + e.getMessage()
            );
        }
    }


    /**
     * Recurses into every child, including changeSet children, so nested changeSet nodes are also
     * handled.
     */
    private void applySqlLineNumbersRecursive(ParsedNode node, Map<String, Integer> sqlLineNumbers) {
        // Apply to changeSet nodes
        if ("changeSet".equalsIgnoreCase(node.getName())) {
            try {
                String id = null;
                String author = null;

                // Extract ID and author from changeSet
                for (ParsedNode child : node.getChildren()) {
                    if ("id".equalsIgnoreCase(child.getName())) {
                        // String.valueOf turns a null value into "null", so the null check below
                        // only catches missing children, not empty ones.
                        id = String.valueOf(child.getValue());
                    } else if ("author".equalsIgnoreCase(child.getName())) {
                        author = String.valueOf(child.getValue());
                    }
                }

                if (id != null && author != null) {
                    // Apply line numbers to individual change nodes within this changeSet
                    applySqlLineNumbersToChanges(node, author, id, sqlLineNumbers);
                }
            } catch (Exception e) {
                // Ignore any errors in line number application
                Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not apply line number to changeSet node: " + e.getMessage()
                );
            }
        }

        // Recursively process children
        for (ParsedNode child : node.getChildren()) {
            applySqlLineNumbersRecursive(child, sqlLineNumbers);
        }
    }

    private void applySqlLineNumbersToChanges(ParsedNode changeSetNode, String author, String id, Map<String, Integer> sqlLineNumbers) {
        for (ParsedNode child : changeSetNode.getChildren()) {
            if ("changes".equalsIgnoreCase(child.getName())) {
                int changeIndex = 0;
                for (ParsedNode changeNode : child.getChildren()) {
                    // Every child consumes an index here, matching the JSON counting but not the
                    // YAML skip of non-mapping entries.
                    String changeType = changeNode.getName().toLowerCase();
                    String changeKey = author + ":" + id + ":" + changeIndex + ":" + changeType;
                    Integer lineNumber = sqlLineNumbers.get(changeKey);
                    if (lineNumber != null) {
                        // Nodes without a matching key keep their existing line number.
                        changeNode.setLineNumber(lineNumber);
                    }
                    changeIndex++;
                }
            }
        }
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
