-- Users of the authorization mode (UserRepository, WebSecurityConfig); enabled holds 1 or 0.
CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(32) NOT NULL PRIMARY KEY,
    password VARCHAR(100) NOT NULL,
    enabled INT NOT NULL
);
-- Roles are stored with the ROLE_ prefix: ROLE_USER, ROLE_ADMIN.
CREATE TABLE IF NOT EXISTS user_roles (
    username VARCHAR(32) NOT NULL,
    role VARCHAR(20) NOT NULL,
    PRIMARY KEY (username, role)
);
