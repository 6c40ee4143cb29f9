/*
 * Supplies the one string SimpleMobileTemplate displays, read once when the template is built.
 */
package be.tallenex.vaadincommon.ui.components;

public interface SimpleMobileTemplateValueProvider {
    String getValue();
}
