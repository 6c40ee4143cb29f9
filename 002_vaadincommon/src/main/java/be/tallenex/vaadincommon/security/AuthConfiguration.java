/*
 * Declares two Spring Security beans. One is a JDBC-backed store for persistent remember-me tokens
 * on the application's DataSource. The other is the AuthenticationManager that
 * AuthenticationConfiguration builds, exposed so other beans can inject it.
 */
package be.tallenex.vaadincommon.security;

import be.tallenex.vaadincommon.CommonApplicationProperties;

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
    /**
     * This field is injected before Spring invokes the bean methods, so persistentTokenRepository
     * can read it.
     */
    @Autowired
    private CommonApplicationProperties applicationProperties;

    @Bean
    public PersistentTokenRepository persistentTokenRepository(DataSource dataSource) {
        var tokenRepository = new JdbcTokenRepositoryImpl();
        tokenRepository.setDataSource(dataSource);
        // The application property decides whether the repository runs its table-creation
        // statement at startup.
        tokenRepository.setCreateTableOnStartup(applicationProperties.getCreateJdbcTokenRepositoryTableOnStartup());
        return tokenRepository;
    }

    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration) throws Exception {
        return authenticationConfiguration.getAuthenticationManager();
    }
}
