package be.tallenex.vaadincommon.session;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Format dates, times and amounts according to set locale.
 */
public class LocaleFormat {

	private final Locale locale;
	private final DecimalFormat decimalFormat;
	private final DecimalFormat percentageFormat;

	public LocaleFormat(Locale locale) {
		this.locale = locale;
		// Separators come from the locale and there are always two decimals. For example, 1234.5
		// gives "1,234.50" in English and "1.234,50" in Dutch.
		decimalFormat = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(locale));
		// No grouping and no percent sign. The value is not multiplied by 100, so 12.5 gives
		// "12.50".
		percentageFormat = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(locale));
	}

	public LocaleFormat() {
		this(Locale.getDefault());
	}

	public static LocaleFormat localeFormat() {
		return new LocaleFormat();
	}

	// Date formats (every format can be personalized)
	public static String DATE_FULL = "EEEE, dd MMMM yyyy"; // -> Monday, 12 September 2022
	public static String DAY_WITHOUT_YEAR = "EEE d MMM"; // -> Mon 12 Sep
	public static String DAY_WITH_FULL_YEAR_FORMAT = "EEE d MMM yyyy"; // -> Sun 2 Jan 2022
	public static String DATETIME_WITHOUT_YEAR = "EEE d MMM HH:mm"; // -> Fri 3 Jun 15:39
	public static String DATETIME_FULL = "EEEE, dd MMMM yyyy HH:mm"; // -> Monday, 12 September 2022 05:06
	public static String TIME_ONLY = "HH:mm"; // -> 15:06

	/**
	 * @return date in format EEEE, dd MMMM yyyy (example: Thursday, 29 June 2023)
	 */
	public String formatDate(LocalDate date) {
		return format(date, DATE_FULL);
	}

	public String formatAsDayWithFullYear(LocalDate date) {
		return format(date, DAY_WITH_FULL_YEAR_FORMAT);
	}

	public String formatAsDateWithoutYear(LocalDate date) {
		return format(date, DAY_WITHOUT_YEAR);
	}

	/**
	 * Unlike the LocalDateTime overload, a null date is not handled and throws
	 * NullPointerException.
	 */
	public String format(LocalDate date, String pattern) {
		// A formatter is built on each call, so an invalid pattern fails here with
		// IllegalArgumentException.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
		return date.format(formatter);
	}

	/**
	 * @return full datetime in format EEEE, dd MMMM yyyy HH:mm (example: Monday, 12 September 2022 05:06)
	 */
	public String formatAsFullDateTime(LocalDateTime dateTime) {
		return format(dateTime, DATETIME_FULL);
	}

	/**
	 * @return date without year in format EEE d MMM (example: Fri 3 Jun)
	 */
	public String formatAsDateWithoutYear(LocalDateTime date) {
		// Drops the time and delegates to the LocalDate overload.
		return formatAsDateWithoutYear(date.toLocalDate());
	}

	/**
	 * @return date without year in format EEE d MMM HH:mm (example: Fri 3 Jun 15:39)
	 */
	public String formatAsDateTimeWithoutYear(LocalDateTime date) {
		return format(date, DATETIME_WITHOUT_YEAR);
	}

	/**
	 * @return time in format HH:mm (example: 15:06)
	 */
	public String formatAsTimeOnly(LocalDateTime date) {
		return format(date, TIME_ONLY);
	}

	/**
	 * Format dateTime with pattern.
	 *
	 * @return formated dateTime, null if param dateTime is null
	 */
	public String format(LocalDateTime dateTime, String pattern) {
		if (dateTime == null) {
			return null;
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
		return dateTime.format(formatter);
	}

	/**
	 * Every amount overload returns null for a null amount.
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

	public String formatAmount(Double amount, String currencySymbol) {
		if (amount == null) {
			return null;
		}
		// The symbol is appended with no space, so 5.0 and "€" give "5.00€".
		return formatAmount(amount) + currencySymbol;
	}

	public String formatAmount(Integer amount, String currencySymbol) {
		if (amount == null) {
			return null;
		}
		return formatAmount(amount) + currencySymbol;
	}

	public String formatAmount(BigDecimal amount, String currencySymbol) {
		if (amount == null) {
			return null;
		}
		return formatAmount(amount) + currencySymbol;
	}

	public String formatPercentage(Double amount) {
		if (amount == null) {
			return null;
		}
		return percentageFormat.format(amount);
	}

	/**
	 * A primitive int cannot be null, so there is no check.
	 */
	public String formatPercentage(int amount) {
		return percentageFormat.format(amount);
	}

}
