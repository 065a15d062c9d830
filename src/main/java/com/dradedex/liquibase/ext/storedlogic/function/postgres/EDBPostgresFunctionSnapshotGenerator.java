package com.dradedex.liquibase.ext.storedlogic.function.postgres;

/**
 * The EnterpriseDB delegate: EnterpriseDB keeps its functions in the same pg_proc catalog, so the PostgreSQL
 * queries serve it; it stands apart so that EnterpriseDB is chosen before plain PostgreSQL.
 */
public class EDBPostgresFunctionSnapshotGenerator extends PostgresFunctionSnapshotGenerator {
}
