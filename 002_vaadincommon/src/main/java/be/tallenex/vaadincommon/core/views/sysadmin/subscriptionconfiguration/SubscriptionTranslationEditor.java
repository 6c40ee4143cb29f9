/*
 * Builds one form section per configured language for a subscription item's texts and moves those
 * texts between the fields and a list of SubscriptionText values. The constructor decides which
 * fields exist from the target: a name always, a description except for DURATION, and unit plus
 * unit-plural only for DIMENSION. It keeps them in a map keyed by locale. setTranslations and
 * getTranslations copy data into and out of that map. load and saveFor pass the same lists to the
 * translation service for a given id, and besides places the editor next to a general tab.
 */
package be.tallenex.vaadincommon.core.views.sysadmin.subscriptionconfiguration;

import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.data.SubscriptionText;
import be.tallenex.vaadincommon.core.data.SubscriptionTextTarget;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.SubscriptionTranslationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Edits the per-language name, description and unit texts of a subscription
 * item (dimension, addon or duration), one section per language.
 */
public class SubscriptionTranslationEditor extends VerticalLayout {

    /**
     * Fields for one language; description is null for DURATION, and unit and unitPlural are both
     * null unless the target is DIMENSION, so callers must null-check them.
     */
    private record LanguageFields(TextField name, TextArea description, TextField unit,
            TextField unitPlural) {
    }

    /**
     * Keyed by locale in constructor order, which is the order getTranslations emits texts; a
     * repeated locale replaces the earlier entry in the map while both sections stay on screen.
     */
    private final Map<String, LanguageFields> fields = new LinkedHashMap<>();
    private final SubscriptionTextTarget target;
    private final SubscriptionTranslationService translationService;

    /** Fields-only editor tied to no persisted entity ({@link #load}/{@link #saveFor} unsupported). */
    SubscriptionTranslationEditor(SubscriptionTextTarget target, List<TranslationLanguageConfig.Language> languages) {
        this(target, languages, null);
    }

    public SubscriptionTranslationEditor(SubscriptionTextTarget target,
            List<TranslationLanguageConfig.Language> languages,
            SubscriptionTranslationService translationService) {
        this.target = target;
        this.translationService = translationService;
        setPadding(false);
        add(new Paragraph(Translations.translate("subscription-translation.info")));

        for (TranslationLanguageConfig.Language language : languages) {
            add(new H4(language.displayName()));
            FormLayout form = new FormLayout();
            // One column below 500px and two from 500px up; name and description take colspan 2,
            // while unit and unit-plural share one row.
            form.setResponsiveSteps(
                    new FormLayout.ResponsiveStep("0", 1),
                    new FormLayout.ResponsiveStep("500px", 2));

            TextField name = new TextField(Translations.translate("subscription-translation.name"));
            form.add(name, 2);

            TextArea description = null;
            if (target != SubscriptionTextTarget.DURATION) {
                description = new TextArea(Translations.translate("subscription-translation.description"));
                form.add(description, 2);
            }

            TextField unit = null;
            TextField unitPlural = null;
            if (target == SubscriptionTextTarget.DIMENSION) {
                unit = new TextField(Translations.translate("subscription-translation.unit"));
                unitPlural = new TextField(Translations.translate("subscription-translation.unit-plural"));
                form.add(unit, unitPlural);
            }
            add(form);
            // Registered after the section is added, so every on-screen section except a
            // duplicated locale's earlier one is reachable through the map.
            fields.put(language.locale(), new LanguageFields(name, description, unit, unitPlural));
        }
    }

    /**
     * Wraps {@code general} and this translations tab into a single
     * {@link TabSheet}.
     */
    public TabSheet besides(Component general) {
        TabSheet tabs = new TabSheet();
        tabs.setWidthFull();
        tabs.add(Translations.translate("subscription-translation.general"), general);
        tabs.add(Translations.translate("subscription-translation.tab"), this);
        return tabs;
    }

    /** Loads the persisted texts for {@code id} into the fields. */
    public void load(Long id) {
        // Overwrites every field, including languages the service returns nothing for.
        setTranslations(translationService.translationsOf(target, id));
    }

    /** Persists the current fields for {@code id}. */
    public void saveFor(Long id) {
        // Goes through getTranslations, so languages with a blank name are never handed to the
        // service.
        translationService.saveTranslations(target, id, getTranslations());
    }

    /** Loads existing texts into the fields; languages without a text stay empty. */
    public void setTranslations(List<SubscriptionText> translations) {
        fields.forEach((locale, languageFields) -> {
            // A repeated locale in the input uses its first match; a language with no text gets an
            // all-null placeholder, which orEmpty turns into empty strings so values from a
            // previous load are cleared.
            SubscriptionText text = translations.stream()
                    .filter(t -> locale.equals(t.locale()))
                    .findFirst()
                    .orElse(new SubscriptionText(locale, null, null, null, null));
            languageFields.name().setValue(orEmpty(text.name()));
            if (languageFields.description() != null) {
                languageFields.description().setValue(orEmpty(text.description()));
            }
            if (languageFields.unit() != null) {
                languageFields.unit().setValue(orEmpty(text.unit()));
                // unitPlural is created together with unit, so it is non-null here too.
                languageFields.unitPlural().setValue(orEmpty(text.unitPlural()));
            }
        });
    }

    /** The texts to persist; languages with a blank name are skipped. */
    public List<SubscriptionText> getTranslations() {
        List<SubscriptionText> translations = new ArrayList<>();
        fields.forEach((locale, languageFields) -> {
            // Only the name decides inclusion: a language with a blank name but a filled
            // description is dropped, and a kept language may carry empty description or unit
            // strings.
            if (!languageFields.name().getValue().isBlank()) {
                translations.add(new SubscriptionText(
                        locale,
                        languageFields.name().getValue(),
                        languageFields.description() == null ? null : languageFields.description().getValue(),
                        languageFields.unit() == null ? null : languageFields.unit().getValue(),
                        languageFields.unitPlural() == null ? null : languageFields.unitPlural().getValue()));
            }
        });
        return translations;
    }

    TextField nameField(String locale) {
        // An unknown locale makes fields.get return null, so this and the two accessors below
        // throw NullPointerException.
        return fields.get(locale).name();
    }

    Optional<TextArea> descriptionField(String locale) {
        return Optional.ofNullable(fields.get(locale).description());
    }

    Optional<TextField> unitField(String locale) {
        return Optional.ofNullable(fields.get(locale).unit());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
