/*
 * Starts the application with Spring Boot and acts as the Vaadin app shell, whose class-level
 * annotations apply to the whole app. Component, entity, repository and Vaadin scanning each cover
 * both the core and the app packages, so beans, JPA entities and views from the shared core module
 * are wired in next to this app's own. It also names the PWA manifest from ApplicationConstants,
 * enables server push over WebSocket with XHR for client requests, and selects the app theme.
 */
package be.tallenex.vaadincommon.app;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.shared.ui.Transport;
import com.vaadin.flow.spring.annotation.EnableVaadin;
import com.vaadin.flow.theme.Theme;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The entry point of the Spring Boot application.
 *
 * Use the @PWA annotation make the application installable on phones, tablets
 * and some desktop browsers.
 *
 */
@SpringBootApplication(scanBasePackages = { "be.tallenex.vaadincommon.core", "be.tallenex.vaadincommon.app" })
@EntityScan(basePackages = { "be.tallenex.vaadincommon.core.data", "be.tallenex.vaadincommon.app.data" })
@EnableJpaRepositories(basePackages = { "be.tallenex.vaadincommon.core.data", "be.tallenex.vaadincommon.app.data" })
@EnableVaadin({ "be.tallenex.vaadincommon.core", "be.tallenex.vaadincommon.app" })
@PWA(name = ApplicationConstants.TITLE, shortName = ApplicationConstants.TITLE_SHORT)
@Push(transport = Transport.WEBSOCKET_XHR)
@Theme("vaadin-common-app")
public class Application implements AppShellConfigurator {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
