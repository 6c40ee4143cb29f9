/*
 * Edits an item's default label and description together with one label and description per
 * supported language, and saves them through the list service. Construction builds a field pair
 * for each configured locale and stores the pairs in maps keyed by locale. setItem loads a DTO
 * into the fields, and save validates the input, builds the translation list, writes it onto the
 * DTO and calls the service. If anything in that step throws, the DTO's previous values are
 * restored; on success a SaveEvent is fired. Cancel reloads the fields from the DTO and fires a
 * CancelEvent, and callers subscribe through the two listener interfaces.
 */
package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor component for managing translations of an application list item.
 * Provides input fields for the default label/description and translations for each supported language.
 */
public class ApplicationListItemTranslationEditor extends VerticalLayout {

    private static final Logger log = LoggerFactory.getLogger(ApplicationListItemTranslationEditor.class);

    private final ApplicationListService service;
    private final TranslationLanguageConfig languageConfig;

    /**
     * The item being edited, null until setItem is called; save changes this object in place.
     */
    private ApplicationListItemEditDTO dto;

    // Default label/description fields (English)
    private TextField defaultLabelField;
    private TextArea defaultDescriptionField;

    // Translation fields per locale
    private final Map<String, TextField> translationLabelFields = new HashMap<>();
    /**
     * Both maps are keyed by locale. If a locale appears twice in the config, the map keeps the
     * last field pair, yet both forms are added to the layout.
     */
    private final Map<String, TextArea> translationDescriptionFields = new HashMap<>();

    private Button saveButton;
    private Button cancelButton;

    public ApplicationListItemTranslationEditor(ApplicationListService service,
                                                 TranslationLanguageConfig languageConfig) {
        this.service = service;
        this.languageConfig = languageConfig;

        createUI();
    }

    private void createUI() {
        setPadding(true);
        setSpacing(true);
        setWidthFull();

        // Default language section
        add(new H3("Default Language (English)"));

        FormLayout defaultForm = new FormLayout();
        // One column below a 500px width and two above it; each field spans 2, so it always fills
        // a whole row.
        defaultForm.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2)
        );

        defaultLabelField = new TextField("Label");
        defaultLabelField.setId("application-list-item-translation-default-label");
        // Only marks the field visually as required, while save performs the actual empty check.
        defaultLabelField.setRequired(true);
        defaultLabelField.setWidthFull();

        defaultDescriptionField = new TextArea("Description");
        defaultDescriptionField.setWidthFull();
        defaultDescriptionField.setHeight("100px");

        defaultForm.add(defaultLabelField, 2);
        defaultForm.add(defaultDescriptionField, 2);
        add(defaultForm);

        // Translation sections for each language
        for (var language : languageConfig.getSupportedLanguages()) {
            // The locale is both the map key and the suffix of the label field id. loadData and
            // save look fields up by the locales the config returns at that time, so those must
            // match the locales present at construction.
            String locale = language.locale();
            String name = language.displayName();

            add(new H3(name + " (" + locale.toUpperCase() + ")"));

            FormLayout translationForm = new FormLayout();
            translationForm.setResponsiveSteps(
                    new FormLayout.ResponsiveStep("0", 1),
                    new FormLayout.ResponsiveStep("500px", 2)
            );

            TextField labelField = new TextField("Label");
            labelField.setId("application-list-item-translation-label-" + locale);
            labelField.setWidthFull();
            labelField.setPlaceholder("Enter " + name + " translation");

            TextArea descriptionField = new TextArea("Description");
            descriptionField.setWidthFull();
            descriptionField.setHeight("100px");
            descriptionField.setPlaceholder("Enter " + name + " description");

            translationLabelFields.put(locale, labelField);
            translationDescriptionFields.put(locale, descriptionField);

            translationForm.add(labelField, 2);
            translationForm.add(descriptionField, 2);
            add(translationForm);
        }

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);

        saveButton = new Button("Save", e -> save());
        saveButton.setId("application-list-item-translations-save");
        saveButton.addThemeVariants(ButtonVariant.PRIMARY);

        cancelButton = new Button("Cancel", e -> cancel());

        buttonLayout.add(saveButton, cancelButton);
        add(buttonLayout);
    }

    /**
     * Passing null clears every field, and save then refuses with "No item selected".
     */
    public void setItem(ApplicationListItemEditDTO dto) {
        this.dto = dto;
        loadData();
    }

    private void loadData() {
        if (dto == null) {
            clearFields();
            return;
        }

        // Load default values
        defaultLabelField.setValue(dto.getLabel() != null ? dto.getLabel() : "");
        defaultDescriptionField.setValue(dto.getDescription() != null ? dto.getDescription() : "");

        // Load translations for each language
        for (var language : languageConfig.getSupportedLanguages()) {
            String locale = language.locale();
            ApplicationListItemTranslationDTO translation = findTranslation(locale);

            TextField labelField = translationLabelFields.get(locale);
            TextArea descriptionField = translationDescriptionFields.get(locale);

            // A locale without a stored translation gets cleared fields, so values from a previous
            // item do not remain.
            if (translation != null) {
                labelField.setValue(translation.getLabel() != null ? translation.getLabel() : "");
                descriptionField.setValue(translation.getDescription() != null ? translation.getDescription() : "");
            } else {
                labelField.clear();
                descriptionField.clear();
            }
        }
    }

    /**
     * Returns the first translation whose locale matches; locale.equals also copes with
     * translations whose locale is null.
     */
    private ApplicationListItemTranslationDTO findTranslation(String locale) {
        if (dto == null || dto.getTranslations() == null) {
            return null;
        }
        return dto.getTranslations().stream()
                .filter(t -> locale.equals(t.getLocale()))
                .findFirst()
                .orElse(null);
    }

    private void clearFields() {
        defaultLabelField.clear();
        defaultDescriptionField.clear();
        for (var field : translationLabelFields.values()) {
            field.clear();
        }
        for (var field : translationDescriptionFields.values()) {
            field.clear();
        }
    }

    private void save() {
        if (dto == null) {
            showError("No item selected");
            return;
        }

        // Validate default label
        if (defaultLabelField.getValue().trim().isEmpty()) {
            showError("Default label is required");
            defaultLabelField.focus();
            return;
        }

        // Validate translations and collect those to send (a description requires a label)
        List<ApplicationListItemTranslationDTO> sent = new ArrayList<>();
        for (var language : languageConfig.getSupportedLanguages()) {
            String locale = language.locale();
            String label = translationLabelFields.get(locale).getValue().trim();
            String description = translationDescriptionFields.get(locale).getValue().trim();

            // A description without a label stops the save at the first such language in config
            // order and focuses that label.
            if (label.isEmpty() && !description.isEmpty()) {
                showError(Translations.translate("application.list.item.translation.labelRequired", language.displayName()));
                translationLabelFields.get(locale).focus();
                return;
            }

            ApplicationListItemTranslationDTO existing = findTranslation(locale);
            // A translation is sent when its label is filled or when one already existed for the
            // locale. An existing translation whose label was cleared is therefore sent with an
            // empty label, while untouched empty locales are not sent at all.
            if (!label.isEmpty() || existing != null) {
                var translationDTO = new ApplicationListItemTranslationDTO();
                translationDTO.setLocale(locale);
                translationDTO.setLabel(label);
                // An empty translation description is sent as null, whereas the default
                // description is stored as the trimmed string even when it is empty.
                translationDTO.setDescription(description.isEmpty() ? null : description);
                sent.add(translationDTO);
            }
        }

        // Keep the previous state to restore it if saving fails.
        var previousLabel = dto.getLabel();
        var previousDescription = dto.getDescription();
        var previousTranslations = dto.getTranslations();
        // The try also covers saved and fireEvent, so an exception from a SaveEvent listener
        // restores the previous values too and shows the error.
        try {
            dto.setLabel(defaultLabelField.getValue().trim());
            dto.setDescription(defaultDescriptionField.getValue().trim());
            dto.setTranslations(sent);

            // The service's return value is not used, and the editor keeps working on the same DTO
            // object.
            service.save(dto);

            dto.setTranslations(saved(previousTranslations, sent));

            showSuccess("Translations saved successfully");
            fireEvent(new SaveEvent(this, dto));
        } catch (Exception e) {
            dto.setLabel(previousLabel);
            dto.setDescription(previousDescription);
            dto.setTranslations(previousTranslations);
            log.error("Error saving translations", e);
            showError("Error saving translations: " + e.getMessage());
        }
    }

    /**
     * Returns the translations after a successful save: translations the editor has no field
     * for are kept, sent ones with an empty label are dropped.
     */
    private static List<ApplicationListItemTranslationDTO> saved(
            List<ApplicationListItemTranslationDTO> previous,
            List<ApplicationListItemTranslationDTO> sent) {
        // For example, previous [de, fr, xx] and sent [de "Hallo", fr ""] keep xx because no sent
        // entry has that locale. de is then added, and fr is dropped for its empty label, giving
        // [xx, de].
        var result = new ArrayList<ApplicationListItemTranslationDTO>();
        if (previous != null) {
            previous.stream()
                    .filter(kept -> sent.stream().noneMatch(t -> t.getLocale().equals(kept.getLocale())))
                    .forEach(result::add);
        }
        sent.stream().filter(t -> !t.getLabel().isEmpty()).forEach(result::add);
        return result;
    }

    private void cancel() {
        // Discards unsaved edits by reloading from the DTO, which holds the last saved or restored
        // values.
        loadData(); // Reset to original values
        fireEvent(new CancelEvent(this));
    }

    private void showSuccess(String message) {
        // Success notices last 3000 ms, while error notices last 5000 ms.
        Notification notification = Notification.show(message, 3000, Notification.Position.TOP_CENTER);
        notification.addThemeVariants(NotificationVariant.SUCCESS);
    }

    private void showError(String message) {
        Notification notification = Notification.show(message, 5000, Notification.Position.TOP_CENTER);
        notification.addThemeVariants(NotificationVariant.ERROR);
    }

    // Event classes
    public static class SaveEvent extends ComponentEvent<ApplicationListItemTranslationEditor> {
        private final ApplicationListItemEditDTO dto;

        public SaveEvent(ApplicationListItemTranslationEditor source, ApplicationListItemEditDTO dto) {
            // false marks the event as raised on the server, not by the client.
            super(source, false);
            this.dto = dto;
        }

        public ApplicationListItemEditDTO getDto() {
            return dto;
        }
    }

    public static class CancelEvent extends ComponentEvent<ApplicationListItemTranslationEditor> {
        public CancelEvent(ApplicationListItemTranslationEditor source) {
            super(source, false);
        }
    }

    public void addSaveListener(SaveListener listener) {
        // Adapts the simple listener to a component listener that unwraps the DTO from the event.
        addListener(SaveEvent.class, (ComponentEventListener<SaveEvent>) e -> listener.onSave(e.getDto()));
    }

    public void addCancelListener(CancelListener listener) {
        addListener(CancelEvent.class, (ComponentEventListener<CancelEvent>) e -> listener.onCancel());
    }

    @FunctionalInterface
    public interface SaveListener {
        void onSave(ApplicationListItemEditDTO dto);
    }

    @FunctionalInterface
    public interface CancelListener {
        void onCancel();
    }
}
