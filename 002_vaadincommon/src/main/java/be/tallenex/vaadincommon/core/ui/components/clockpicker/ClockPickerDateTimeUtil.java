/*
 * Static conversions between clock times written as "HH:mm" or "HHmm" strings, minute counts,
 * java.util.Date values in a given zone, and LocalTime or LocalDateTime. Each overload that takes
 * a String or TimeZone zone resolves it to a ZoneId or TimeZone, using the system default for
 * null, and then delegates to one core method. Strings are parsed by getTimePart, which
 * parseMinutesFromTime and convertTimeToDate both build on.
 */
package be.tallenex.vaadincommon.core.ui.components.clockpicker;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

public final class ClockPickerDateTimeUtil {

  private ClockPickerDateTimeUtil() {
  }

  // Date/Time helpers (time formatted in HH:mm)
  public static String formatTimeInTimeZone(Date d, String zoneId) {
    // ZoneId.of throws for an unknown or malformed zone id.
    return formatTimeInTimeZone(d, zoneId == null ? ZoneId.systemDefault() : ZoneId.of(zoneId));
  }

  public static String formatTimeInTimeZone(Date d, TimeZone tz) {
    return formatTimeInTimeZone(d, tz == null ? ZoneId.systemDefault() : tz.toZoneId());
  }

  public static String formatTimeInTimeZone(Date d, ZoneId zoneId) {
    if (d == null) {
      return null;
    }
    ZonedDateTime zonedDateTime = d.toInstant().atZone(zoneId);
    // The pattern uses 24-hour fields, so 13:05 formats as "13:05".
    return zonedDateTime.format(DateTimeFormatter.ofPattern("HH:mm"));
  }

  public static int getHours(String time) {
    return getTimePart(time, 0);
  }

  public static int getMinutes(String time) {
    return getTimePart(time, 1);
  }

  private static int getTimePart(String time, int index) {
    if (time == null) {
      return 0;
    }
    // A limit of -1 keeps trailing empty parts, so "9:" yields ["9", ""] and the minutes fall to
    // 0.
    String[] timeValues = time.split(":", -1);
    // A colon-free string longer than two characters is split by position, with the last two
    // digits as minutes. For example, "930" gives hours 9 and minutes 30. Integer.parseInt throws
    // NumberFormatException on non-digits.
    if (timeValues.length == 1 && time.length() > 2) {
      if (index == 0) {
        return Integer.parseInt(time.substring(0, time.length() - 2));
      }
      if (index == 1) {
        return Integer.parseInt(time.substring(time.length() - 2));
      }
    }
    if (index < timeValues.length) {
      String part = timeValues[index];
      if (part != null && !part.isEmpty()) {
        return Integer.parseInt(part);
      }
    }
    return 0;
  }

  public static Integer parseMinutesFromTime(String time) {
    if (time == null) {
      return null;
    }
    // The sign applies to the whole time. For "-1:30": hours parse as -1, abs gives 1, minutes
    // give 30, the total is 90, and the result is -90.
    boolean negative = !time.isEmpty() && time.charAt(0) == '-';
    int hh = Math.abs(getHours(time));
    int mm = Math.abs(getMinutes(time));
    int total = hh * 60 + mm;
    return negative ? -total : total;
  }

  public static Integer parseMinutesFromDateInTimeZone(Date d, String zoneId) {
    // TimeZone.getTimeZone returns GMT for an id it does not recognize.
    return parseMinutesFromDateInTimeZone(d, zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId));
  }

  public static Integer parseMinutesFromDateInTimeZone(Date d, TimeZone tz) {
    String timeString = formatTimeInTimeZone(d, tz == null ? TimeZone.getDefault() : tz);
    return parseMinutesFromTime(timeString);
  }

  public static Date convertTimeToDate(Date d, String timeString, String zone) {
    return convertTimeToDate(d, timeString, zone == null ? ZoneId.systemDefault() : ZoneId.of(zone));
  }

  public static Date convertTimeToDate(Date d, String timeString, TimeZone zone) {
    return convertTimeToDate(d, timeString, zone == null ? ZoneId.systemDefault() : zone.toZoneId());
  }

  public static Date convertTimeToDate(Date d, String timeString, ZoneId zoneId) {
    if (d == null) {
      return null;
    }
    if (timeString == null || timeString.isEmpty()) {
      return d;
    }

    // Hours and minutes wrap independently with no carry. "25:75" becomes 01:15, and "-1:30"
    // becomes 23:30.
    int hour = (getHours(timeString) % 24 + 24) % 24;
    int min = (getMinutes(timeString) % 60 + 60) % 60;
    LocalTime localTime = LocalTime.of(hour, min);

    // Only the calendar date of d, as seen in the zone, is kept. Seconds and smaller units of d
    // are replaced by zero.
    LocalDate currentDate = d.toInstant().atZone(zoneId).toLocalDate();
    ZonedDateTime zonedDateTime = ZonedDateTime.of(currentDate, localTime, zoneId);
    return Date.from(zonedDateTime.toInstant());
  }

  public static String formatTimeFromMinutes(Integer minutesTotal) {
    if (minutesTotal == null) {
      return "";
    }
    boolean negative = minutesTotal < Integer.valueOf(0);
    int abs = Math.abs(minutesTotal);
    int mnts = abs % 60;
    int hrs = abs / 60;

    // For -90: negative, abs 90, 1 hour and 30 minutes, giving "-01:30". Hours are not capped, so
    // 6000 gives "100:00".
    return formatTimeFromMinutes(hrs, mnts, false, negative);
  }

  public static String formatTimeFromMinutes(int hrs, int mnts, boolean small, boolean negative) {
    String strHrs = String.valueOf(hrs);
    String strMnts = String.valueOf(mnts);

    // The small form leaves hours unpadded, so it gives "1:30" instead of "01:30". Minutes are
    // always padded.
    if (!small && strHrs.length() == 1) {
      strHrs = "0" + strHrs;
    }
    if (strMnts.length() == 1) {
      strMnts = "0" + strMnts;
    }

    return (negative ? "-" : "") + strHrs + ":" + strMnts;
  }

  public static String formatShortTimeFromMinutes(Integer minutesTotal) {
    if (minutesTotal == null) {
      return "";
    }
    boolean negative = minutesTotal < Integer.valueOf(0);
    int abs = Math.abs(minutesTotal);
    int mnts = abs % 60;
    int hrs = abs / 60;

    return formatTimeFromMinutes(hrs, mnts, true, negative);
  }

  // LocalTime helpers
  public static Integer toMinutes(LocalTime time) {
    if (time == null) {
      return null;
    }
    return time.getHour() * 60 + time.getMinute();
  }

  public static LocalTime toLocalTime(Integer minutesTotal) {
    if (minutesTotal == null) {
      return null;
    }
    // Wraps into one day the same way ClockPicker.normalize does, so -90 becomes 22:30.
    int abs = ((minutesTotal % (24 * 60)) + (24 * 60)) % (24 * 60);
    return LocalTime.of(abs / 60, abs % 60);
  }

  public static LocalDateTime applyTime(LocalDateTime dateTime, Integer minutesTotal) {
    if (dateTime == null) {
      return null;
    }
    if (minutesTotal == null) {
      return dateTime;
    }
    LocalTime time = toLocalTime(minutesTotal);
    return dateTime.withHour(time.getHour()).withMinute(time.getMinute()).withSecond(0).withNano(0);
  }
}
