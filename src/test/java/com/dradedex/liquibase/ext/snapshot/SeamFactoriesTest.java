package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.snapshot.IndexExpressionServiceFactory;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.snapshot.jvm.StandardColumnMetadataService;
import org.junit.jupiter.api.Test;

class SeamFactoriesTest {

    /**
     * The registered Pro services refuse without a licence (ProMySQLColumnMetadataService) or for another
     * database (ProIndexExpressionService is Oracle's): the factories hand out the standard services.
     */
    @Test
    void factoriesFallBackToStandardServices() {
        PostgresDatabase postgres = new PostgresDatabase();
        assertInstanceOf(StandardColumnMetadataService.class, ColumnMetadataServiceFactory.getInstance().getService(new MariaDBDatabase()));
        String expression = "\"PUBLIC\".\"LOWER\"(\"NAME\")";
        assertEquals(expression, IndexExpressionServiceFactory.getInstance().getService(postgres).processExpression(expression, postgres));
    }
}
