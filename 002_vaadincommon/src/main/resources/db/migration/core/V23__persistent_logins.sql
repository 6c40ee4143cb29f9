-- The remember-me token table of Spring Security's JdbcTokenRepositoryImpl (no entity, so Hibernate
-- does not build it): remember-me logins, their revocation on a password change, and the sanitizer use it.
CREATE TABLE IF NOT EXISTS persistent_logins (
    username  VARCHAR(64) NOT NULL,
    series    VARCHAR(64) PRIMARY KEY,
    token     VARCHAR(64) NOT NULL,
    last_used TIMESTAMP   NOT NULL
);
