/*
 * Event carrying the item whose details a ShowDetailsHandler should show.
 */
package be.tallenex.vaadincommon.ui.components;

public class ShowDetailsEvent<T> extends ActionEvent<T> {

    public ShowDetailsEvent(T value) {
        super(value);
    }

}
