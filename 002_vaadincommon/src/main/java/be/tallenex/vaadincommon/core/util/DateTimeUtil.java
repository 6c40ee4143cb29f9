/*
 * Static helpers for date and time work, mostly on ZonedDateTime and LocalDate with bridges to the
 * legacy Date, TimeZone and Calendar types. They convert between these types, compare values with
 * null handling, snap a value to the start or end of a second, minute, hour, day, month or year,
 * add units, and move between "H:mm" strings and minute counts. No state is shared. Methods
 * without a zone argument use the JVM's system default zone through now() or today(), so their
 * results depend on where the program runs.
 */
package be.tallenex.vaadincommon.core.util;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class DateTimeUtil {

    public static ZonedDateTime createZonedDateTime(String datetime, ZoneOffset zoneOffset) {
        // Instant.parse only accepts an ISO-8601 instant with a UTC designator, such as
        // "2020-01-01T10:00:00Z". The local date-time is then rebuilt at the offset, so the result
        // is the same instant viewed in that offset.
        Instant instant = Instant.parse(datetime);
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zoneOffset);
        ZoneId fromTimeZone = ZoneId.of(zoneOffset.getId());
        return localDateTime.atZone(fromTimeZone);
    }

    public static ZonedDateTime convertToTimeZone(ZonedDateTime zonedDateTime, TimeZone targetTimeZone) {
        if (zonedDateTime == null) return null;
        // The zone is rebuilt from the TimeZone ID, and withZoneSameInstant keeps the instant
        // while changing the wall-clock fields.
        ZoneId toTimeZone = ZoneId.of(targetTimeZone.getID());
        return zonedDateTime.withZoneSameInstant(toTimeZone);
    }

    public static Date toDate(ZonedDateTime zonedDateTime) {
        if (zonedDateTime == null) return null;
        return Date.from(zonedDateTime.toInstant());
    }

    /**
     * @param date created date
     * @return true if the created date is today
     */
    public static boolean isToday(ZonedDateTime date) {
        // "Today" is judged in the argument's own zone, not the system default, so a value in a
        // far-off zone is compared with that zone's current date.
        return isSameDay(ZonedDateTime.now(date.getZone()), date);
    }
    
    public static boolean isPast(ZonedDateTime date) {
        // Both checks compare instants against the system-default now. A null date yields false
        // from lt/gt, so it is neither past nor future.
        return lt(date, now());
    }
    
    public static boolean isFuture(ZonedDateTime date) {
        return gt(date, now());
    }
    
    public static boolean isPast(LocalDate date) {
        // Compares against the system-default date. A null date yields false.
        return lt(date, today());
    }
    
    public static boolean isFuture(LocalDate date) {
        return gt(date, today());
    }

    public static boolean isSameDay(final ZonedDateTime zonedDateTime1, final ZonedDateTime zonedDateTime2) {
        // Each value's calendar date is taken in its own zone. Two values for the same instant in
        // different zones can therefore fall on different days.
        return zonedDateTime1.toLocalDate().equals(zonedDateTime2.toLocalDate());
    }

    public static boolean isSameDay(final LocalDate zonedDateTime1, final LocalDate zonedDateTime2) {
        return zonedDateTime1.equals(zonedDateTime2);
    }

    public static ZonedDateTime toZonedDateTime(Date date) {
        if (date == null) return null;
        // The instant is kept and shown in the system default zone.
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static ZonedDateTime getStartOfCurrentMinute() {
        return DateTimeUtil.getStartOfMinute(ZonedDateTime.now());
    }

    public static ZonedDateTime createZonedDateTime(Date date, TimeZone timeZone) {
        // A null zone falls back to the system default zone. A null date yields null on either
        // path.
        if (timeZone == null) {
            return toZonedDateTime(date);
        }
        return createZonedDateTime(date, timeZone.getID());
    }

    public static ZonedDateTime createZonedDateTime(final Date date, final String zoneId) {
        if (date == null) {
            return null;
        }
        // The null date check comes first, so a null date with a null zone still returns null
        // instead of failing.
        if (zoneId == null) {
            throw new AssertionError();
        }
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.of(zoneId));
    }
    
    public static long minDiff(ZonedDateTime zdt1, ZonedDateTime zdt2){
        if(zdt1 == null || zdt2 == null) return 0;
        return minDiff(zdt1, zdt2, true);
    }
    
    public static long minDiff(ZonedDateTime zdt1, ZonedDateTime zdt2, boolean absolute){
        if(zdt1 == null || zdt2 == null) return 0;
        // Duration.between(zdt2, zdt1) is zdt1 minus zdt2, truncated toward zero to whole minutes.
        // For example, zdt1 10:05:30 and zdt2 10:00 give 5, and the reverse order gives -5, or 5
        // when absolute.
        long result =  Duration.between(zdt2, zdt1).toMinutes();
        
        if(absolute){
            if(result < 0){
                result *= -1;
            }
        }
        
        return result;
    }

    public static ZonedDateTime getEndOfToday(String timeZoneId) {
        // The end of the day is computed on the current wall-clock date in the named zone, not in
        // the system default zone.
        return DateTimeUtil.getEndOfDay(ZonedDateTime.now(ZoneId.of(timeZoneId)));
    }
    
    public static ZonedDateTime getEndOfToday(TimeZone timeZone) {
        return DateTimeUtil.getEndOfDay(ZonedDateTime.now(ZoneId.of(timeZone.getID())));
    }
    
    public static ZonedDateTime createCurrentZonedDateTime(String timeZoneId){
        return ZonedDateTime.now(ZoneId.of(timeZoneId));
    }

    public static ZonedDateTime createCurrentZonedDateTime(TimeZone timeZone){
        return ZonedDateTime.now(ZoneId.of(timeZone.getID()));
    }

    public static boolean eq( final ZonedDateTime zdt1, final ZonedDateTime zdt2 ) {
        // Two nulls count as equal and one null as unequal. isEqual compares instants, so 12:00Z
        // and 13:00+01:00 are equal.
        if(zdt1 == null && zdt2 == null){
            return true;
        }
        
        if(zdt1 != null && zdt2 != null){
            return zdt1.isEqual(zdt2);
        }
        
        return false;
    }
    
    public static boolean eq(final LocalDate zdt1, final LocalDate zdt2) {
        if (zdt1 == null && zdt2 == null) {
            return true;
        }

        if (zdt1 != null && zdt2 != null) {
            return zdt1.isEqual(zdt2);
        }

        return false;
    }
    
    public static boolean gt(final ZonedDateTime date1, final ZonedDateTime date2) {
        // Any null argument yields false in gt, gte, lt and lte, so, unlike eq, gte(null, null) is
        // false.
        if ( date1 == null ) {
            return false;
        }
        if ( date2 == null ) {
            return false;
        }
        return date1.isAfter(date2);
    }

    public static boolean gt(final LocalDate date1, final LocalDate date2) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }
        return date1.isAfter(date2);
    }

    public static boolean gte(final ZonedDateTime date1, final ZonedDateTime date2) {
        if ( date1 == null ) {
            return false;
        }
        if ( date2 == null ) {
            return false;
        }
        // gte and lte combine the strict test with isEqual, which compares instants and ignores
        // zones.
        return date1.isAfter(date2) || date1.isEqual(date2);
    }

    public static boolean gte(final LocalDate date1, final LocalDate date2) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }
        return date1.isAfter(date2) || date1.isEqual(date2);
    }

    public static boolean lt(final ZonedDateTime date1, final ZonedDateTime date2) {
        if ( date1 == null ) {
            return false;
        }
        if ( date2 == null ) {
            return false;
        }
        return date1.isBefore(date2);
    }

    public static boolean lt(final LocalDate date1, final LocalDate date2) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }
        return date1.isBefore(date2);
    }
    

    public static boolean lte(final ZonedDateTime date1, final ZonedDateTime date2) {
        if ( date1 == null ) {
            return false;
        }
        if ( date2 == null ) {
            return false;
        }
        return date1.isBefore(date2) || date1.isEqual(date2);
    }

    public static boolean lte(final LocalDate date1, final LocalDate date2) {
        if (date1 == null) {
            return false;
        }
        if (date2 == null) {
            return false;
        }
        return date1.isBefore(date2) || date1.isEqual(date2);
    }
    
     public static Long millisDiff(ZonedDateTime zdt1, ZonedDateTime zdt2){
         // The result is zdt2 minus zdt1, the opposite order to minDiff. Neither argument is
         // null-checked.
         Duration duration = Duration.between(zdt1.toInstant(), zdt2.toInstant());
         
         return duration.toMillis();
     }
     
     public static Long dayDiff(LocalDate firstDate, LocalDate secondDate) {
    	 // The result is positive when secondDate is later: 1 Jan to 3 Jan gives 2.
    	 return ChronoUnit.DAYS.between(firstDate, secondDate);
     }

     public static boolean betweenOrEquals(ZonedDateTime date,
        ZonedDateTime start, ZonedDateTime end) {   
            // Both bounds are inclusive. Any null argument makes gte or lte false, so the result
            // is false.
            return gte(date, start) && lte(date, end);
        }
     
     public static String format(ZonedDateTime zdt, String pattern) {
    	  // A new formatter is built from the pattern on every call. Fields are printed in the
    	  // value's own zone.
    	  DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
    	  return dateTimeFormatter.format(zdt);
     }

    /**
     * Don't use this method.
     * @param date the date to take the time from
     * @return the time formatted as HH:mm
     */
    @Deprecated
     public static String getTime(Date date) {      
        return format(date, "HH:mm");
     }

     public static String getTime(ZonedDateTime date) {
         // The hour is zero-padded: 9:05 gives "09:05".
         return format(date, "HH:mm");
     }

    @Deprecated
    public static String format(Date date, String format) {
        // SimpleDateFormat prints the Date in the JVM default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        return fmt.format(date);
    }
    
    public static ZonedDateTime getStartOfToday(){ 
      return getStartOfDay(now());
    }   
    
    public static ZonedDateTime getStartOfYesterday(){
      // The result is the start of today minus one day, so it is midnight yesterday in the system
      // default zone.
      return getTimeOfDaysAgo(1);
    }
    
    public static ZonedDateTime getStartOfTwoDaysAgo(){
      return getTimeOfDaysAgo(2);
    }

    public static ZonedDateTime getTimeOfTwoDaysAgo(){
        return getTimeOfDaysAgo(2);
    }
    
    public static ZonedDateTime getTimeOfDaysAgo(int daysAgo){
      // The start of today is taken first, and minusDays keeps the local time. A daysAgo of 0
      // gives the start of today.
      return getStartOfDay(now()).minusDays(daysAgo);
    }
    
    public static ZonedDateTime getEndOfToday(){      
      return getEndOfDay(now());
    } 
    
    /**
     * @return The current zoned date time. (ZoneId.systemDefault()) is used.
     */
    public static ZonedDateTime now(){
      return ZonedDateTime.now();
    }

    public static ZonedDateTime now(TimeZone timeZone) {
        // TimeZone.toZoneId maps the legacy zone to its java.time equivalent.
        return ZonedDateTime.now(timeZone.toZoneId());
    }

    public static ZonedDateTime oneMonthAgo(TimeZone timeZone){
        // plusMonths(-1) clamps to the last valid day: 31 March becomes 28 or 29 February.
        return addMonth(now(timeZone), -1);
    }


    public static int getHours(String time) {
        return getTimePart(time, 0);
    }

    public static int getMinutes(String time) {
        return getTimePart(time, 1);
    }

    /**
     * Index 0 selects hours and 1 selects minutes. The text is split on ':', and when there is no
     * colon and more than two characters, the last two characters are read as minutes. For
     * example, "930" gives 9 and 30, and "1230" gives 12 and 30.
     */
    private static int getTimePart(String time, int i){
        String[] timeValues = time.split(":");

        if(timeValues.length == 1 && time.length() > 2){
            if(i == 0){
                // hours
                return Integer.parseInt(time.substring(0, time.length() - 2));
            }else if(i == 1){
                // minutes
                return Integer.parseInt(time.substring(time.length() - 2, time.length()));
            }
        }

        // A part that is absent or empty reads as 0: "7" gives 7 hours and 0 minutes, and ":30"
        // gives 0 hours and 30 minutes. Non-numeric text throws NumberFormatException.
        if(i < timeValues.length){
            String strPart = timeValues[i];
            if(strPart != null && !strPart.equals("")){
                return Integer.parseInt(strPart);
            }
        }

        return 0;
    }

    public static Integer parseMinutesFromTime(String time) {
        if (StringUtils.isEmpty(time)) {
            return null;
        }
        boolean negative = false;
        // The sign is taken from the text, not from the parsed hours. With "-0:30" the hours parse
        // as 0, yet the result must still be -30.
        if (time.length() > 0 && time.substring(0, 1).equals("-")) {
            negative = true;
        }
        int hours = DateTimeUtil.getHours(time);
        int minutes = DateTimeUtil.getMinutes(time);

        // The absolute values are taken so that "-1:30" (hours -1, minutes 30) totals 90 before
        // the sign is applied, giving -90.
        hours = Math.abs(hours);
        minutes = Math.abs(minutes);

        Integer totalMinutes = hours * 60 + minutes;
        if (negative) {
            totalMinutes = totalMinutes * -1;
        }
        return totalMinutes;
    }

    public static LocalDate today() {
        return now().toLocalDate();
    }

    public static LocalDate toLocalDate(ZonedDateTime zonedDateTime) {
        if (zonedDateTime == null) return null;
        return zonedDateTime.toLocalDate();
    }

    public static int getTimeAsMinutes(ZonedDateTime startAsZonedDateTime) {
        // The time is formatted as "HH:mm" in the value's zone and parsed back, so 09:45 gives
        // 585. Seconds are dropped.
        Integer minutes = DateTimeUtil.parseMinutesFromTime(DateTimeUtil.getTime(startAsZonedDateTime));
        return minutes == null ? 0 : minutes;
    }

    public static TimeZone getZoneId(ZonedDateTime start){
        if(start == null){
            return null;
        }
        // The TimeZone is built from the value's ZoneId. A null input returns null instead.
        return TimeZone.getTimeZone(start.getZone());
    }

    /**
     *
     * @param date the date where you want to strip the time from
     * @return a new date object with remaining date part (time set to midnight in default timezone)
     */
    public static Date removeTime(Date date) {
        if (date == null) {
            return null;
        } else {
            LocalDate localDate = date.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            // The date is taken in the default zone and converted back to the start of that day in
            // the same zone.
            return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
    }

    /**
     * Given a time/datetime, find the end of the step that this time falls in. E.g if it is
     * 0:07 and the stepSizeMinutes is 5 the step would be 0:05 - 0:10 and 0:10 (at 0 seconds/nanos) is what we are looking for.
     */
    public static ZonedDateTime getStepEnd(ZonedDateTime dateTime, final int stepSizeInMinutes) {
        // Seconds and nanos are cleared first, so even a value already on a boundary is returned
        // truncated to the minute.
        dateTime = dateTime.withSecond(0);
        dateTime = dateTime.withNano(0);

        if (stepSizeInMinutes == 1) {
            return dateTime;
        }

        int minute = dateTime.getMinute();
        // The step size must be non-zero, because minute % 0 throws ArithmeticException.
        if (minute % stepSizeInMinutes == 0) return dateTime;
        // Steps count from minute 0 of the hour. At 0:58 with step 5, (11 + 1) * 5 = 60. The
        // minute is zeroed and 60 minutes added, reaching 1:00, because withMinute(60) would
        // throw. With step 7, minute 58 gives 63, so the result is 1:03.
        int nextStepEnd = (minute/stepSizeInMinutes + 1) * stepSizeInMinutes;
        dateTime = dateTime.withMinute(0);
        dateTime = dateTime.withSecond(0);
        dateTime = dateTime.withNano(0);
        dateTime = dateTime.plusMinutes(nextStepEnd);

        return dateTime;
    }

    /**
     * Chooses, for each Calendar field, between the source's current value, its actual minimum and
     * its actual maximum.
     */
    enum CalendarFieldValue {ORIGINAL, MIN, MAX};

    private static int getCalendarValue(Calendar calendar, int field, CalendarFieldValue fieldValue) {
        switch (fieldValue) {
            case ORIGINAL:
                // getActualMinimum and getActualMaximum depend on the calendar's other fields, so
                // the month length decides the maximum of DATE.
                return calendar.get(field);
            case MIN:
                return calendar.getActualMinimum(field);
            case MAX:
                return calendar.getActualMaximum(field);
            default:
                throw new RuntimeException("Invalid fieldValue " + fieldValue);
        }
    }

    /**
     * Builds a copy of source with each field replaced by its original, minimum or maximum value.
     * For example, 15 Jan 2021 10:20 with year ORIGINAL and every other field MAX gives 31 Dec
     * 2021 23:59:59.999, since the maximum of MONTH is 11 (December, 0-based).
     */
    public static Calendar getCalendar(Calendar source,
            CalendarFieldValue yearValue, CalendarFieldValue monthValue, CalendarFieldValue  dayValue,
            CalendarFieldValue  hourValue, CalendarFieldValue  minuteValue, CalendarFieldValue  secondValue, CalendarFieldValue  millisecondValue) {

        int year = getCalendarValue(source, Calendar.YEAR, yearValue);
        int month = getCalendarValue(source, Calendar.MONTH, monthValue);
        int hourOfDay = getCalendarValue(source, Calendar.HOUR_OF_DAY, hourValue);
        int minute = getCalendarValue(source, Calendar.MINUTE, minuteValue);
        int second = getCalendarValue(source, Calendar.SECOND, secondValue);
        Calendar calendar = (Calendar)source.clone();
        // Set the month first so the day's minimum/maximum is taken from the new month
        calendar.set(year, month, calendar.get(Calendar.DATE), hourOfDay, minute, second);

        // Milliseconds and the day are read from the new calendar, after year and month are set,
        // so a MAX day uses the new month's length.
        int millisecond = getCalendarValue(calendar, Calendar.MILLISECOND, millisecondValue);
        calendar.set(Calendar.MILLISECOND, millisecond);

        int date = getCalendarValue(calendar, Calendar.DATE, dayValue);
        calendar.set(Calendar.DATE, date);

        return calendar;

    }

    public static ZonedDateTime getStartOfHour(ZonedDateTime zonedDateTime) {
        // The with calls replace fields one at a time and keep the zone. Start and end bounds are
        // inclusive, with the end at the last nanosecond.
        return zonedDateTime.withMinute(0)
                .withSecond(0)
                .withNano(0);
    }

    public static ZonedDateTime getEndOfHour(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withMinute(59)
                .withSecond(59)
                .withNano(999999999);
    }
    
    public static ZonedDateTime getStartOfMinute(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withSecond(0)
                .withNano(0);
    }

    public static ZonedDateTime getEndOfMinute(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withSecond(59)
                .withNano(999999999);
    }

    public static ZonedDateTime getStartOfSecond(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withNano(0);
    }
    
    public static ZonedDateTime getEndOfSecond(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withNano(999999999);
    }

    public static ZonedDateTime getStartOfDay(ZonedDateTime zonedDateTime) {
        if(zonedDateTime == null) return null;
        // atStartOfDay with the zone gives the first valid instant of the date, which may not be
        // 00:00 when a transition skips midnight.
        return zonedDateTime.toLocalDate().atStartOfDay(zonedDateTime.getZone());
    }

    public static ZonedDateTime getEndOfDay(ZonedDateTime zonedDateTime) {
        if(zonedDateTime == null) return null;
        // The end of the day is set field by field on the same date, giving 23:59:59.999999999
        // local time.
        return zonedDateTime.withHour(23).withMinute(59).withSecond(59).withNano(999999999);
    }

    public static ZonedDateTime getStartOfMonth(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withDayOfMonth(1)
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
    }

    public static ZonedDateTime getEndOfMonth(ZonedDateTime zonedDateTime) {
        // TemporalAdjusters.lastDayOfMonth handles month lengths and leap years: February 2024
        // gives 29 February 23:59:59.999999999.
        return zonedDateTime.with(TemporalAdjusters.lastDayOfMonth())
                .withHour(23)
                .withMinute(59)
                .withSecond(59)
                .withNano(999999999);
    }

    public static ZonedDateTime getStartOfYear(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withMonth(1)
                .withDayOfMonth(1)
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .withNano(0);
    }

    public static ZonedDateTime getEndOfYear(ZonedDateTime zonedDateTime) {
        // Setting month 12 first means lastDayOfMonth always lands on 31 December.
        return zonedDateTime.withMonth(12)
                .with(TemporalAdjusters.lastDayOfMonth())
                .withHour(23)
                .withMinute(59)
                .withSecond(59)
                .withNano(999999999);
    }

    public static ZonedDateTime getStartOfNextSecond(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfSecond = DateTimeUtil.getStartOfSecond(date);
        // Snapping to the start and then adding one unit yields the next boundary. For example,
        // 10:15:42.3 gives 10:15:43.000 here, and 10:16:00 in getStartOfNextMinute.
        return addSeconds(startOfSecond, 1);
    }

    public static ZonedDateTime getStartOfNextMinute(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfMinute = DateTimeUtil.getStartOfMinute(date);
        return DateTimeUtil.addMinutes(startOfMinute, 1);
    }

    public static ZonedDateTime getStartOfNextHour(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfHour = DateTimeUtil.getStartOfHour(date);
        return addHours(startOfHour, 1);
    }

    public static ZonedDateTime getStartOfNextDay(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfDate = DateTimeUtil.getStartOfDay(date);
        return addDays(startOfDate, 1);
    }

    public static ZonedDateTime getStartOfNextMonth(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfMonth = DateTimeUtil.getStartOfMonth(date);
        // The start of the month is on day 1, so adding a month never clamps the day.
        return addMonth(startOfMonth, 1);
    }

    public static ZonedDateTime getStartOfNextYear(final ZonedDateTime date) {
        if (date == null) return null;
        final ZonedDateTime startOfYear = DateTimeUtil.getStartOfYear(date);
        return DateTimeUtil.addYear(startOfYear, 1);
    }

    public static ZonedDateTime addYear(final ZonedDateTime date, final int years) {
        // Each add method passes a null date through as null. Month and year additions clamp to
        // the last valid day of the target month.
        if (date == null) return null;
        return date.plusYears(years);
    }
    
    public static ZonedDateTime addMonth(final ZonedDateTime date, final int months) {
        if (date == null) return null;
        return date.plusMonths(months);
    }

    public static ZonedDateTime addDays(final ZonedDateTime date, final int days) {
        if (date == null) return null;
        return date.plusDays(days);
    }

    public static ZonedDateTime addHours(final ZonedDateTime date, final long hours) {
        if (date == null) return null;
        return date.plusHours(hours);
    }

    public static ZonedDateTime addMinutes(final ZonedDateTime date, final long minutes) {
        if (date == null) return null;
        return date.plusMinutes(minutes);
    }

    public static ZonedDateTime addSeconds(final ZonedDateTime date, final long seconds) {
        if (date == null) return null;
        return date.plusSeconds(seconds);
    }

    public static ZonedDateTime setTime(final ZonedDateTime zonedDateTime, final Integer timeInMinutes) {
        // The minutes are rendered as "H:mm" and applied as hour and minute, so 570 sets 9:30.
        // Only 0 to 1439 fit, since withHour rejects 24 and above (1500 gives "25:00") as well as
        // negative hours.
        final String time = formatShortTimeFromMinutes(timeInMinutes);
        return setTime(zonedDateTime, time);
    }

    public static ZonedDateTime setTime(final ZonedDateTime zonedDateTime, final String time) {
        // Parts are applied in order as hour, minute and second. Parts that are missing leave
        // those fields, and the nanos, as they were.
        final String[] parts = time.split(":");
        ZonedDateTime updatedZonedDateTime = zonedDateTime;
        if (parts.length > 0) {
            updatedZonedDateTime = updatedZonedDateTime.withHour(Integer.parseInt(parts[0]));
        }
        if (parts.length > 1) {
            updatedZonedDateTime = updatedZonedDateTime.withMinute(Integer.parseInt(parts[1]));
        }
        if (parts.length > 2) {
            updatedZonedDateTime = updatedZonedDateTime.withSecond(Integer.parseInt(parts[2]));
        }
        return updatedZonedDateTime;
    }

    public static ZonedDateTime getBeginOfMinuteStep(final ZonedDateTime date, final int minuteStepSize) {
        final int minutes = date.getMinute();
        // Integer division floors the minute to the step start. Seconds and nanos are kept:
        // 10:37:15 with step 15 gives 10:30:15.
        final int totalSteps = minutes / minuteStepSize;
        final int startMinutes = totalSteps * minuteStepSize;
        return date.withMinute(startMinutes);
    }

    public static Integer minDiff(Integer first, Integer second, boolean absolute) {
        if (first == null || second == null) return null;
        // The result is first minus second, so 30 and 45 give -15, or 15 when absolute. A null
        // argument yields null.
        int diff = first - second;
        if(absolute && diff < 0){
            diff *= -1;
        }
        
        return diff;
    }

    public static boolean isSameDay(Date date1, Date date2, ZoneId zone) {
        // Unlike the ZonedDateTime version, both instants are viewed in the same given zone before
        // their dates are compared.
        ZonedDateTime zdt1 = date1.toInstant().atZone(zone);
        ZonedDateTime zdt2 = date2.toInstant().atZone(zone);
        return isSameDay(zdt1, zdt2);
    }
    
    public static boolean isSameDay(Date date1, Date date2, TimeZone zone) {
        return isSameDay(date1, date2, ZoneId.of(zone.getID()));
    }

    public static String formatShortTimeFromMinutes(Integer minutes) {
        if (minutes == null) return "";
        boolean negative = false;
        // The sign is split off so that -75 becomes 75, giving hours 1 and minutes 15, rendered as
        // "-1:15". Hours are not capped: 1500 gives "25:00". A null value gives an empty string.
        if (minutes < 0) {
            negative = true;
        }
        
        int min = Math.abs(minutes);
        
        int mnts = min % 60;
        int hrs = min/60;
        
        return formatTimeFromMinutes(hrs, mnts, true, negative);
    }

    /**
     * @param small If small is true then the hour may have length 1. E.g. 6:00 (If small is false then it would be 06:00 for instance)
     */
    public static String formatTimeFromMinutes(int hours, int minutes, boolean small, boolean negative) {
        String strHours = String.valueOf(hours);
        String strMinutes = String.valueOf(minutes);
        
        // Minutes are always padded to two digits, but hours only when small is false. For
        // example, (6, 5, false, false) gives "06:05", and with small set it gives "6:05".
        if(!small){
            if(strHours.length() == 1){
                strHours = "0" + strHours;
            }
        }
        
        if (strMinutes.length() == 1) {
            strMinutes = "0" + strMinutes;
        }
        
        return (negative ? "-" : "") + strHours + ":" + strMinutes;
    }

    public static ZonedDateTime getTimeOfToday(String time){
        return getTimeOfToday(time, ZoneId.systemDefault());
    }

    public static ZonedDateTime getTimeOfYesterday(String time){
        return getTimeOfYesterday(time, ZoneId.systemDefault());
    }

    public static ZonedDateTime getTimeOfTwoDaysAgo(String time){
        return getTimeOfTwoDaysAgo(time, ZoneId.systemDefault());
    }

    public static ZonedDateTime getTimeOfYesterday(String time, ZoneId zoneId){
        return getTimeOfDaysAgo(1, time, zoneId);
    }

    public static ZonedDateTime getTimeOfTwoDaysAgo(String time, ZoneId zoneId){
        return getTimeOfDaysAgo(2, time, zoneId);
    }

    public static ZonedDateTime getTimeOfDaysAgo(int daysAgo, String time, ZoneId zoneId){
        // The time is placed on today's date first, and minusDays keeps that wall-clock time.
        return getTimeOfToday(time, zoneId).minusDays(daysAgo);
    }

    public static ZonedDateTime getTimeOfToday(String time, ZoneId zoneId){
        // "H:mm" accepts a one- or two-digit hour and requires two-digit minutes, so "9:30" and
        // "09:30" both parse.
        LocalTime localTime = LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm"));
        // The date comes from the system default zone even when zoneId differs. The local
        // date-time is then placed in zoneId.
        LocalDate today = LocalDate.now();
        LocalDateTime localDateTime = today.atTime(localTime);

        return localDateTime.atZone(zoneId);
    }

    public static ZonedDateTime parse(String dateTimeStr, String pattern) {
        return parse(dateTimeStr, pattern, ZoneId.systemDefault());
    }

    public static ZonedDateTime parse(String dateTimeStr, String pattern, ZoneId zone) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        // LocalDateTime.parse needs time fields in the pattern. A date-only pattern throws
        // DateTimeParseException, so such input needs parseDate.
        LocalDateTime localDateTime = LocalDateTime.parse(dateTimeStr, dateTimeFormatter);

        return localDateTime.atZone(zone);
    }

    public static LocalDate parseDate(String dateTimeStr, String pattern) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        return LocalDate.parse(dateTimeStr, dateTimeFormatter);
    }

    public static ZonedDateTime parse(String date) {
        // Expects text like "2024-03-05 9:30". The padded output of format(ZonedDateTime),
        // "2024-03-05 09:30", parses back too, because "H" also reads two digits.
        return parse(date, "yyyy-MM-dd H:mm");
    }

    public static String format(ZonedDateTime date) {
        return format(date, "yyyy-MM-dd HH:mm");
    }
}
