/*
 * Builds the form that creates or edits an application list: a code field, a name field and a
 * description area. Each is bound, through the binder the EditorView base class supplies, to the
 * matching getter and setter of ApplicationList. The three fields are null until createFormLayout
 * has run.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.ui.components.EditorView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import static be.tallenex.vaadincommon.core.i18n.Translations.translate;

public class ApplicationListEditorView extends EditorView<ApplicationList> {

    private TextField codeField;

    private TextField nameField;

    private TextArea descriptionField;

    public ApplicationListEditorView() {
        super(ApplicationList.class);
    }

    @Override
    protected Component createFormLayout() {
        FormLayout formLayout = new FormLayout();

        codeField = new TextField(translate("application.list.code", "Code"));
        // setRequired and the indicator only mark the field; the asRequired binding below is what
        // makes the binder reject an empty code and show its message.
        codeField.setRequired(true);
        codeField.setRequiredIndicatorVisible(true);

        nameField = new TextField(translate("application.list.name", "Name"));
        nameField.setRequired(true);
        nameField.setRequiredIndicatorVisible(true);

        descriptionField = new TextArea(translate("application.list.description", "Description"));
        descriptionField.setHeight("100px");

        formLayout.add(codeField, nameField, descriptionField);

        // Bind fields to binder
        Binder<ApplicationList> binder = getBinder();

        binder.forField(codeField)
                .asRequired(translate("application.list.code.required", "Code is required"))
                .bind(ApplicationList::getCode, ApplicationList::setCode);

        binder.forField(nameField)
                .asRequired(translate("application.list.name.required", "Name is required"))
                .bind(ApplicationList::getName, ApplicationList::setName);

        // Description has no asRequired, so an empty area passes validation and is written back as
        // an empty string.
        binder.forField(descriptionField)
                .bind(ApplicationList::getDescription, ApplicationList::setDescription);

        return formLayout;
    }
}
