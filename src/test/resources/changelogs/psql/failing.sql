--liquibase formatted sql

--changeset example:missing-table runWith:psql
INSERT INTO no_such_table VALUES (1);
