/*
 * Supplies the parts of an AdvancedMobileTemplate row. Only the title must be implemented; the
 * icon, both subtitles, both contents and the component list default to null, and implementers
 * override only the parts they use.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;

import java.util.List;

public interface AdvancedMobileTemplateValueProvider {

    default Component getIcon() {
        return null;
    }

    AdvancedMobileTemplate.Content getTitle();

    default AdvancedMobileTemplate.Content getSubtitle1() {
        return null;
    }

    default AdvancedMobileTemplate.Content getSubtitle2() {
        return null;
    }

    default AdvancedMobileTemplate.Content getContent1() {
        return null;
    };

    default AdvancedMobileTemplate.Content getContent2() {
        return null;
    };

    /**
     * Defaults to null, not an empty list.
     */
    default List<Component> getComponents() {
        return null;
    };
}
