/*
 * Edits an application list item's default label and description, plus one label and description
 * pair for each configured language, and persists them through the service. The constructor builds
 * the whole form once from the configured language list. setItem then binds an item and fills the
 * fields. save checks the default label, writes the default texts onto the item, adds, updates or
 * removes each locale's translation, saves the item and fires a SaveEvent. cancel reloads from the
 * item and fires a CancelEvent. The two locale-keyed field maps link the built form to loading and
 * saving, so later calls expect the same locales that existed at construction.
 */
package be.tallenex.vaadincommon.core.ui.components;

import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslation;
import be.tallenex.vaadincommon.core.services.ApplicationListService;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI component for editing translations of an ApplicationListItem.
 * Shows default label (required) and optional translations for each supported language.
 */
public class ApplicationListItemTranslationEditor extends VerticalLayout {

    private static final Logger log = LoggerFactory.getLogger(ApplicationListItemTranslationEditor.class);

    private final ApplicationListService service;
    private final TranslationLanguageConfig languageConfig;
    /**
     * Null means nothing is bound: loading then clears every field, and save refuses to run.
     */
    private ApplicationListItem item;

    // Default language fields
    private TextField defaultLabelField;
    private TextArea defaultDescriptionField;

    // Translation fields - languageCode -> field
    private final Map<String, TextField> translationLabelFields = new HashMap<>();
    private final Map<String, TextArea> translationDescriptionFields = new HashMap<>();

    private Button saveButton;
    private Button cancelButton;

    public ApplicationListItemTranslationEditor(ApplicationListService service, TranslationLanguageConfig languageConfig) {
        this.service = service;
        this.languageConfig = languageConfig;
        // The language sections are created only here, so languages added to the config later get
        // no fields.
        createUI();
    }

    private void createUI() {
        setPadding(true);
        setSpacing(true);
        setWidthFull();

        // Default language section
        add(new H3("Default Language (English)"));

        FormLayout defaultForm = new FormLayout();
        // One column below 500px and two from 500px up; each field spans 2, so it fills the row in
        // both layouts.
        defaultForm.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        defaultLabelField = new TextField("Label");
        defaultLabelField.setRequired(true);
        defaultLabelField.setWidthFull();

        defaultDescriptionField = new TextArea("Description");
        defaultDescriptionField.setWidthFull();
        defaultDescriptionField.setHeight("100px");

        defaultForm.add(defaultLabelField, 2);
        defaultForm.add(defaultDescriptionField, 2);

        add(defaultForm);

        // Translation sections for each supported language
        List<TranslationLanguageConfig.Language> supportedLanguages = languageConfig.getSupportedLanguages();

        for (TranslationLanguageConfig.Language language : supportedLanguages) {
            String locale = language.locale();
            String name = language.displayName();
            // For example, displayName "French" with locale "fr" gives the heading "French (FR)".
            add(new H3(name + " (" + locale.toUpperCase() + ")"));

            FormLayout translationForm = new FormLayout();
            translationForm.setResponsiveSteps(
                    new FormLayout.ResponsiveStep("0", 1),
                    new FormLayout.ResponsiveStep("500px", 2)
            );

            TextField labelField = new TextField("Label");
            labelField.setWidthFull();
            labelField.setPlaceholder("Enter " + name + " translation");

            TextArea descriptionField = new TextArea("Description");
            descriptionField.setWidthFull();
            descriptionField.setHeight("100px");
            descriptionField.setPlaceholder("Enter " + name + " description");

            // Registering by locale lets loadData and save reach the fields of this section
            // without holding references to the section itself.
            translationLabelFields.put(locale, labelField);
            translationDescriptionFields.put(locale, descriptionField);

            translationForm.add(labelField, 2);
            translationForm.add(descriptionField, 2);

            add(translationForm);
        }

        // Action buttons
        var buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        // The click listeners route to save and cancel, which both act on whatever item is bound
        // when clicked.
        saveButton = new Button("Save", e -> save());
        saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        cancelButton = new Button("Cancel", e -> cancel());

        buttonLayout.add(saveButton, cancelButton);

        add(buttonLayout);
    }

    /**
     * Passing null clears the form instead of loading.
     */
    public void setItem(ApplicationListItem item) {
        this.item = item;
        loadData();
    }

    private void loadData() {
        if (item == null) {
            clearFields();
            return;
        }

        // Load default language data
        defaultLabelField.setValue(item.getLabel() != null ? item.getLabel() : "");
        // Null texts on the item are shown as empty strings rather than passed to the fields.
        defaultDescriptionField.setValue(item.getDescription() != null ? item.getDescription() : "");

        // Load translations
        List<TranslationLanguageConfig.Language> supportedLanguages = languageConfig.getSupportedLanguages();

        for (TranslationLanguageConfig.Language language : supportedLanguages) {
            String locale = language.locale();
            // A null result means the item has no translation for this locale.
            ApplicationListItemTranslation translation = item.getTranslation(locale);

            TextField labelField = translationLabelFields.get(locale);
            TextArea descriptionField = translationDescriptionFields.get(locale);

            if (translation != null) {
                labelField.setValue(translation.getLabel() != null ? translation.getLabel() : "");
                descriptionField.setValue(translation.getDescription() != null ? translation.getDescription() : "");
            } else {
                // Clearing here keeps values from a previously bound item from showing under this
                // one.
                labelField.clear();
                descriptionField.clear();
            }
        }
    }

    private void clearFields() {
        defaultLabelField.clear();
        defaultDescriptionField.clear();

        // Resets every translation field to its empty value, whatever the locale.
        translationLabelFields.values().forEach(HasValue::clear);
        translationDescriptionFields.values().forEach(HasValue::clear);
    }

    private void save() {
        if (item == null) {
            showError("No item selected");
            return;
        }

        // Validate default language
        if (defaultLabelField.getValue().trim().isEmpty()) {
            // Reached when the label is empty or whitespace only, since the check trims first; the
            // item is left untouched and focus moves to the field.
            showError("Default label is required");
            defaultLabelField.focus();
            return;
        }

        // An exception from any setter or service call below goes to the catch, and changes made
        // earlier in this block stay applied.
        try {
            // Update default language
            item.setLabel(defaultLabelField.getValue().trim());
            // The default description is stored as a trimmed string, so a blank one becomes ""
            // here, unlike translation descriptions, which become null.
            item.setDescription(defaultDescriptionField.getValue().trim());

            // Save translations
            List<TranslationLanguageConfig.Language> supportedLanguages = languageConfig.getSupportedLanguages();

            for (TranslationLanguageConfig.Language language : supportedLanguages) {
                String locale = language.locale();
                // Values are trimmed before the emptiness checks, so whitespace counts as empty.
                String label = translationLabelFields.get(locale).getValue().trim();
                String description = translationDescriptionFields.get(locale).getValue().trim();

                // The label decides what happens to the translation. For example, label "Bonjour"
                // with description "  " calls addOrUpdateTranslation with a null description.
                if (!label.isEmpty()) {
                    // Save translation if label is provided
                    service.addOrUpdateTranslation(item, locale, label, description.isEmpty() ? null : description);
                } else {
                    // Remove translation if label is empty
                    if (item.hasTranslation(locale)) {
                        // Only existing translations are removed, so a blank locale that never had
                        // one causes no service call.
                        service.removeTranslation(item, locale);
                    }
                }
            }

            // Save the item
            service.saveItem(item);

            // The success message and SaveEvent follow saveItem, so listeners are notified only
            // after every service call succeeded.
            showSuccess("Translations saved successfully");
            fireEvent(new SaveEvent(this, item));

        } catch (Exception e) {
            // The full stack trace is logged, while the user sees only the exception message.
            log.error("Error saving translations", e);
            showError("Error saving translations: " + e.getMessage());
        }
    }

    private void cancel() {
        // Reloading discards unsaved edits; with no item bound it just clears the fields before
        // CancelEvent fires.
        loadData();
        fireEvent(new CancelEvent(this));
    }

    private void showSuccess(String message) {
        // Success notices stay 3000 ms and error notices 5000 ms, both at the top centre.
        var notification = Notification.show(message, 3000, Notification.Position.TOP_CENTER);
        notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
    }

    private void showError(String message) {
        var notification = Notification.show(message, 5000, Notification.Position.TOP_CENTER);
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
    }

    // Event system
    public void addSaveListener(SaveListener listener) {
        // The listener is wrapped, and the returned registration is not passed back, so it can't
        // be removed through this method.
        addListener(SaveEvent.class, event ->
                listener.onSave(event.getItem()));
    }

    public void addCancelListener(CancelListener listener) {
        addListener(CancelEvent.class, event ->
                listener.onCancel());
    }

    /**
     * Carries the item instance that was just saved; false marks the event as raised on the
     * server, not by the client.
     */
    public static class SaveEvent extends com.vaadin.flow.component.ComponentEvent<ApplicationListItemTranslationEditor> {
        private final ApplicationListItem item;

        public SaveEvent(ApplicationListItemTranslationEditor source, ApplicationListItem item) {
            super(source, false);
            this.item = item;
        }

        public ApplicationListItem getItem() {
            return item;
        }
    }

    /**
     * Fired after the form has been reloaded from the bound item.
     */
    public static class CancelEvent extends com.vaadin.flow.component.ComponentEvent<ApplicationListItemTranslationEditor> {
        public CancelEvent(ApplicationListItemTranslationEditor source) {
            super(source, false);
        }
    }

    @FunctionalInterface
    public interface SaveListener {
        void onSave(ApplicationListItem item);
    }

    @FunctionalInterface
    public interface CancelListener {
        void onCancel();
    }
}
