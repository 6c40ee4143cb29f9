/*
 * Provides two security beans: a JDBC store for persistent remember-me tokens and the
 * application's AuthenticationManager.
 */
package be.tallenex.vaadincommon.core.security;

import be.tallenex.vaadincommon.core.CommonApplicationProperties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.web.authentication.rememberme.JdbcTokenRepositoryImpl;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

@Configuration
public class AuthConfiguration {

    @Autowired
    private CommonApplicationProperties applicationProperties;

    @Bean
    public PersistentTokenRepository persistentTokenRepository(DataSource dataSource) {
        JdbcTokenRepositoryImpl tokenRepository = new JdbcTokenRepositoryImpl();
        tokenRepository.setDataSource(dataSource);
        // When true, JdbcTokenRepositoryImpl runs its CREATE TABLE statement at startup, which
        // fails if the table already exists; the flag comes from CommonApplicationProperties.
        tokenRepository.setCreateTableOnStartup(applicationProperties.getCreateJdbcTokenRepositoryTableOnStartup());
        return tokenRepository;
    }

    @Bean
    public AuthenticationManager authenticationManager(
            AuthenticationConfiguration authenticationConfiguration) throws Exception {
        // Exposes the AuthenticationManager that Spring Security builds from its configuration, so
        // other beans can inject it and authenticate credentials directly.
        return authenticationConfiguration.getAuthenticationManager();
    }

}
