/*
 * Finds every CheckConstraintService once through the current Scope's service locator and caches
 * that list. For a database it returns the service reporting the highest priority above -1, or
 * null when none qualifies.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;
import liquibase.database.Database;

public class CheckConstraintServiceFactory implements SingletonObject {
    /**
     * Volatile so the double-checked lookup in getServices hands other threads the fully assigned
     * list.
     */
    private volatile List<CheckConstraintService> cachedServices;

    CheckConstraintServiceFactory() {
    }

    /**
     * Services scoring -1 or lower are dropped before max is taken, so an empty or all-unsupported
     * list yields null.
     */
    public CheckConstraintService getService(Database database) {
        return getServices().stream()
                .filter(svc -> svc.getPriority(database) > -1)
                .max(Comparator.comparingInt(svc -> svc.getPriority(database)))
                .orElse(null);
    }

    private List<CheckConstraintService> getServices() {
        if (cachedServices == null) {
            synchronized (this) {
                if (cachedServices == null) {
                    cachedServices = Scope.getCurrentScope().getServiceLocator().findInstances(CheckConstraintService.class);
                }
            }
        }
        return cachedServices;
    }

}
