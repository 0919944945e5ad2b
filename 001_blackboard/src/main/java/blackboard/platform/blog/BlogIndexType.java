package blackboard.platform.blog;

import java.util.Calendar;

/**
 * How a blog's entries are grouped in its index: by the month or by the week they were written in.
 */
public enum BlogIndexType
{
  MONTH, WEEK;

  /**
   * @param date a date
   * @return the start of the period (month or week) the date lies in
   */
  public Calendar getPeriodStart(Calendar date)
  {
    // Cloned so the caller's Calendar is not changed.
    Calendar start = (Calendar) date.clone();
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    if (this == MONTH)
    {
      start.set(Calendar.DAY_OF_MONTH, 1);
    }
    else
    {
      // The week start follows the Calendar's locale: Sunday in some locales, Monday in others.
      // The result may fall in the previous month.
      start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
    }
    return start;
  }
}
