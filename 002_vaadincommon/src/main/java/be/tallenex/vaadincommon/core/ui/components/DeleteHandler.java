/*
 * Callback that receives a DeleteEvent for T and may report a failure by throwing DeleteException.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface DeleteHandler<T> {

    void onDelete(DeleteEvent<T> event) throws DeleteException;

}
