/*
 * Declares five constants naming kinds of fact, from changesets to rollback checks.
 */
package com.dradedex.liquibase.ext.rules.api;

public enum FactEnum {
	CHANGESETS, DATABASE, INSTANCE_SETTINGS, DATABASE_SNAPSHOT, CHECK_ROLLBACKS

}
