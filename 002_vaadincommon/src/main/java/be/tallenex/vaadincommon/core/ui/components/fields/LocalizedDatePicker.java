package be.tallenex.vaadincommon.core.ui.components.fields;

import be.tallenex.vaadincommon.core.ApplicationContextProvider;
import be.tallenex.vaadincommon.core.i18n.LocaleProvider;

import com.vaadin.flow.component.datepicker.DatePicker;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Locale;

/**
 * A {@link DatePicker} that applies the effective application locale (as resolved by
 * {@link be.tallenex.vaadincommon.core.i18n.LocaleProvider}) both to its {@link #setLocale(java.util.Locale)}
 * and to its {@link DatePicker.DatePickerI18n} on attach, including month and weekday names and the
 * first day of the week.
 */
public class LocalizedDatePicker extends DatePicker {

    public LocalizedDatePicker() {
        init();
    }

    public LocalizedDatePicker(String label) {
        super(label);
        init();
    }

    public LocalizedDatePicker(LocalDate initialDate) {
        super(initialDate);
        init();
    }

    public LocalizedDatePicker(String label, LocalDate initialDate) {
        super(label, initialDate);
        init();
    }

    private void init() {
        // The locale is applied on every attach rather than in the constructor, so each attach
        // picks up the effective locale at that moment.
        addAttachListener(event -> applyLocale());
    }

    private void applyLocale() {
        Locale locale = ApplicationContextProvider.getBean(LocaleProvider.class).getEffectiveLocale();
        // With no effective locale, the picker keeps its current locale and i18n.
        if (locale == null) {
            return;
        }
        setLocale(locale);
        // The current i18n is passed in, so texts already set on it survive. Only names and the
        // first day of the week are replaced.
        setI18n(LocalizedDatePickerI18nFactory.create(locale, getI18n()));
    }
}
