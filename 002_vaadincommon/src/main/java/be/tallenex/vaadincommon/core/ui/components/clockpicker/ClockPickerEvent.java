/*
 * Carries the ClockPicker that received a client lifecycle event; the no-argument constructor
 * leaves the source null.
 */
package be.tallenex.vaadincommon.core.ui.components.clockpicker;

public class ClockPickerEvent {

  private final ClockPicker source;

  public ClockPickerEvent() {
    this(null);
  }

  public ClockPickerEvent(ClockPicker source) {
    this.source = source;
  }

  public ClockPicker getSource() {
    return source;
  }
}
