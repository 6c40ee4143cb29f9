/*
 * Turns off browser autocomplete, autocorrect, autocapitalisation and spell checking on a Vaadin
 * component's element; null is ignored.
 */
package be.tallenex.vaadincommon.core.util;

import com.vaadin.flow.component.HasElement;

public class ElementUtil {
    public static void disableBrowserAutocomplete(HasElement hasElement) {
        if (hasElement == null) {
            return;
        }
        hasElement.getElement().setAttribute("autocomplete", "off");
        // A name that differs on each call gives stored form entries no stable field name to
        // match; any existing name attribute is replaced.
        hasElement.getElement().setAttribute("name", "search_" + System.nanoTime());
        hasElement.getElement().setAttribute("autocorrect", "off");
        hasElement.getElement().setAttribute("autocapitalize", "off");
        hasElement.getElement().setAttribute("spellcheck", "false");
    }
}
