package com.dradedex.liquibase.ext.changeset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.ModifyChangeSets;
import liquibase.parser.core.ParsedNode;
import org.junit.jupiter.api.Test;

/**
 * Behind the service's licence priority: it builds ProChangeSets, and a modifyChangeSets node's releases reach the
 * changesets that set none of their own.
 */
class ProChangeSetServiceTest {

    @Test
    void createsProChangeSetsAndAppliesModifyChangeSetsAttributes() throws Exception {
        ProChangeSetService service = new ProChangeSetService();
        DatabaseChangeLog changeLog = new DatabaseChangeLog("changelog.xml");
        ProChangeSet plain = assertInstanceOf(ProChangeSet.class, service.createChangeSet(changeLog));
        ProChangeSet own = assertInstanceOf(ProChangeSet.class,
                service.createChangeSet("2", "example", false, false, "changelog.xml", null, null, changeLog));
        own.setReleases("r9");

        ParsedNode node = new ParsedNode(null, "modifyChangeSets");
        node.addChild(null, "releases", "r1").addChild(null, "labels", "l1");
        ModifyChangeSets modify = service.createModifyChangeSets(node);
        service.modifyChangeSets(plain, modify);
        service.modifyChangeSets(own, modify);

        assertEquals("r1", plain.getReleases());
        assertEquals("l1", plain.getLabels().toString());
        assertEquals("r9", own.getReleases());
    }
}
