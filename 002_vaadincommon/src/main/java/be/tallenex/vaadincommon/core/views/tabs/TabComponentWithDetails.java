/*
 * Abstract tab whose layout type must be a LayoutWithDetail; its constructor hands the tab id,
 * label and icon unchanged to TabComponent.
 */
package be.tallenex.vaadincommon.core.views.tabs;

import be.tallenex.vaadincommon.core.views.crud.LayoutWithDetail;

import com.vaadin.flow.component.Component;

public abstract class TabComponentWithDetails<L extends LayoutWithDetail<?, ?>> extends TabComponent<L> {

    public TabComponentWithDetails(String tabId, String label, Component icon) {
        super(tabId, label, icon);
    }

}
