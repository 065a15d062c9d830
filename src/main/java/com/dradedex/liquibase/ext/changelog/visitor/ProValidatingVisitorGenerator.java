/*
 * When a Pro license is valid, this generator reports priority 10 and builds a
 * ProValidatingVisitor that wraps the visitor of the next-best registered generator; otherwise it
 * reports -1. The delegate is found by scanning every ValidatingVisitorGenerator from the service
 * locator, skipping this class, and keeping the strictly highest priority.
 */
package com.dradedex.liquibase.ext.changelog.visitor;

import java.util.List;

import liquibase.Scope;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.ValidatingVisitor;
import liquibase.changelog.visitor.ValidatingVisitorGenerator;
import liquibase.license.LicenseServiceUtils;

public class ProValidatingVisitorGenerator implements ValidatingVisitorGenerator {
    @Override
    public int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 10;
        }
        return -1;
    }

    @Override
    public ValidatingVisitor generateValidatingVisitor(List<RanChangeSet> ranChangeSetList) {
        return new ProValidatingVisitor(ranChangeSetList, generateDelegate(ranChangeSetList));
    }

    // Builds the visitor of the highest-priority generator other than this one
    private ValidatingVisitor generateDelegate(List<RanChangeSet> ranChangeSetList) {
        ValidatingVisitorGenerator next = null;
        // Starting at -1 with a strict comparison means a generator reporting -1 or lower is never
        // chosen; if none beats it, the delegate is null and ProValidatingVisitor receives null.
        int nextPriority = -1;

        for (ValidatingVisitorGenerator generator : Scope.getCurrentScope().getServiceLocator().findInstances(ValidatingVisitorGenerator.class)) {
            // The instanceof test also skips subclasses, so generateDelegate can never pick a Pro
            // generator and recurse back into itself.
            if (generator instanceof ProValidatingVisitorGenerator) {
                continue;
            }

            int priority = generator.getPriority();
            // On a tie, the first generator in locator order is kept, since a later one with equal
            // priority fails the strict greater-than.
            if (priority > nextPriority) {
                next = generator;
                nextPriority = priority;
            }
        }
        return next == null ? null : next.generateValidatingVisitor(ranChangeSetList);
    }
}
