/*
 * Base class of no-op callbacks, one per lifecycle event id, so a subclass overrides only those it
 * needs. ClockPicker.clockpickerEvent calls the matching method on each registered listener.
 */
package be.tallenex.vaadincommon.core.ui.components.clockpicker;

public abstract class ClockPickerListener {

  public void init(ClockPickerEvent event) {
  }

  public void beforeShow(ClockPickerEvent event) {
  }

  public void afterShow(ClockPickerEvent event) {
  }

  public void beforeHide(ClockPickerEvent event) {
  }

  public void afterHide(ClockPickerEvent event) {
  }

  public void beforeHourSelect(ClockPickerEvent event) {
  }

  public void afterHourSelect(ClockPickerEvent event) {
  }

  public void beforeDone(ClockPickerEvent event) {
  }

  public void afterDone(ClockPickerEvent event) {
  }
}
