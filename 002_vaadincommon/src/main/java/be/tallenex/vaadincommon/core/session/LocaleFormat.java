/*
 * Formats dates, date-times, amounts and percentages as text for one fixed locale. The locale is
 * captured at construction and feeds both the two DecimalFormat instances built once and the
 * DateTimeFormatter built on each date call. The named date methods pick one of the static
 * patterns and delegate to the two pattern-taking format methods. The amount overloads with a
 * currency symbol reuse the plain amount overloads.
 */
package be.tallenex.vaadincommon.core.session;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class LocaleFormat {

    private final Locale locale;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat percentageFormat;

    /**
     * The locale's DecimalFormatSymbols set the separators, so 1234.5 prints as "1,234.50" under a
     * US English locale and as "1.234,50" under a German one. The percentage pattern also keeps
     * two decimals but has no grouping, so the same value gives "1234.50".
     */
    public LocaleFormat(Locale locale) {
        this.locale = locale;
        decimalFormat = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(locale));
        percentageFormat = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(locale));
    }

    /**
     * Takes the JVM default locale as it is when this instance is created, so later changes to the
     * default do not reach it.
     */
    public LocaleFormat() {
        this(Locale.getDefault());
    }

    public static LocaleFormat localeFormat() {
        return new LocaleFormat();
    }

    /**
     * Patterns for DateTimeFormatter.ofPattern: EEEE and MMMM give the full day and month names,
     * and EEE and MMM the short ones, all in this instance's locale.
     */
    public static String DATE_FULL = "EEEE, dd MMMM yyyy";
    public static String DAY_WITHOUT_YEAR = "EEE d MMM";

    public static String DAY_WITH_FULL_YEAR_FORMAT = "EEE d MMM yyyy";
    public static String DATETIME_WITHOUT_YEAR = "EEE d MMM HH:mm";
    public static String DATETIME_FULL = "EEEE, dd MMMM yyyy HH:mm";
    public static String DATETIME = "dd-MM-yyyy HH:mm";
    public static String TIME_ONLY = "HH:mm";

    public String formatDate(LocalDate date) {
        return format(date, DATE_FULL);
    }

    public String formatAsDayWithFullYear(LocalDate date) {
        return format(date, DAY_WITH_FULL_YEAR_FORMAT);
    }

    public String formatAsDateWithoutYear(LocalDate date) {
        return format(date, DAY_WITHOUT_YEAR);
    }

    public String format(LocalDate date, String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        return date.format(formatter);
    }

    public String formatAsFullDateTime(LocalDateTime dateTime) {
        return format(dateTime, DATETIME_FULL);
    }

    public String formatAsDateTime(LocalDateTime dateTime) {
        return format(dateTime, DATETIME);
    }

    /**
     * Drops the time part and reuses the date-only pattern, so hours and minutes never appear.
     */
    public String formatAsDateWithoutYear(LocalDateTime date) {
        return formatAsDateWithoutYear(date.toLocalDate());
    }

    public String formatAsDateTimeWithoutYear(LocalDateTime date) {
        return format(date, DATETIME_WITHOUT_YEAR);
    }

    public String formatAsTimeOnly(LocalDateTime date) {
        return format(date, TIME_ONLY);
    }

    /**
     * A null input gives null instead of an exception, and the four fixed-pattern methods above
     * that call this one pass that null through.
     */
    public String format(LocalDateTime dateTime, String pattern) {
        if (dateTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        return dateTime.format(formatter);
    }

    /**
     * A null input gives null; otherwise the value is rounded to two decimals with DecimalFormat's
     * default HALF_EVEN mode.
     */
    public String formatAmount(Double amount) {
        if (amount == null) {
            return null;
        }
        return decimalFormat.format(amount);
    }

    public String formatAmount(Integer amount) {
        if (amount == null) {
            return null;
        }
        return decimalFormat.format(amount);
    }

    public String formatAmount(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        return decimalFormat.format(amount);
    }

    /**
     * Appends one space and the given symbol after the number, so 1234.5 with "EUR" under a US
     * locale gives "1,234.50 EUR"; a null amount gives null rather than a lone symbol.
     */
    public String formatAmount(Double amount, String currencySymbol) {
        if (amount == null) {
            return null;
        }
        return formatAmount(amount) + " " + currencySymbol;
    }

    public String formatAmount(Integer amount, String currencySymbol) {
        if (amount == null) {
            return null;
        }
        return formatAmount(amount) + " " + currencySymbol;
    }

    public String formatAmount(BigDecimal amount, String currencySymbol) {
        if (amount == null) {
            return null;
        }
        return formatAmount(amount) + " " + currencySymbol;
    }



    /**
     * Prints the number as given, with two decimals and no percent sign; the pattern has no %, so
     * DecimalFormat does not multiply by 100, and 12.5 gives "12.50".
     */
    public String formatPercentage(Double amount) {
        if (amount == null) {
            return null;
        }
        return percentageFormat.format(amount);
    }

    /**
     * Takes a primitive, so unlike the Double overload it has no null case.
     */
    public String formatPercentage(int amount) {
        return percentageFormat.format(amount);

    }
}
