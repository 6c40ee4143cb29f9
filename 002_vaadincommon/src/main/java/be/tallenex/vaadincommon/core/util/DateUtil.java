/*
 * Static date helpers that bridge legacy java.util Date and Calendar values and java.time types,
 * format and parse them with fixed patterns, compare dates, build calendar ranges and render
 * periods as Dutch duration text. Conversions between Date and java.time go through the system
 * default time zone, and every comparison with "now" uses LocalDate.now(), so results depend on
 * the JVM's zone and clock. The two shared SimpleDateFormat instances are locked on each use,
 * while the DateTimeFormatter fields are used without locking. Day and month names come from the
 * JVM default locale.
 */
package be.tallenex.vaadincommon.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class DateUtil {
    /**
     * SimpleDateFormat keeps parsing and formatting state in the instance, so every use of this
     * shared static is wrapped in synchronized (sdf).
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy");
    /**
     * Full weekday name plus 24-hour time, shared by the ZonedDateTime and LocalDateTime
     * overloads; no zone is printed.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE d MMM yyyy HH:mm");
    /**
     * dateFormatter is built from this value once at class initialisation, so assigning a new
     * pattern later does not change formatDate or format(LocalDate).
     */
    public static String DATE_FORMAT = "EEE d MMM yyyy";
    private static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
    /**
     * Compact zero-padded form: year 2024, month 3, day 5 becomes 20240305.
     */
    private static DateTimeFormatter isoDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    
    /**
     * Locked on each use like sdf; SimpleDateFormat is lenient by default, so an out-of-range day
     * such as 32-1-2024 rolls over into the next month instead of failing.
     */
    private static SimpleDateFormat simpleSdf = new SimpleDateFormat("d-M-yyyy");
    /**
     * No padding on output, so year 2024, month 3, day 5 gives 5-3-2024; parsing accepts one or
     * two digits for day and month.
     */
    private static DateTimeFormatter simpleDateTimeFormatter = DateTimeFormatter.ofPattern("d-M-yyyy");

    public static Date parseSimpleDate(String date) {
        try {
            synchronized (simpleSdf) {
                return simpleSdf.parse(date);
            }
        } catch (ParseException e) {
            // ParseException is checked, so it is rethrown unchecked with the original as its
            // cause.
            throw new RuntimeException(e);
        }
    }
    
    public static String formatSimpleDate(Date date) {
        if (date == null) {
            return null;
        }
        synchronized (simpleSdf) {
            return simpleSdf.format(date);
        }
    }
    
    public static LocalDate parseSimpleLocalDate(String s) {
        // Unlike parseSimpleDate, text that does not match surfaces directly as
        // DateTimeParseException from LocalDate.parse.
        return LocalDate.parse(s, simpleDateTimeFormatter);
    }
    
    public static String formatSimpleDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return simpleDateTimeFormatter.format(date);
    }

    /**
     * Returns null for null input, whereas format(LocalDate) with the same formatter returns the
     * text <NULL>.
     */
    public static String formatDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return dateFormatter.format(date);
    }

    public static String formatISODate(LocalDate date) {
        if (date == null) {
            return null;
        }
        return isoDateFormatter.format(date);
    }

    /**
     * Returns a Calendar in the default zone for the same day at 00:00:00.000; HOUR_OF_DAY is set
     * after HOUR, so the 24-hour field is the one Calendar uses when it recomputes the time.
     */
    static public Calendar getCalendarWithoutTime(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(GregorianCalendar.HOUR, 0);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);
        return calendar;
    }

    public static LocalDate getPreviousDay(LocalDate date) {
        return date.minusDays(1);
    }

    public static LocalDate getNextDay(LocalDate date) {
        return date.plusDays(1);
    }

    /**
     * Null renders as the literal <NULL> rather than null; the shared SimpleDateFormat is locked
     * as in formatSimpleDate.
     */
    public static String format(Date date) {
        if (date == null) return "<NULL>";
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

    /**
     * Prints the wall-clock fields in the value's own zone; nothing is converted to the system
     * zone.
     */
    public static String format(ZonedDateTime date) {
        if (date == null) {
            return "<NULL>";
        }
        return date.format(formatter);
    }

    public static String format(LocalDateTime date) {
        if (date == null) {
            return "<NULL>";
        }
        return date.format(formatter);
    }

    public static String format(LocalDate date) {
        if (date == null) {
            return "<NULL>";
        }
        return date.format(dateFormatter);
    }

    /**
     * Builds a new formatter per call; an invalid pattern throws IllegalArgumentException from
     * ofPattern.
     */
    public static String format(LocalDate date, String pattern) {
        if (date == null) return null;
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Returns a new Date for the start of the same day in the default zone, using the same field
     * resets as getCalendarWithoutTime, so any time of day is dropped.
     */
    public static Date copy(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Inclusive comparison, true when date1 is on or after date2; both arguments must be non-null.
     */
    public static boolean ge(LocalDate date1, LocalDate date2) {
        return date1.isAfter(date2) || date1.equals(date2);
    }

    public static LocalDate addYear(LocalDate date) {
        return date.plusYears(1);
    }

    public static boolean le(LocalDate date1, LocalDate date2) {
        return date1.isBefore(date2) || date1.equals(date2);
    }

    /**
     * Counts days in the half-open range from start up to but excluding end by stepping one day at
     * a time, so a Monday start and Thursday end give 3, and an end on or before start gives 0.
     */
    public static int getDayCount(LocalDate start, LocalDate end) {
        int days = 0;
        for (LocalDate date = start; date.isBefore(end); date = date.plusDays(1)) {
            days++;
        }
        return days;
    }
    
    /**
     * Reads the instant in the system default zone; toLocalDateTime and toLocalDate below use the
     * same zone, so results shift if the JVM zone differs.
     */
    public static ZonedDateTime toZonedDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault());
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static LocalDate toLocalDate(Date date) {
        return toZonedDateTime(date).toLocalDate();
    }

    public static ZonedDateTime toZonedDateTime(LocalDate date, LocalTime time) {
        if (date == null) {
            return null;
        }
        // ZonedDateTime.of moves a local time that falls in a daylight-saving gap forward by the
        // gap length; time must be non-null whenever date is.
        return ZonedDateTime.of(date, time, ZoneId.systemDefault());
    }

    public static LocalDateTime toLocalDateTime(LocalDate date, LocalTime time) {
        if (date == null) {
            return null;
        }
        return LocalDateTime.of(date, time);
    }

    /**
     * Times are dropped so only calendar dates count, each read in its own zone; 23:00 and 01:00
     * the next day give "1 dag" though only two hours apart.
     */
    public static String calculateDifference(ZonedDateTime start, ZonedDateTime end) {
        ZonedDateTime startDate = start.truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime endDate = end.truncatedTo(ChronoUnit.DAYS);

        return calculateDifference(startDate.toLocalDate(), endDate.toLocalDate());
    }

    public static String calculateDifference(LocalDateTime start, LocalDateTime end) {
        LocalDateTime startDate = start.truncatedTo(ChronoUnit.DAYS);
        LocalDateTime endDate = end.truncatedTo(ChronoUnit.DAYS);

        return calculateDifference(startDate.toLocalDate(), endDate.toLocalDate());
    }

    /**
     * Returns the raw Period instead of text; its parts are negative when end is before start,
     * which isMinusOneDay can test.
     */
    public static Period calculateDifferenceInDays(LocalDateTime start, LocalDateTime end) {
        LocalDateTime startDate = start.truncatedTo(ChronoUnit.DAYS);
        LocalDateTime endDate = end.truncatedTo(ChronoUnit.DAYS);

        return Period.between(startDate.toLocalDate(), endDate.toLocalDate());
    }

    /**
     * Builds from the smallest unit up, prefixing months and then years, so the text reads years,
     * months, days; zero parts are omitted and each part is made absolute, so P1Y2M1D and
     * P-1Y-2M-1D both give "1 jaar, 2 maanden, 1 dag", and a zero period gives an empty string.
     */
    public static String formatPeriod(Period period) {
        String duration = "";
        int years = Math.abs(period.getYears());
        int months = Math.abs(period.getMonths());
        int days = Math.abs(period.getDays());

        if (days > 0) {
            duration = formatDays(days);
        }

        if (months > 0) {
            duration = formatMonths(months) + (StringUtils.isEmpty(duration) ? "" : ", " + duration);
        }

        if (years > 0) {
            duration = formatYears(years) + (StringUtils.isEmpty(duration) ? "" : ", " + duration);
        }
        return duration;
    }
    
    /**
     * Matches only the exact parts 0 years, 0 months and 1 day, so a period of 1 month and 1 day
     * returns false.
     */
    public static boolean isOneDay(Period period) {
        return period.getYears() == 0 && period.getMonths() == 0 && period.getDays() == 1;
    }
    
    public static boolean isMinusOneDay(Period period) {
        return period.getYears() == 0 && period.getMonths() == 0 && period.getDays() == -1;
    }

    /**
     * Period.between counts whole months first and the leftover days after, so the text follows
     * calendar months rather than a fixed day count.
     */
    public static String calculateDifference(LocalDate start, LocalDate end) {
        Period period = Period.between(start, end);
        return formatPeriod(period);
    }

    /**
     * Singular unit word only for exactly 1; formatPeriod passes absolute values and skips zero,
     * so only positive counts reach these helpers from there.
     */
    private static String formatDays(int days) {
        if (days == 1) {
            return String.format("%d dag", days);
        } else {
            return String.format("%d dagen", days);
        }
    }

    private static String formatMonths(int maanden) {
        if (maanden == 1) {
            return String.format("%d maand", maanden);
        } else {
            return String.format("%d maanden", maanden);
        }
    }

    private static String formatYears(int jaren) {
        if (jaren == 1) {
            return String.format("%d jaar", jaren);
        } else {
            return String.format("%d jaren", jaren);
        }
    }
    
    /**
     * Compares each value's local date in its own zone, without converting both to a common zone.
     */
    public static boolean isSameDay(ZonedDateTime zdt1, ZonedDateTime zdt2) {
        return zdt1.toLocalDate().equals(zdt2.toLocalDate());
    }

    public static boolean isSameDay(LocalDateTime zdt1, LocalDateTime zdt2) {
        return zdt1.toLocalDate().equals(zdt2.toLocalDate());
    }
    
    public static boolean isSameDay(LocalDate d1, LocalDate d2) {
        return d1.equals(d2);
    }
    
    /**
     * Null-tolerant through Objects.equals: two nulls are equal, and one null against a date is
     * not.
     */
    public static boolean isEqual(LocalDate date1, LocalDate date2) {
        return Objects.equals(date1, date2);
    }
    
    public static boolean isNotEqual(LocalDate date1, LocalDate date2) {
        return !isEqual(date1, date2);
    }
    
    public static boolean isEqual(LocalDateTime date1, LocalDateTime date2) {
        return Objects.equals(date1, date2);
    }

    public static boolean isNotEqual(LocalDateTime date1, LocalDateTime date2) {
        return !isEqual(date1, date2);
    }

    public static boolean isSunday(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /**
     * Inclusive on both ends, from today through today plus x, so x = 0 accepts only today and
     * past dates always give false.
     */
    public static boolean isWithinNextDays(LocalDate date, int x) {
        if (x < 0) {
            throw new IllegalArgumentException("Number of days (x) must be non-negative.");
        }
        LocalDate today = LocalDate.now();
        LocalDate limitDate = today.plusDays(x);
        return !date.isBefore(today) && !date.isAfter(limitDate);
    }

    /**
     * Positive for future dates, negative for past ones and zero for today, with today taken in
     * the system default zone.
     */
    public static long daysBetweenTodayAnd(LocalDate givenDate) {
        LocalDate today = LocalDate.now();
        return ChronoUnit.DAYS.between(today, givenDate);
    }

    /**
     * Compares only the local date part against LocalDate.now() in the system zone; a
     * ZonedDateTime keeps its own zone's date.
     */
    public static boolean isToday(ZonedDateTime date) {
        return isSameDay(date.toLocalDate(), LocalDate.now());
    }

    public static boolean isToday(LocalDateTime date) {
        return isSameDay(date.toLocalDate(), LocalDate.now());
    }

    /**
     * Date-only comparison, so any time earlier today is not in the past; isInFuture likewise
     * treats today as not in the future.
     */
    public static boolean isInPast(ZonedDateTime date) {
        return date.toLocalDate().isBefore(LocalDate.now());
    }

    public static boolean isInPast(LocalDateTime date) {
        return date.toLocalDate().isBefore(LocalDate.now());
    }

    public static boolean isInFuture(ZonedDateTime date) {
        return date.toLocalDate().isAfter(LocalDate.now());
    }

    public static boolean isInFuture(LocalDateTime date) {
        return date.toLocalDate().isAfter(LocalDate.now());
    }

    public static ZonedDateTime toZonedDateTime(LocalDateTime selectedDateTime) {
        return selectedDateTime.atZone(ZoneId.systemDefault());
    }

    public static LocalDateTime toLocalDateTime(ZonedDateTime zonedDateTime) {
        if (zonedDateTime == null) {
            return null;
        }        
        return zonedDateTime.toLocalDateTime();
    }

    public static LocalDate addDays(LocalDate date, int days) {
        return date.plusDays(days);
    }    

    /**
     * Gives the same half-open count as getDayCount, but builds the full list of dates first.
     */
    public static int getLengthInDays(LocalDate startDate, LocalDate endDate) {
        return getDates(startDate, endDate).size();
    }

    public static List<LocalDate> getDates(LocalDate startDate, LocalDate endDate) {
        List<LocalDate> datesInRange = new ArrayList<>();

        // End date is excluded: a Monday start and Thursday end yield Monday, Tuesday and
        // Wednesday; the list is empty when end is not after start.
        for (LocalDate date = startDate; date.isBefore(endDate); date = date.plusDays(1)) {
            datesInRange.add(date);
        }

        return datesInRange;
    }

    /**
     * First day of month 1 of the year; getYearEnd gives the last day of month 12.
     */
    public static LocalDate getYearStart(int year) {
        return getMonthStart(year, 1);
    }
    
    public static LocalDate getYearEnd(int year) {
        return getMonthEnd(year, 12);
    }
    
    public static LocalDate getQuarterStart(int year, int quarter) {
        // We easily start from a monthly granularity, so get the first month 
        // of the desired quarter
        int month;
        // Quarter 2 maps to month 4 and so to its first day; values outside 1 to 4 throw
        // IllegalArgumentException before any date is built.
        if (quarter == 1) {
            month = 1;
        } else if (quarter == 2) {
            month = 4;
        } else if (quarter == 3) {
            month = 7;
        } else if (quarter == 4) {
            month = 10;
        } else {
            throw new IllegalArgumentException("Quarter " + quarter + " is invalid");
        }        
        return getMonthStart(year, month);
    }
    
    public static LocalDate getQuarterEnd(int year, int quarter) {
        // We easily start from a monthly granularity, so get the last month 
        // of the desired quarter
        int month;
        // Quarter 1 maps to month 3, so the result is the 31st of month 3; month length comes from
        // YearMonth.
        if (quarter == 1) {
            month = 3;
        } else if (quarter == 2) {
            month = 6;
        } else if (quarter == 3) {
            month = 9;
        } else if (quarter == 4) {
            month = 12;
        } else {
            throw new IllegalArgumentException("Quarter " + quarter + " is invalid");
        }        
        return getMonthEnd(year, month);
    }    
    
    /**
     * YearMonth.of rejects a month outside 1 to 12 with DateTimeException.
     */
    public static LocalDate getMonthStart(int year, int month) {
        return YearMonth.of(year, month).atDay(1);
    }
    
    /**
     * atEndOfMonth accounts for month length and leap years, so month 2 gives the 28th or the
     * 29th.
     */
    public static LocalDate getMonthEnd(int year, int month) {
        return YearMonth.of(year, month).atEndOfMonth();
    }

    public static LocalDateTime getDayStart(LocalDate date) {
        return date.atStartOfDay();
    }
    
    /**
     * LocalTime.MAX is 23:59:59.999999999, so a range from getDayStart to this value covers the
     * whole day inclusively.
     */
    public static LocalDateTime getDayEnd(LocalDate date) {
        return date.atTime(LocalTime.MAX);
    }
    
    /**
     * Returns null for null instead of throwing.
     */
    public static LocalDate getLocalDate(LocalDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return dateTime.toLocalDate();
    }
    
    public static LocalDate getLocalDate(ZonedDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return dateTime.toLocalDate();
    }

}
