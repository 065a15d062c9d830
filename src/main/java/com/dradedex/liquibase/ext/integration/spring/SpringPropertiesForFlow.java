package com.dradedex.liquibase.ext.integration.spring;

import liquibase.database.Database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The Spring integration's changelog and database, put in scope under {@link #SCOPE_KEY} while
 * the flow runs.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class SpringPropertiesForFlow {

    /**
     * The fully qualified class name, so the key doesn't collide with short, plain scope keys.
     */
    public static final String SCOPE_KEY = SpringPropertiesForFlow.class.getName();

    private final String changeLog;

    private final Database database;
}
