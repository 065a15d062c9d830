--liquibase formatted sql

--changeset alice:1
CREATE TABLE t_sql (id int);
