/*
 * Carries one bean value as a details event, handing it unchanged to BeanActionEvent's
 * constructor.
 */
package be.tallenex.vaadincommon.core.ui.components;

public class ShowDetailsEvent<T> extends BeanActionEvent<T> {

    public ShowDetailsEvent(final T value) {
        super(value);
    }
}
