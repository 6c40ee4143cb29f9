/*
 * Builds the edit form for an account user: two text fields for name and username and a checkbox
 * group for roles, placed in a FormLayout. The @PropertyId annotations give the DTO property each
 * field maps to. A value change in any field calls the inherited setDirty, so the editor knows the
 * form was touched.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.users;

import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.dto.AccountUserEditDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.EditorView;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;

import java.util.Set;

public class UserEditorView extends EditorView<AccountUserEditDTO> {


    /**
     * These fields are assigned only in createFormLayout, and the property names must match
     * AccountUserEditDTO's property names for binding by annotation to find them.
     */
    @PropertyId("name")
    private TextField nameField;
    @PropertyId("username")
    private TextField usernameField;
    @PropertyId("roles")
    private CheckboxGroup<Role> rolesField;

    public UserEditorView() {
        super(AccountUserEditDTO.class);
    }

    @Override
    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();

        nameField = new TextField(Translations.translate("user.name"));
        // The listener fires for a programmatic setValue as well as for user edits, so filling the
        // form with a loaded user can also call setDirty.
        nameField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) textFieldStringComponentValueChangeEvent -> setDirty());

        usernameField = new TextField(Translations.translate("user.username"));
        usernameField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) textFieldStringComponentValueChangeEvent -> setDirty());

        rolesField = new CheckboxGroup<>();
        rolesField.setLabel(Translations.translate("account_user.roles"));
        // Only USER and ADMIN get a checkbox; any other Role in a loaded value has no box to show
        // or clear it.
        rolesField.setItems(Role.USER, Role.ADMIN);
        // The label is the translation of the Role value itself, not of a key string.
        rolesField.setItemLabelGenerator((ItemLabelGenerator<Role>) role -> Translations.translate(role));
        rolesField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        rolesField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<CheckboxGroup<Role>, Set<Role>>>) textFieldSetComponentValueChangeEvent -> setDirty());

        formLayout.add(nameField, usernameField, rolesField);

        return formLayout;
    }
}
