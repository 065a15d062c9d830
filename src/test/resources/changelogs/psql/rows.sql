--liquibase formatted sql

--changeset example:table
CREATE TABLE psql_item (id int, label varchar(20));

--changeset example:rows runWith:psql
\set n 7
INSERT INTO psql_item VALUES (:n, 'seven');
INSERT INTO psql_item VALUES (:n + 1, 'eight');
