/*
 * Maps a value of type T to a Vaadin Component built for it.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.Component;

public interface ComponentProvider<T> {

    Component get(T value);

}
