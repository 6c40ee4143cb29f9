-- The remember-me token table of Spring Security's JdbcTokenRepositoryImpl (AuthConfiguration); Hibernate
-- doesn't build it, as no entity maps it. The username is as long as users.username.
CREATE TABLE IF NOT EXISTS persistent_logins (
    username  VARCHAR(255) NOT NULL,
    series    VARCHAR(64) PRIMARY KEY,
    token     VARCHAR(64) NOT NULL,
    last_used TIMESTAMP NOT NULL
);
