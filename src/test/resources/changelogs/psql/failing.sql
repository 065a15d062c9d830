--liquibase formatted sql

--changeset step12:missing-table runWith:psql
INSERT INTO no_such_table VALUES (1);
