package com.dradedex.liquibase.ext.storedlogic.trigger;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A trigger held as stored logic: name, schema and body.
 */
public class Trigger extends StoredDatabaseLogic<Trigger> {
}
