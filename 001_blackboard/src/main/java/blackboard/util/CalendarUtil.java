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
    if (date == null)
    {
      return false;
    }
    if (start != null && date.before(start))
    {
      return false;
    }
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
    SimpleDateFormat format = new SimpleDateFormat(pattern);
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
    Calendar next = (Calendar) time.clone();
    next.set(Calendar.HOUR_OF_DAY, 0);
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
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
    Calendar result = (Calendar) min.clone();
    if (to > from)
    {
      result.setTimeInMillis(ThreadLocalRandom.current().nextLong(from, to));
    }
    return result;
  }
}
