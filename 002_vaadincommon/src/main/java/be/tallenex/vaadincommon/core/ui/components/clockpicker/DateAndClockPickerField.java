/*
 * Custom field combining a DatePicker and a ClockPicker into one LocalDateTime. A change in either
 * picker calls updateValue, which rebuilds the value through generateModelValue.
 * setPresentationValue splits an incoming value back into the two pickers.
 */
package be.tallenex.vaadincommon.core.ui.components.clockpicker;

import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class DateAndClockPickerField extends CustomField<LocalDateTime> {

    private final DatePicker datePicker = new DatePicker();
    private final ClockPicker clockPicker = new ClockPicker();

    public DateAndClockPickerField() {
        this(null);
    }

    public DateAndClockPickerField(String label) {
        if(label != null) {
            setLabel(label);
        }

        HorizontalLayout layout = new HorizontalLayout(datePicker, clockPicker);
        layout.setSpacing(true);
        layout.setAlignItems(FlexComponent.Alignment.BASELINE);
        add(layout);

        datePicker.addValueChangeListener(e -> updateValue());
        clockPicker.addValueChangeListener(e -> updateValue());
    }

    @Override
    protected LocalDateTime generateModelValue() {
        LocalDate date = datePicker.getValue();
        LocalTime time = clockPicker.getValueAsLocalTime();
        if(date == null && time == null) {
            return null;
        }
        if(date == null) {
            date = LocalDate.now();
        }
        if(time == null) {
            time = LocalTime.MIDNIGHT;
        }
        return LocalDateTime.of(date, time);
    }

    @Override
    protected void setPresentationValue(LocalDateTime newPresentationValue) {
        // A null value clears both pickers instead of leaving either one holding a stale part.
        if(newPresentationValue == null) {
            datePicker.setValue(null);
            clockPicker.setValue(null);
            return;
        }
        datePicker.setValue(newPresentationValue.toLocalDate());
        clockPicker.setValueAsLocalTime(newPresentationValue.toLocalTime());
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    public ClockPicker getClockPicker() {
        return clockPicker;
    }
}
