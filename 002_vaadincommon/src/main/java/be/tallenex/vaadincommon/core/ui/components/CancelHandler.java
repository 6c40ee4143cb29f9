/*
 * Callback that receives a CancelEvent typed by T when a cancel occurs.
 */
package be.tallenex.vaadincommon.core.ui.components;

public interface CancelHandler<T> {

        void onCancel(CancelEvent<T> event);

}
