/*
 * Gathers the display title of every registered route that has @Menu, or that inherits
 * getViewTitle unchanged from WithDynamicTitle. It then adds the side-navigation tab labels of two
 * management layouts, reached by opening a newly created configuration and the signed-in member's
 * account. Each entry is written as a source label, ": ", then the title, so a single assertion
 * over the list can check both that enough titles were found and that none is still a raw menuitem
 * key.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.data.SubscriptionConfiguration;
import be.tallenex.vaadincommon.core.services.SubscriptionConfigurationService;
import be.tallenex.vaadincommon.core.util.UiUtil;
import be.tallenex.vaadincommon.core.views.sysadmin.accounts.AccountUsersView;
import be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration.ConfigurationFormulasView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.internal.menu.MenuRegistry;
import com.vaadin.flow.router.Menu;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouteData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;

/**
 * The title of every @Menu view the program registers, and of every view whose header takes
 * its menu title, is a text and not its own "menuitem." key; so are the tabs of the subscription
 * configuration and account management layouts.
 */
class ViewTitlesTest extends SysAdminBrowserlessBase {

    @Autowired
    SubscriptionConfigurationService configurationService;

    @Test
    void everyMenuViewAndManagementTabHasATranslatedTitle() {
        List<String> titles = new ArrayList<>();
        // The filter keeps a view if it has @Menu, or if it implements WithDynamicTitle and
        // findMethod resolves getViewTitle to the interface's own declaration, that is, the view
        // does not override it. Because && binds tighter than ||, the reflection call only runs
        // for WithDynamicTitle types, so findMethod is not asked about unrelated views.
        RouteConfiguration.forApplicationScope().getAvailableRoutes().stream()
                .map(RouteData::getNavigationTarget)
                .filter(view -> view.isAnnotationPresent(Menu.class) || WithDynamicTitle.class.isAssignableFrom(view)
                        && ReflectionUtils.findMethod(view, "getViewTitle").getDeclaringClass() == WithDynamicTitle.class)
                .forEach(view -> titles.add(view.getSimpleName() + ": " + UiUtil.getViewTitle(MenuRegistry.getTitle(view))));

        // The new configuration gets a unique name and supplies the uuid for the manage route
        // below.
        SubscriptionConfiguration config = configurationService.create(new SubscriptionConfiguration("titles-" + unique(), null));
        UI.getCurrent().navigate("subscription-configurations/manage/" + config.getUuid() + "/formulas");
        // Confirms that navigation landed on the formulas view, so the SideNavItem query reads
        // this layout's tabs and not those of an earlier screen.
        assertThat(getCurrentView()).isInstanceOf(ConfigurationFormulasView.class);
        $(SideNavItem.class).all().forEach(tab -> titles.add("subscription tab: " + tab.getLabel()));
        // The account layout is opened on the account of the base class's member, and its tabs are
        // gathered the same way.
        UI.getCurrent().navigate("accounts/manage/" + member.getAccount().getUuid() + "/users");
        assertThat(getCurrentView()).isInstanceOf(AccountUsersView.class);
        $(SideNavItem.class).all().forEach(tab -> titles.add("account tab: " + tab.getLabel()));

        // The size floor stops the check from passing on an empty or near-empty list, where
        // noneMatch would be true for nothing. The check looks for ": menuitem." because every
        // entry is built as "label: title", so a raw key would sit right after the separator.
        assertThat(titles).hasSizeGreaterThan(20).noneMatch(title -> title.contains(": menuitem."));
    }
}
