package be.tallenex.vaadincommon.core.ui.components.fields;

import com.vaadin.flow.component.datepicker.DatePicker;

import java.text.DateFormatSymbols;
import java.time.DayOfWeek;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds a {@link DatePicker.DatePickerI18n} for a given locale, using the JDK's {@link DateFormatSymbols}
 * for month / weekday names and {@link WeekFields} for the first day of the week.
 * <p>
 * The JDK's {@link java.time.DayOfWeek#SUNDAY} has day-of-week value 7; it is normalized to 0, other days
 * keep their value (1=Monday ... 6=Saturday).
 */
final class LocalizedDatePickerI18nFactory {

    private LocalizedDatePickerI18nFactory() {
    }

    static DatePicker.DatePickerI18n create(Locale locale, DatePicker.DatePickerI18n existing) {
        // When an i18n object is given, it is mutated and returned as is; otherwise a fresh one is
        // filled.
        DatePicker.DatePickerI18n i18n = existing != null ? existing : new DatePicker.DatePickerI18n();
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);

        // getMonths can return a thirteenth entry, so only the first twelve are used.
        i18n.setMonthNames(Arrays.asList(symbols.getMonths()).subList(0, 12));
        i18n.setWeekdays(weekdaysFromSunday(symbols.getWeekdays()));
        i18n.setWeekdaysShort(weekdaysFromSunday(symbols.getShortWeekdays()));
        i18n.setFirstDayOfWeek(firstDayOfWeekFor(locale));

        return i18n;
    }

    /**
     * Index 0 of the JDK arrays is unused. The result is Sunday-first, which is the order the
     * picker's weekday lists use.
     */
    private static List<String> weekdaysFromSunday(String[] jdkWeekdays) {
        // DateFormatSymbols indexes: [1]=Sunday, [2]=Monday, ..., [7]=Saturday
        return Arrays.asList(
                jdkWeekdays[1], jdkWeekdays[2], jdkWeekdays[3], jdkWeekdays[4],
                jdkWeekdays[5], jdkWeekdays[6], jdkWeekdays[7]
        );
    }

    private static int firstDayOfWeekFor(Locale locale) {
        DayOfWeek first = WeekFields.of(locale).getFirstDayOfWeek();
        // Example: Locale.US starts on SUNDAY, giving 0. A Monday-first locale such as
        // Locale.FRANCE gives 1.
        return first == DayOfWeek.SUNDAY ? 0 : first.getValue();
    }
}
