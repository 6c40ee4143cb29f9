/*
 * Supplies the text that SimpleMobileTemplate displays in its single label.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface SimpleMobileTemplateValueProvider {

    String getValue();

}
