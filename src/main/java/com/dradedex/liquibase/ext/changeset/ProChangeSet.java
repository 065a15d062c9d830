package com.dradedex.liquibase.ext.changeset;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;

import lombok.Getter;
import lombok.Setter;

/**
 * A changeset with the extension's attributes: teams, releases, keywords and conditions (read by the attribute
 * filters and verbose status), and its own end delimiter and strip-comments values for its SQL changes.
 */
@Getter
@Setter
public class ProChangeSet extends ChangeSet {

    /**
     * The child names handleChildNode skips because load reads them; a new attribute needs an
     * entry here and a read in load.
     */
    private static final Set<String> PRO_ATTRIBUTES = new HashSet<>(Arrays.asList(
            "teams", "releases", "keywords", "conditions", "endDelimiter", "stripComments"));

    private String teams;
    private String releases;
    private String keywords;
    private String conditions;
    private String endDelimiter;
    private Boolean stripComments;

    public ProChangeSet(DatabaseChangeLog databaseChangeLog) {
        super(databaseChangeLog);
    }

    public ProChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                        String contextFilter, String dbmsList, String runWith, String runWithSpoolFile,
                        boolean runInTransaction, ObjectQuotingStrategy quotingStrategy,
                        DatabaseChangeLog databaseChangeLog) {
        super(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList, runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog);
    }

    /**
     * Reads the extension's attributes before the changes, so the changes see the changeset's end delimiter and
     * strip-comments values while they load.
     */
    @Override
    public void load(ParsedNode node, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        this.teams = node.getChildValue(null, "teams", String.class);
        this.releases = node.getChildValue(null, "releases", String.class);
        this.keywords = node.getChildValue(null, "keywords", String.class);
        this.conditions = node.getChildValue(null, "conditions", String.class);
        this.endDelimiter = node.getChildValue(null, "endDelimiter", String.class);
        // A Boolean, not a boolean: null means unset, so isStripComments falls back to the global
        // value.
        this.stripComments = node.getChildValue(null, "stripComments", Boolean.class);
        // Moving this above the reads would let the changes load with the global end delimiter and
        // strip-comments values.
        super.load(node, resourceAccessor);
    }

    @Override
    protected void handleChildNode(ParsedNode child, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        // Already read in load: not changes.
        if (PRO_ATTRIBUTES.contains(child.getName())) {
            return;
        }
        super.handleChildNode(child, resourceAccessor);
    }

    /**
     * The changeset's own end delimiter, else the global one.
     */
    public String getEndDelimiter() {
        // Declaring this getter stops Lombok from generating one, so callers get the fallback
        // instead of a possibly null field.
        return endDelimiter != null ? endDelimiter : LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
    }

    /**
     * The changeset's own strip-comments value, else the global one.
     */
    public Boolean isStripComments() {
        // Lombok still generates getStripComments for the raw field, since the field is a Boolean;
        // only this method applies the fallback.
        return stripComments != null ? stripComments : resolveStripComments();
    }

    /**
     * The global strip-comments value for changesets that set none.
     */
    public static Boolean resolveStripComments() {
        return LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
    }
}
