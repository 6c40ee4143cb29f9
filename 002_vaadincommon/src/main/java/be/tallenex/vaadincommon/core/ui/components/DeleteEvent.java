package be.tallenex.vaadincommon.core.ui.components;

/**
 * Event carrying the value to delete.
 *
 * @param <T> The type you want to delete with this component
 */
public class DeleteEvent<T> extends BeanActionEvent<T> {
    /**
     * The value is handed to the base event unchanged.
     */
    public DeleteEvent(T value) {
        super(value);
    }
}
