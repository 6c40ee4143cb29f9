/*
 * Extends DateTimePicker so that, on each attach, it reads the effective locale from the
 * LocaleProvider bean. It applies that locale to the component and, through
 * LocalizedDatePickerI18nFactory, sets localized month names, weekday names and the first day of
 * the week for the date part. Each constructor mirrors a DateTimePicker constructor and then
 * registers the same attach listener.
 */
package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;

import com.vaadin.flow.component.datetimepicker.DateTimePicker;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * Locale-aware variant of {@link DateTimePicker}. See {@link LocalizedDatePicker}.
 */
public class LocalizedDateTimePicker extends DateTimePicker {

    public LocalizedDateTimePicker() {
        init();
    }

    public LocalizedDateTimePicker(String label) {
        super(label);
        init();
    }

    public LocalizedDateTimePicker(LocalDateTime initialDateTime) {
        super(initialDateTime);
        init();
    }

    public LocalizedDateTimePicker(String label, LocalDateTime initialDateTime) {
        super(label, initialDateTime);
        init();
    }

    private void init() {
        // The locale is applied on every attach, so each attach picks up the effective locale at
        // that moment.
        addAttachListener(event -> applyLocale());
    }

    private void applyLocale() {
        Locale locale = ApplicationContextProvider.getBean(LocaleProvider.class).getEffectiveLocale();
        // With no effective locale, the picker keeps the locale and i18n it already had.
        if (locale == null) {
            return;
        }
        setLocale(locale);
        // The current date i18n is passed in so the factory updates it in place and keeps its
        // other texts; a fresh one is created only when none exists.
        setDatePickerI18n(LocalizedDatePickerI18nFactory.create(locale, getDatePickerI18n()));
    }
}
