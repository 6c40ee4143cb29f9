-- The remember-me token table of Spring Security's JdbcTokenRepositoryImpl (AuthConfiguration). Setting a
-- password, resetting a second factor and logging out remove a user's tokens from it.
CREATE TABLE IF NOT EXISTS persistent_logins (
    username VARCHAR(64) NOT NULL,
    series VARCHAR(64) PRIMARY KEY,
    token VARCHAR(64) NOT NULL,
    last_used TIMESTAMP NOT NULL
);
