/*
 * Carries one bean value as a save event, handing it unchanged to BeanActionEvent's constructor.
 */
package be.tallenex.vaadincommon.core.ui.components;

public class SaveEvent<T> extends BeanActionEvent<T>
{

    public SaveEvent(final T value) {
        super(value);
    }

}
