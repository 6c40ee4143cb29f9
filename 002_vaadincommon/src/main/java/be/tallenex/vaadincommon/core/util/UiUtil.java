/*
 * Turns menu and group titles into translation keys and returns the translated text, and wraps an
 * icon path in an image component; it also holds a mobile width limit and a default Belgian Dutch
 * locale.
 */
package be.tallenex.vaadincommon.core.util;

import be.tallenex.vaadincommon.core.WithDynamicTitle;
import be.tallenex.vaadincommon.core.i18n.Translations;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.internal.menu.MenuRegistry;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

public class UiUtil {

    public static final int MOBILE_BREAKPOINT = 600;
    public static final Locale DEFAULT_LOCALE = new Locale("nl", "BE");

    private static final Logger logger = LoggerFactory.getLogger(UiUtil.class);

    public static String getViewTitle(WithDynamicTitle view) {
        // Unwraps a proxy subclass so the menu title is read from the declared view class.
        Class viewClass = ClassUtils.getUserClass(view);
        return UiUtil.getViewTitle(MenuRegistry.getTitle(viewClass));
    }

    public static String getViewTitle(String menuTitle) {
        // Lowercases and removes spaces, so "Order History" gives "menuitem.orderhistory"; a null
        // title gives "menuitem.null".
        var key = "menuitem." + StringUtils.replaceChars(StringUtils.lowerCase(menuTitle), " ", "");
        return Translations.translate(key);
    }

    public static String getGroupTitle(String groupKey) {
        return Translations.translate("menugroup." + groupKey);
    }

    public static Component createIcon(String iconSrc) {
        return new Image(iconSrc, "icon");
    }
}
