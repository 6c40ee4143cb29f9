/*
 * Vaadin field whose Integer value counts minutes since midnight. Server values reach the client
 * element through the timeInMinutes property, and the client sends its values back through
 * valueChangedFromClient; both directions go through normalize, so the element only ever receives
 * 0..1439. Display options such as minute step, placement and twelve-hour mode, and the error
 * state, exist only as element properties. Each getter reads its property with the same default
 * that the setter substitutes for null. Numeric lifecycle ids from the client are dispatched to
 * registered ClockPickerListeners. setDateTimePicker links the value both ways to a
 * DateTimePicker's time of day, and two flags stop each update from echoing back.
 */
package be.tallenex.vaadincommon.core.ui.components.clockpicker;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasPlaceholder;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.shared.Registration;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Server side of the "tallenex-clockpicker" element. The value is minutes since midnight, held as an
 * Integer, and is null when the field is empty.
 */
@Tag("tallenex-clockpicker")
@JsModule("./clockpicker/tallenex-clockpicker.ts")
@StyleSheet.Container({
    @StyleSheet("context://styles/clockpicker/jquery-clockpicker.css"),
    @StyleSheet("context://styles/clockpicker/tallenex-clockpicker-theme.css"),
    @StyleSheet("context://styles/clockpicker/tallenex-clockpicker-responsive.css")
})
@NpmPackage(value = "jquery", version = "3.7.1")
@NpmPackage(value = "clockpicker", version = "0.0.7")
@Uses(TimePicker.class)
public class ClockPicker extends AbstractField<ClockPicker, Integer>
    implements HasSize, HasLabel, HasPlaceholder, HasValidation {

  // String values for setPlacement. The setter stores any string as given and substitutes BOTTOM
  // only for null.
  public static final class Placement {
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    private Placement() {
    }
  }

  // String values for setAlign. The setter stores any string as given and substitutes LEFT only
  // for null.
  public static final class Align {
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";

    private Align() {
    }
  }

  // Ids that clockpickerEvent maps to ClockPickerListener callbacks. Any id outside 1..9 is
  // ignored there.
  static final int EVENT_INIT = 1;
  static final int EVENT_BEFORE_SHOW = 2;
  static final int EVENT_AFTER_SHOW = 3;
  static final int EVENT_BEFORE_HIDE = 4;
  static final int EVENT_AFTER_HIDE = 5;
  static final int EVENT_BEFORE_HOUR_SELECT = 6;
  static final int EVENT_AFTER_HOUR_SELECT = 7;
  static final int EVENT_BEFORE_DONE = 8;
  static final int EVENT_AFTER_DONE = 9;

  // Dispatch follows registration order, and the same listener may be added more than once.
  private final List<ClockPickerListener> clockPickerListeners = new ArrayList<>();
  // Each flag is true only while the matching listener in setDateTimePicker is writing into the
  // other component. The opposite listener sees it and skips, so an update does not bounce back.
  private boolean syncingFromDate = false;
  private boolean syncingFromTime = false;

  public ClockPicker() {
    // Passing null as the default value makes null the empty state of the field.
    super(null);
  }

  public ClockPicker(String label) {
    this();
    setLabel(label);
  }

  public ClockPicker(String label, int minuteStep) {
    this(label);
    setMinuteStep(minuteStep);
  }

  @Override
  protected void setPresentationValue(Integer value) {
    // A model value set on the server is not normalized, but the element receives the wrapped
    // value. For example, -90 is presented as 1350.
    Integer normalized = normalize(value);
    if (normalized == null) {
      // Clearing removes the property entirely instead of writing a sentinel number.
      getElement().removeProperty("timeInMinutes");
    } else {
      getElement().setProperty("timeInMinutes", normalized);
    }
  }

  @ClientCallable
  private void valueChangedFromClient(Integer minutes) {
    // The client's value is wrapped into 0..1439 before it becomes the model value, and the change
    // is flagged as coming from the client.
    setModelValue(normalize(minutes), true);
  }

  @ClientCallable
  private void clockpickerEvent(int eventId) {
    ClockPickerEvent event = new ClockPickerEvent(this);
    // Iterating over a copy lets a listener add or remove listeners during dispatch without a
    // ConcurrentModificationException. Every listener receives the same event instance.
    for (ClockPickerListener listener : new ArrayList<>(clockPickerListeners)) {
      switch (eventId) {
        case EVENT_INIT -> listener.init(event);
        case EVENT_BEFORE_SHOW -> listener.beforeShow(event);
        case EVENT_AFTER_SHOW -> listener.afterShow(event);
        case EVENT_BEFORE_HIDE -> listener.beforeHide(event);
        case EVENT_AFTER_HIDE -> listener.afterHide(event);
        case EVENT_BEFORE_HOUR_SELECT -> listener.beforeHourSelect(event);
        case EVENT_AFTER_HOUR_SELECT -> listener.afterHourSelect(event);
        case EVENT_BEFORE_DONE -> listener.beforeDone(event);
        case EVENT_AFTER_DONE -> listener.afterDone(event);
        default -> {
          // unknown eventId
        }
      }
    }
  }

  private static Integer normalize(Integer minutes) {
    if (minutes == null) {
      return null;
    }
    // Adding 1440 before the second modulo brings negatives into range. For -90: -90 % 1440 = -90,
    // plus 1440 gives 1350, and 1350 % 1440 = 1350 (22:30). For 1500: 60, then 1500, then 60.
    return ((minutes % Integer.valueOf(24 * 60)) + Integer.valueOf(24 * 60))
        % Integer.valueOf(24 * 60);
  }

  // String helpers
  public void setValueAsTime(String time) {
    // The parsed minutes are stored unwrapped. For example, "-1:30" becomes a model value of -90,
    // which getValueAsTime formats back as "-01:30".
    setValue(ClockPickerDateTimeUtil.parseMinutesFromTime(time));
  }

  public String getValueAsTime() {
    return ClockPickerDateTimeUtil.formatTimeFromMinutes(getValue());
  }

  // LocalTime helpers
  public void setValueAsLocalTime(LocalTime time) {
    setValue(ClockPickerDateTimeUtil.toMinutes(time));
  }

  public LocalTime getValueAsLocalTime() {
    // Unlike getValueAsTime, this path wraps, so a model value of -90 yields 22:30.
    return ClockPickerDateTimeUtil.toLocalTime(getValue());
  }

  public int getMinuteStep() {
    // Returns 1 until a step has been set.
    return getElement().getProperty("minuteStep", 1);
  }

  public void setMinuteStep(int minuteStep) {
    getElement().setProperty("minuteStep", minuteStep);
  }

  public String getDefaultValue() {
    return getElement().getProperty("defaultValue", "");
  }

  public void setDefaultValue(String defaultValue) {
    // Null is stored as an empty string, so the getter never returns null.
    getElement().setProperty("defaultValue", defaultValue == null ? "" : defaultValue);
  }

  public String getPlacement() {
    return getElement().getProperty("placement", Placement.BOTTOM);
  }

  public void setPlacement(String placement) {
    getElement().setProperty("placement", placement == null ? Placement.BOTTOM : placement);
  }

  public String getAlign() {
    return getElement().getProperty("align", Align.LEFT);
  }

  public void setAlign(String align) {
    getElement().setProperty("align", align == null ? Align.LEFT : align);
  }

  public String getDoneText() {
    return getElement().getProperty("doneText", "Done");
  }

  public void setDoneText(String doneText) {
    getElement().setProperty("doneText", doneText == null ? "Done" : doneText);
  }

  public boolean isAutoClose() {
    return getElement().getProperty("autoClose", true);
  }

  public void setAutoClose(boolean autoClose) {
    getElement().setProperty("autoClose", autoClose);
  }

  public boolean isVibrate() {
    return getElement().getProperty("vibrate", false);
  }

  public void setVibrate(boolean vibrate) {
    getElement().setProperty("vibrate", vibrate);
  }

  public int getFromNow() {
    return getElement().getProperty("fromNow", 0);
  }

  public void setFromNow(int fromNow) {
    getElement().setProperty("fromNow", fromNow);
  }

  public boolean isAmPmSubmit() {
    return getElement().getProperty("ampmSubmit", false);
  }

  public void setAmPmSubmit(boolean amPmSubmit) {
    getElement().setProperty("ampmSubmit", amPmSubmit);
  }

  public boolean isTwelveHour() {
    return getElement().getProperty("twelveHour", false);
  }

  public void setTwelveHour(boolean twelveHour) {
    getElement().setProperty("twelveHour", twelveHour);
  }

  @Override
  public void setErrorMessage(String errorMessage) {
    // Overrides the HasValidation setter to write only the element property.
    getElement().setProperty("errorMessage", errorMessage == null ? "" : errorMessage);
  }

  public String getErrorMessage() {
    return getElement().getProperty("errorMessage", "");
  }

  @Override
  public void setInvalid(boolean invalid) {
    getElement().setProperty("invalid", invalid);
  }

  public boolean isInvalid() {
    return getElement().getProperty("invalid", false);
  }

  public Registration setDateTimePicker(DateTimePicker dateTimePicker) {
    // The fallback reads the same picker whose empty value triggers it, so an empty picker still
    // ends up using LocalDateTime.now().
    return setDateTimePicker(dateTimePicker, () -> dateTimePicker.getValue());
  }

  public Registration setDateTimePicker(
      DateTimePicker dateTimePicker, Supplier<LocalDateTime> fallbackDateProvider) {
    if (dateTimePicker == null) {
      // With no picker there is nothing to link, and the returned Registration does nothing on
      // remove.
      return () -> {
      };
    }

    Registration fromDate = dateTimePicker.addValueChangeListener(event -> {
      // Skipping here stops this picker from re-applying a value that the clock listener has just
      // written.
      if (syncingFromTime) {
        return;
      }
      try {
        syncingFromDate = true;
        LocalDateTime value = event.getValue();
        // Only the hour and minute of the picker are taken, and an empty picker clears this field.
        setValue(value == null ? null : ClockPickerDateTimeUtil.toMinutes(value.toLocalTime()));
      } finally {
        syncingFromDate = false;
      }
    });

    Registration fromTime = addValueChangeListener(event -> {
      // Skipping here stops this field from writing the picker's own change back into it.
      if (syncingFromDate) {
        return;
      }
      try {
        syncingFromTime = true;
        Integer minutes = event.getValue();
        LocalDateTime base = dateTimePicker.getValue();
        // The base date-time is chosen in order: the picker's value, then the supplier's result,
        // then the current time.
        if (base == null && fallbackDateProvider != null) {
          base = fallbackDateProvider.get();
        }
        if (base == null) {
          base = LocalDateTime.now();
        }
        // applyTime keeps the date, sets the hour and minute, and zeroes seconds and nanos. A null
        // minutes value returns the base unchanged, so clearing the clock does not clear the
        // picker.
        dateTimePicker.setValue(ClockPickerDateTimeUtil.applyTime(base, minutes));
      } finally {
        syncingFromTime = false;
      }
    });

    // Both listeners are already registered at this point. If this initial setValue changes the
    // value, it also passes through the clock listener back into the picker.
    LocalDateTime initial = dateTimePicker.getValue();
    if (initial != null) {
      setValue(ClockPickerDateTimeUtil.toMinutes(initial.toLocalTime()));
    }

    // Removes both directions of the link together.
    return () -> {
      fromDate.remove();
      fromTime.remove();
    };
  }

  public Registration addClockPickerListener(ClockPickerListener listener) {
    clockPickerListeners.add(listener);
    // List.remove drops only the first equal entry, so a listener added twice needs two removals.
    return () -> clockPickerListeners.remove(listener);
  }

  public void removeClockPickerListener(ClockPickerListener listener) {
    clockPickerListeners.remove(listener);
  }
}
