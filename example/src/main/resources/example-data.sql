-- Rows of the hag example: apps crm (the example's own) and erp (included), one app that the
-- example does not load, and the token of the admin calls.
-- Loaded with: mariadb < example/src/main/resources/example-data.sql
USE yunying;
DELETE FROM hag_entity_resource_mapping;
DELETE FROM hag_entity;
DELETE FROM hag_resource;
DELETE FROM hag_role;
DELETE FROM hag_token;

INSERT INTO hag_resource (id, name, app, description) VALUES
    (1, 'report', 'crm', 'read reports'),
    (2, 'export', 'crm', 'export data'),
    (3, 'audit', 'erp', 'audit logs'),
    (4, 'billing', 'other', 'billing, not loaded by the example');

INSERT INTO hag_role (name, app, description, resexp) VALUES
    ('reader', 'crm', 'reads reports', 'report'),
    ('exporter', 'crm', 'reads and exports', 'report&export'),
    ('auditor', 'erp', 'audits or exports', 'audit|export'),
    ('outsider', 'crm', 'no reports', '!report'),
    ('guest', 'crm', 'anyone', 'billing'),
    ('vip_reader', 'crm', 'VIPs who read reports', 'report&external_vip');

INSERT INTO hag_entity (id, name, type, app, description) VALUES
    (1, 'alice', 0, 'crm', 'Alice'),
    (2, 'bob', 0, 'crm', 'Bob'),
    (3, 'alice', 1, 'crm', 'Alice as type 1'),
    (4, 'carol', 0, 'erp', 'Carol');

INSERT INTO hag_entity_resource_mapping (entity_id, resource_id) VALUES
    (1, 1), (1, 2), (2, 1), (3, 1), (4, 3);

INSERT INTO hag_token (id, name, app) VALUES
    (1, 'example-secret', 'crm');
