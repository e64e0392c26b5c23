-- Sample data: a trust center with its CA and RA roles, persons named by their client
-- certificate subject DN, role assignments and token ownership by path. The trust center holds
-- its own roles, so that its tokens may act on its requests in card sessions.
INSERT INTO role (id, name) VALUES (1, 'UTTC CA Officer');
INSERT INTO role (id, name) VALUES (2, 'UTTC RA Officer');
INSERT INTO subject (id, type, name, ca_role_id, ra_role_id) VALUES (1, 'TrustCenter', 'UTTC', 1, 2);
INSERT INTO subject (id, type, name) VALUES (2, 'Person', 'CN=Alice,O=UT');
INSERT INTO subject (id, type, name) VALUES (3, 'Person', 'CN=Bob,O=UT');
INSERT INTO assigned_role (subject_id, role_id) VALUES (1, 1);
INSERT INTO assigned_role (subject_id, role_id) VALUES (1, 2);
INSERT INTO assigned_role (subject_id, role_id) VALUES (2, 1);
INSERT INTO assigned_role (subject_id, role_id) VALUES (2, 2);
INSERT INTO token (id, path, subject_id) VALUES (1, '/UTSRCA00001/UTDICA00001/UTTC00001', 1);
INSERT INTO token (id, path, subject_id) VALUES (2, '/UTSRCA00001/UTDICA00001/UTTC00002', 1);
INSERT INTO token (id, path, subject_id) VALUES (3, '/UTSRCA00001/UTDICA00001/UTCC00001', 3);
INSERT INTO token (id, path, subject_id) VALUES (4, '/UTSRCA00001/UTDICA00001/UTCC00002', 3);
ALTER TABLE role ALTER COLUMN id RESTART WITH 100;
ALTER TABLE subject ALTER COLUMN id RESTART WITH 100;
ALTER TABLE token ALTER COLUMN id RESTART WITH 100;
