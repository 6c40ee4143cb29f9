package be.tallenex.vaadincommon.core.ui.components.fields;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.popover.PopoverPosition;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

/**
 * A one-line text field with a dropdown button that opens a popover holding a larger, multi-line
 * editor for the same text. Text typed in either place is the field's value; the one-line field
 * shows line breaks as spaces, so typing there turns a multi-line text into one line.
 */
public class PopoverDropdownField extends CustomField<String> {

    private final TextField textField = new TextField();
    private final TextArea textArea = new TextArea();

    public PopoverDropdownField() {
        super("");

        Button dropdownButton = new Button(VaadinIcon.ANGLE_DOWN.create());
        dropdownButton.addThemeVariants(ButtonVariant.TERTIARY, ButtonVariant.LUMO_ICON);
        textField.setSuffixComponent(dropdownButton);
        textField.setWidthFull();
        textField.addValueChangeListener(event -> {
            if (event.isFromClient()) {
                textArea.setValue(event.getValue());
                updateValue();
            }
        });

        textArea.setWidthFull();
        textArea.setMinHeight("8em");
        textArea.addValueChangeListener(event -> {
            if (event.isFromClient()) {
                textField.setValue(oneLine(event.getValue()));
                updateValue();
            }
        });

        // The popover adds itself to the UI when its target is attached, so it stays out of this
        // field's own inputs.
        Popover popover = new Popover(textArea);
        popover.setTarget(dropdownButton);
        popover.setOpenOnClick(true);
        popover.setPosition(PopoverPosition.BOTTOM_END);
        popover.setAutofocus(true);
        popover.setWidth("24rem");

        add(textField);
    }

    @Override
    protected String generateModelValue() {
        return textArea.getValue();
    }

    @Override
    protected void setPresentationValue(String value) {
        textArea.setValue(value != null ? value : "");
        textField.setValue(oneLine(value != null ? value : ""));
    }

    private static String oneLine(String text) {
        return text.replaceAll("\\R", " ");
    }
}
