package be.tallenex.vaadincommon.core.ui.components.clockpicker;

import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One shared date picker followed by any number of time slots.
 *
 * <ul>
 *   <li>Each slot is a {@link CustomField} of {@code LocalDateTime} combining the shared date with its own
 *       clock picker.</li>
 *   <li>A slot without a date uses today; a slot without a time uses midnight.</li>
 *   <li>Changing the shared date updates the value of every slot.</li>
 * </ul>
 */
public class SharedDateClockPickerLayout extends HorizontalLayout {

    private final DatePicker datePicker;
    private final List<TimeSlot> slots = new ArrayList<>();

    public SharedDateClockPickerLayout(String dateLabel) {
        setSpacing(true);
        setAlignItems(Alignment.BASELINE);
        // Wrapping lets many slots flow onto extra lines.
        getStyle().set("flex-wrap", "wrap");

        datePicker = new DatePicker(dateLabel);
        add(datePicker);

        // One change of the shared date recomputes the value of every slot.
        datePicker.addValueChangeListener(e -> {
            for(TimeSlot slot : slots) {
                slot.sharedDateChanged();
            }
        });
    }

    public SharedDateClockPickerLayout(String dateLabel, String... timeLabels) {
        this(dateLabel);
        for(String timeLabel : timeLabels) {
            addTimeSlot(timeLabel);
        }
    }

    /// Returns the newly added time slot
    public TimeSlot addTimeSlot(String label) {
        TimeSlot slot = new TimeSlot(label);
        slots.add(slot);
        add(slot);
        return slot;
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    /**
     * Read-only view. Slots are added only through addTimeSlot.
     */
    public List<TimeSlot> getTimeSlots() {
        return Collections.unmodifiableList(slots);
    }

    /**
     * A non-static inner class, so each slot reads the layout's shared datePicker.
     */
    public class TimeSlot extends CustomField<LocalDateTime> {

        private final ClockPicker clockPicker;
        private boolean syncing = false;

        private TimeSlot(String label) {
            clockPicker = new ClockPicker();
            setLabel(label);
            clockPicker.setMinuteStep(5);
            clockPicker.setAutoClose(true);
            clockPicker.setPlacement(ClockPicker.Placement.BOTTOM);
            add(clockPicker);

            clockPicker.addValueChangeListener(e -> {
                // Skipped while setPresentationValue sets the picker, so a programmatic value does
                // not call updateValue again.
                if(syncing) return;
                updateValue();
            });
        }

        public ClockPicker getClockPicker() {
            return clockPicker;
        }

        @Override
        protected LocalDateTime generateModelValue() {
            LocalDate date = datePicker.getValue();
            LocalTime time = clockPicker.getValueAsLocalTime();
            if(date == null && time == null) return null;
            if(date == null) date = LocalDate.now();
            if(time == null) time = LocalTime.MIDNIGHT;
            return LocalDateTime.of(date, time);
        }

        @Override
        protected void setPresentationValue(LocalDateTime newPresentationValue) {
            // Suppress this slot's own change handling while the pickers are set programmatically;
            // the shared date is only filled in when it is still empty.
            syncing = true;
            try {
                if(newPresentationValue == null) {
                    clockPicker.setValue(null);
                } else {
                    // Setting the shared date fires the layout listener. This slot skips it
                    // because syncing is true, while the other slots recompute with the new date.
                    if(SharedDateClockPickerLayout.this.datePicker.getValue() == null) {
                        SharedDateClockPickerLayout.this.datePicker.setValue(newPresentationValue.toLocalDate());
                    }
                    clockPicker.setValueAsLocalTime(newPresentationValue.toLocalTime());
                }
            } finally {
                syncing = false;
            }
        }

        /**
         * A slot that is currently applying its own value ignores the shared-date change.
         */
        void sharedDateChanged () {
            if(syncing) return;
            updateValue();
        }
    }
}
