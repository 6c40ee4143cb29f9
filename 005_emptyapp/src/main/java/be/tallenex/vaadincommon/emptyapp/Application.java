/*
 * Boots the Spring Boot application that serves a Vaadin Flow UI built from a shared core package
 * tree and this app's own tree. The annotations limit component scanning, Vaadin route discovery,
 * and JPA entity and repository scanning to those two trees. As the app shell, the class also sets
 * the PWA name and short name and the theme for the UI.
 */
package be.tallenex.vaadincommon.emptyapp;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.spring.annotation.EnableVaadin;
import com.vaadin.flow.theme.Theme;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The main spring boot application class, anchor point of your application.
 */
@EntityScan(basePackages = {
        "be.tallenex.vaadincommon.core.data", "be.tallenex.vaadincommon.emptyapp.data"})
@EnableJpaRepositories(basePackages = {
        "be.tallenex.vaadincommon.core.data", "be.tallenex.vaadincommon.emptyapp.data"})
@SpringBootApplication(scanBasePackages = {
        "be.tallenex.vaadincommon.core", "be.tallenex.vaadincommon.emptyapp"})
@EnableVaadin(value = {"be.tallenex.vaadincommon.core", "be.tallenex.vaadincommon.emptyapp"})
@PWA(name = ApplicationConstants.TITLE, shortName = ApplicationConstants.TITLE_SHORT)
@Theme("vaadin-common-app")
public class Application implements AppShellConfigurator {

    /**
     * The main method of the application class.
     *
     * @param args passed as arguments on startup
     */
    public static void main(String[] args) {
        // Starts the Spring context with this class as the configuration source, passing on the
        // startup arguments.
        SpringApplication.run(Application.class, args);
    }

}
