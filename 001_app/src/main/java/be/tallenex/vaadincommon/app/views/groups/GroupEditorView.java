/*
 * Provides the form for editing a user group: one text field, matched to the group's "name"
 * property by its PropertyId, whose every change marks the editor dirty.
 */
package be.tallenex.vaadincommon.app.views.groups;

import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.ui.components.EditorView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

public class GroupEditorView extends EditorView<UserGroup> {

    @PropertyId("name")
    private TextField nameField;

    public GroupEditorView() {
        super(UserGroup.class);
    }

    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();
        nameField = new TextField("Name");
        // The listener does not check event.isFromClient(), so value changes made from code mark
        // the editor dirty as well.
        nameField.addValueChangeListener(event -> setDirty());
        formLayout.add(nameField);
        return formLayout;
    }
}
