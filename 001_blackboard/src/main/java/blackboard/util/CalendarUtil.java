package blackboard.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Calendar helpers.
 */
public final class CalendarUtil
{
  private CalendarUtil()
  {
  }

  /**
   * @return true when the date lies within [start, end], both ends included; a null start or end
   *         leaves that side open
   */
  public static boolean isDateInDateRange(Calendar date, Calendar start, Calendar end)
  {
    // A null date is never in range, even when both ends are open.
    if (date == null)
    {
      return false;
    }
    if (start != null && date.before(start))
    {
      return false;
    }
    // Using !after keeps the end itself inside the range: a date equal to end gives true.
    return end == null || !date.after(end);
  }

  /**
   * @return a Calendar at the timestamp's instant, or null for null
   */
  public static Calendar timestampToCalendar(Timestamp timestamp)
  {
    if (timestamp == null)
    {
      return null;
    }
    // The new Calendar has the default time zone and locale. Only the instant comes from the
    // timestamp.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestamp.getTime());
    return cal;
  }

  /**
   * @return the calendar formatted with the SimpleDateFormat pattern, in the calendar's time zone;
   *         null for null
   */
  public static String calendarToString(Calendar cal, String pattern)
  {
    if (cal == null)
    {
      return null;
    }
    // A new SimpleDateFormat is made on each call, because SimpleDateFormat is not thread-safe.
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    // Formatting in the calendar's zone, not the server's, makes the fields match what the
    // calendar holds.
    format.setTimeZone(cal.getTimeZone());
    return format.format(cal.getTime());
  }

  /**
   * Parses a string written by {@link #calendarToString(Calendar, String)} with the same pattern.
   *
   * @return the calendar, or null for null
   * @throws IllegalArgumentException when the string does not match the pattern
   */
  public static Calendar stringToCalendar(String value, String pattern)
  {
    if (value == null)
    {
      return null;
    }
    try
    {
      // The pattern is read in the default time zone, and the result carries the default zone.
      Calendar cal = Calendar.getInstance();
      cal.setTime(new SimpleDateFormat(pattern).parse(value));
      return cal;
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Date '" + value + "' does not match " + pattern, e);
    }
  }

  /**
   * @return the first midnight after the time (the start of the next day), in the calendar's time
   *         zone
   */
  public static Calendar getNextMidnight(Calendar time)
  {
    // This works on a clone, so the caller's calendar is unchanged.
    Calendar next = (Calendar) time.clone();
    next.set(Calendar.HOUR_OF_DAY, 0);
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    // The day is added after clearing the time. So 23:59 on the 5th gives 00:00 on the 6th, and
    // exactly 00:00 on the 5th also gives 00:00 on the 6th.
    next.add(Calendar.DAY_OF_MONTH, 1);
    return next;
  }

  /**
   * @return a random time between min (included) and max (excluded); min when they are equal
   */
  public static Calendar getRandomDateInRange(Calendar min, Calendar max)
  {
    long from = min.getTimeInMillis();
    long to = max.getTimeInMillis();
    // The clone keeps min's time zone.
    Calendar result = (Calendar) min.clone();
    // When max is at or before min, min comes back unchanged. nextLong needs from < to and would
    // throw otherwise.
    if (to > from)
    {
      result.setTimeInMillis(ThreadLocalRandom.current().nextLong(from, to));
    }
    return result;
  }

  /** A date-time written in a text in ISO form: 2026-12-12T10:15:00, optionally with a zone. */
  private static final java.util.regex.Pattern ISO_DATE_TIME = java.util.regex.Pattern.compile(
      "\\b(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(?::\\d{2})?(?:Z|[+-]\\d{2}:\\d{2})?)\\b");

  /**
   * Formats the dates of a text that mixes markup and dates: each date-time written in ISO form
   * (2026-12-12T10:15:00, with an optional zone; without one it is the server's time) becomes the
   * medium date and short time of the current user's locale.
   *
   * @return the text with its dates formatted; null stays null
   */
  public static String formatMixedContentDate(String text)
  {
    if (text == null)
    {
      return null;
    }
    // This is the current user's locale, read once per call.
    java.util.Locale locale = blackboard.platform.intl.LocaleManagerFactory.getInstance().getLocale().getLocaleObject();
    java.time.format.DateTimeFormatter out = java.time.format.DateTimeFormatter
        .ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT).withLocale(locale);
    java.util.regex.Matcher m = ISO_DATE_TIME.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      java.time.ZonedDateTime time;
      try
      {
        // parseBest tries the zoned form first, then the local one. A text with Z or an offset
        // gives a ZonedDateTime; one without gives a LocalDateTime.
        java.time.temporal.TemporalAccessor parsed = java.time.format.DateTimeFormatter.ISO_DATE_TIME.parseBest(
            m.group(1), java.time.ZonedDateTime::from, java.time.LocalDateTime::from);
        // Both kinds are shown in the server's zone. For example, 2026-12-12T10:15:00Z on a server
        // at +01:00 shows 11:15, while a local time is taken as already being in it.
        time = parsed instanceof java.time.ZonedDateTime ? ((java.time.ZonedDateTime) parsed).withZoneSameInstant(java.time.ZoneId.systemDefault())
            : ((java.time.LocalDateTime) parsed).atZone(java.time.ZoneId.systemDefault());
      }
      catch (java.time.format.DateTimeParseException e)
      {
        // A match that is not a real date, such as month 13, stays in the text as written, because
        // appendReplacement later copies it along.
        continue;
      }
      // quoteReplacement keeps any $ or \ in the formatted date literal.
      m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(out.format(time)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
