/*
 * Holds the attributes of a modifyChangeSets node beyond the base class: end delimiter,
 * failOnError, preconditions, teams, releases, keywords, conditions, labels and context. Lombok
 * generates getters for them, and ProChangeSetService.modifyChangeSets reads those getters to fill
 * unset changeset values. The node constructor reads each attribute from the parsed node. The
 * programmatic constructors set only failOnError and leave the other added fields null.
 */
package com.dradedex.liquibase.ext.changeset;

import liquibase.Scope;
import liquibase.changelog.ModifyChangeSets;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.precondition.core.PreconditionContainer;
import liquibase.util.BooleanUtil;

import lombok.Getter;

@Getter
public class ProModifyChangeSets extends ModifyChangeSets {
	private String endDelimiter;
    private final Boolean failOnError;

    private PreconditionContainer preconditions;

    private String teams;
    private String releases;
    private String keywords;
    private String conditions;
    private String labels;
    private String context;

    public ProModifyChangeSets(ParsedNode node) throws ParsedNodeException {
    	super(node);

        // This cast and the similar ones below expect each of these attributes to be a string or
        // absent.
        this.endDelimiter = (String) node.getChildValue(null, "endDelimiter");

        // failOnError accepts a Boolean or a String parsed with BooleanUtil. Any other type, or an
        // absent attribute, leaves it null, so changesets keep their own failOnError.
        Object failOnErrorObj = node.getChildValue(null, "failOnError");
        if (failOnErrorObj instanceof Boolean) {
            this.failOnError = (Boolean)failOnErrorObj;
        } else if (failOnErrorObj instanceof String) {
            this.failOnError = BooleanUtil.parseBoolean((String)failOnErrorObj);
        } else {
            this.failOnError = null;
        }

        loadPreconditions(node);

        this.teams = (String) node.getChildValue(null, "teams");
        this.releases = (String) node.getChildValue(null, "releases");
        this.keywords = (String) node.getChildValue(null, "keywords");
        this.conditions = (String) node.getChildValue(null, "conditions");

        // A non-empty contextFilter takes precedence over context; an empty contextFilter falls
        // back to context.
        String contextFilter = (String) node.getChildValue(null, "contextFilter");
        this.context = (contextFilter != null && !contextFilter.isEmpty())
                ? contextFilter : (String) node.getChildValue(null, "context");

        this.labels = (String) node.getChildValue(null, "labels");
    }

    public ProModifyChangeSets(String runWith, String runWithSpool, boolean stripComments) {
        // Here failOnError defaults to false rather than null, so ProChangeSetService sets false
        // on every changeset whose failOnError is null.
        this(runWith, runWithSpool, stripComments, false);
    }

    public ProModifyChangeSets(String runWith, String runWithSpool, boolean stripComments, boolean failOnError) {
    	super(runWith, runWithSpool, stripComments);

        this.failOnError = failOnError;
    }

    // 4.33's ModifyChangeSets has no such hook; loadPreconditions below is its caller.
    public boolean isHandledChild(String childNodeName) {
        // Both spellings of the preconditions child are accepted.
        return "preConditions".equals(childNodeName) || "preconditions".equals(childNodeName);
    }

    private void loadPreconditions(ParsedNode node) throws ParsedNodeException {
        for (ParsedNode child : node.getChildren()) {
            if (isHandledChild(child.getName())) {
                // Only the first matching child is loaded; the return skips any later
                // preconditions children.
                preconditions = new PreconditionContainer();
                preconditions.load(child, Scope.getCurrentScope().getResourceAccessor());
                return;
            }
        }
    }

}
