package com.dradedex.liquibase.ext.changelog.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.parser.core.ParsedNode;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.junit.jupiter.api.Test;

/**
 * The attribute filters read the changeset's own attributes: a changeset loaded from the changelog as a ProChangeSet
 * carries releases, keywords and conditions; contexts are matched word by word.
 */
class AttributeChangeSetFiltersTest {

    @Test
    void proChangeSetLoadsItsAttributesAndTheFiltersMatchThem() throws Exception {
        ParsedNode node = new ParsedNode(null, "changeSet");
        node.addChild(null, "id", "1").addChild(null, "author", "example")
                .addChild(null, "releases", "R1, r2").addChild(null, "keywords", "hotfix")
                .addChild(null, "conditions", "c1").addChild(null, "teams", "core").addChild(null, "endDelimiter", "GO");
        node.addChild(null, "sql", "select 1");
        ProChangeSet changeSet = new ProChangeSet(new DatabaseChangeLog("changelog.xml"));
        changeSet.load(node, new ClassLoaderResourceAccessor());

        assertEquals("core", changeSet.getTeams());
        assertEquals("GO", changeSet.getEndDelimiter());
        assertEquals(1, changeSet.getChanges().size());
        assertTrue(new ReleasesChangeSetFilter("r1").accepts(changeSet).isAccepted());
        assertFalse(new ReleasesChangeSetFilter("r3").accepts(changeSet).isAccepted());
        assertTrue(new KeywordsChangeSetFilter("@HOTFIX").accepts(changeSet).isAccepted());
        assertFalse(new ConditionsChangeSetFilter("c2").accepts(changeSet).isAccepted());

        // A changeset without the attribute passes, unless every filter value asks for an explicit match with '@'.
        ChangeSet plain = new ChangeSet("2", "example", false, false, "changelog.xml", null, null, null);
        assertTrue(new ReleasesChangeSetFilter("r1").accepts(plain).isAccepted());
        assertFalse(new ReleasesChangeSetFilter("@r1").accepts(plain).isAccepted());
    }

    @Test
    void contextsFilterMatchesTheWordsOfTheContextExpression() {
        ChangeSet changeSet = new ChangeSet("1", "example", false, false, "changelog.xml", "(dev or test) and !prod", null, null);

        assertTrue(new ContextsChangeSetFilter("test").accepts(changeSet).isAccepted());
        assertTrue(new ContextsChangeSetFilter("qa, prod").accepts(changeSet).isAccepted());
        assertFalse(new ContextsChangeSetFilter("qa").accepts(changeSet).isAccepted());
        assertFalse(new ContextsChangeSetFilter("and").accepts(changeSet).isAccepted());
    }
}
