/*
 * Opens a one-off dialog with a date-time picker and two buttons, and passes the chosen value to a
 * callback. The dialog is built and opened in one static call. Nothing is kept or returned, so the
 * callback is the only way to get the result.
 */
package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;

public class DateTimePickerDialog {

    /**
     * Called once after confirm with the picker's value, which is null if the user cleared the
     * field.
     */
    public interface DateTimeCallback {
        public void onSelect(LocalDateTime localDateTime);
    }
    public static void openPopup(LocalDateTime value, DateTimeCallback dateTimeCallback) {
        Dialog dialog=new Dialog();
        VerticalLayout content=new VerticalLayout();
        content.setPadding(false);
        content.setSpacing(false);

        DateTimePicker dateTimePicker = new DateTimePicker();
        dateTimePicker.addClassName("vertical-datetimepicker");
        // The time choices advance in 5-minute steps.
        dateTimePicker.setStep(Duration.ofMinutes(5));
        // Without a starting value, the picker opens at the current time.
        if (value==null) {
            dateTimePicker.setValue(LocalDateTime.now());
        } else {
            dateTimePicker.setValue(value);
        }
        content.add(dateTimePicker);
        Button closeButton=new Button("Sluit", (ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
            dialog.close();
        });
        // Reads the value before closing and then runs the callback; the close button only closes,
        // so no callback happens in that case.
        Button confirmButton=new Button("Bevestigen", (ComponentEventListener<ClickEvent<Button>>&Serializable)event -> {
            LocalDateTime selectedDateTime = dateTimePicker.getValue();
            dialog.close();
            dateTimeCallback.onSelect(selectedDateTime);
        });
        confirmButton.addThemeVariants(ButtonVariant.PRIMARY);
        HorizontalLayout leftButtons = new HorizontalLayout(closeButton);
        HorizontalLayout rightButtons = new HorizontalLayout(confirmButton);
        HorizontalLayout buttons = new HorizontalLayout(leftButtons,rightButtons);
        buttons.setWidthFull();
        // The left group grows, which pushes the confirm button to the right edge.
        buttons.setFlexGrow(1,leftButtons);

        VerticalLayout layout = new VerticalLayout(content, buttons);
        layout.setPadding(false);
        layout.setSpacing(false);
        dialog.add(layout);
        dialog.open();

    }

}
