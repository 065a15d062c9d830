/*
 * Immutable holder of what is needed to record a changeset in the changelog history table.
 * Lombok's @Value gives private final fields, getters and an all-arguments constructor. @NonFinal
 * leaves the class open to subclassing.
 */
package com.dradedex.liquibase.ext.statement;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.statement.AbstractSqlStatement;

import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * This Statement adds changeset objects to the database changelog history
 * table.
 */
@Value
@NonFinal
public class InsertDatabaseChangeLogHistoryStatement extends AbstractSqlStatement {

    @Nullable
    ChangeSet changeSet;
    String outcome;
    CommandScope commandScope;
    /**
     * The reference is final, but the AtomicBoolean it points to can still be changed by anyone
     * sharing it.
     */
    AtomicBoolean didCreateTable;
    boolean loggingExecutor;

}
