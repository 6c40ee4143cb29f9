/*
 * Builds the form for editing one account role as an AccountRoleEditDTO: a name, a description and
 * a set of permission keys picked from checkboxes. createFormLayout creates the three fields and
 * lays them out. initForAccount then fills the checkbox choices with the permissions available to
 * a given account. The @PropertyId annotations name the DTO property each field maps to. Binding
 * and saving are handled by the EditorView base class.
 */
package be.tallenex.vaadincommon.core.views.usermanagement.accountroles;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.dto.AccountRoleEditDTO;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.security.CommonPermissions;
import be.tallenex.vaadincommon.core.security.LicensePermissionProvider;
import be.tallenex.vaadincommon.core.ui.components.EditorView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.PropertyId;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

@SpringComponent
@UIScope
public class AccountRoleEditorView extends EditorView<AccountRoleEditDTO> {

    @PropertyId("name") private TextField nameField;
    @PropertyId("description") private TextField descriptionField;
    @PropertyId("permissions") private CheckboxGroup<String> permissionsField;

    private final LicensePermissionProvider licensePermissionProvider;

    @Autowired
    public AccountRoleEditorView(LicensePermissionProvider licensePermissionProvider) {
        super(AccountRoleEditDTO.class);
        this.licensePermissionProvider = licensePermissionProvider;
    }

    /**
     * permissionsField is assigned only in createFormLayout, so that method must run before this
     * one. The TreeSet sorts the keys and drops duplicates: grantable {B, A} plus common {A, C}
     * gives the choices A, B, C.
     */
    public void initForAccount(Account account) {
        Set<String> grantable = new TreeSet<>(licensePermissionProvider.getGrantablePermissions(account));
        grantable.addAll(CommonPermissions.getAll());
        permissionsField.setItems(grantable);
    }

    @Override
    protected Component createFormLayout() {
        nameField = new TextField(Translations.translate("account_role.field.name"));
        nameField.setRequiredIndicatorVisible(true);

        descriptionField = new TextField(Translations.translate("account_role.field.description"));
        descriptionField.setWidthFull();

        permissionsField = new CheckboxGroup<>();
        permissionsField.setLabel(Translations.translate("account_role.permissions"));
        permissionsField.setItemLabelGenerator(Translations::translatePermission);
        permissionsField.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);

        FormLayout formLayout = new FormLayout();
        // Below 500px wide the form uses one column. From 500px it uses two, so name and
        // description sit side by side.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );
        formLayout.add(nameField, descriptionField, permissionsField);
        // Permissions span both columns, so the vertical checkbox list runs the full width under
        // the other two fields.
        formLayout.setColspan(permissionsField, 2);
        return formLayout;
    }
}
