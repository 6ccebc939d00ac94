-- Schema of the yunying database that the DAOs of 006_dao read and write (MariaDB).
CREATE DATABASE IF NOT EXISTS yunying DEFAULT CHARACTER SET utf8mb4;
USE yunying;

CREATE TABLE IF NOT EXISTS hag_entity (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(128) NOT NULL,
    type        INT          NOT NULL DEFAULT 0,
    app         VARCHAR(64)  NOT NULL DEFAULT '',
    description VARCHAR(255),
    isdel       TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_entity (name, type, app)
);

CREATE TABLE IF NOT EXISTS hag_resource (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(128) NOT NULL,
    app         VARCHAR(64),
    description VARCHAR(255),
    isdel       TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_resource (name)
);

CREATE TABLE IF NOT EXISTS hag_role (
    id          BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(128)  NOT NULL,
    app         VARCHAR(64),
    description VARCHAR(255),
    resexp      VARCHAR(1024),
    isdel       TINYINT       NOT NULL DEFAULT 0,
    UNIQUE KEY uk_role (name)
);

CREATE TABLE IF NOT EXISTS hag_entity_resource_mapping (
    id          BIGINT    NOT NULL AUTO_INCREMENT PRIMARY KEY,
    entity_id   BIGINT    NOT NULL,
    resource_id BIGINT    NOT NULL,
    isdel       TINYINT   NOT NULL DEFAULT 0,
    updated_at  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_entity_resource (entity_id, resource_id)
);

CREATE TABLE IF NOT EXISTS hag_token (
    id          BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name        VARCHAR(128)  NOT NULL,
    app         VARCHAR(64),
    roles       VARCHAR(1024),
    resources   VARCHAR(1024),
    description VARCHAR(255),
    isdel       TINYINT       NOT NULL DEFAULT 0,
    UNIQUE KEY uk_token (name)
);

CREATE TABLE IF NOT EXISTS hag_user_favorite (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(128) NOT NULL,
    ftype     INT          NOT NULL,
    fkey      VARCHAR(128) NOT NULL,
    isdel     TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_user_favorite (user_name, ftype, fkey)
);
