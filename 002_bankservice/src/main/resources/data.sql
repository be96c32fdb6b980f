-- The first administrator, added only to empty tables: login "admin", password "admin123" (BCrypt hash).
INSERT INTO users (username, password, enabled)
    SELECT * FROM (VALUES ('admin', '$2a$10$t9r4l0nyGmdtrCjHqTB4uuoAp/esBy2Lp3Dk0Y0j3Wju.sjqQW.Ay', 1))
    WHERE NOT EXISTS (SELECT * FROM users);
INSERT INTO user_roles (username, role)
    SELECT * FROM (VALUES ('admin', 'ROLE_USER'), ('admin', 'ROLE_ADMIN'))
    WHERE NOT EXISTS (SELECT * FROM user_roles);
