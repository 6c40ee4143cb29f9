/*
 * Base for action events whose stop flag, once set by stopPropagation, can be read back but never
 * cleared.
 */
package be.tallenex.vaadincommon.core.ui.components;

public abstract class ActionEvent {

    public ActionEvent() {

    }
    private boolean stopPropagation=false;
    public boolean isStopPropagation() {
        return stopPropagation;
    }

    public void stopPropagation() {
        this.stopPropagation = true;
    }
}
