package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Base of the date and time picker renderers: the options they share and the texts derived from the
 * user's locale (the choices of the time drop-down and the input instructions).
 */
public abstract class BaseDatePickerRenderer extends BaseRenderer
{
  /** Minutes between two choices of the time drop-down unless a picker sets its own. */
  public static final int DEFAULT_TIME_INTERVAL = 30;

  protected boolean _showDate = true;
  protected boolean _showTime = true;
  protected boolean _isLegacy = false;
  protected int _timeInterval = DEFAULT_TIME_INTERVAL;
  protected String _helpText;
  protected boolean _suppressInstructions = false;
  protected boolean _displayHijriCal = false;
  protected boolean _viewOnly = false;

  /**
   * @param minutes minutes between two choices (values below 1 or above a day use the default)
   * @return the times of one day, from midnight, formatted short in the user's locale
   */
  protected List<String> generateTimeIntervalList(int minutes)
  {
    // Steps below 1 would never advance the loop, so they fall back to 30, as do steps above 1440.
    // With 30 there are 48 choices, 00:00 to 23:30. With 50 there are 29, the last 23:20, and a
    // shorter gap before midnight.
    int step = minutes < 1 || minutes > 24 * 60 ? DEFAULT_TIME_INTERVAL : minutes;
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    Calendar cal = Calendar.getInstance();
    // A fixed date with the time zeroed, so only the hour and minute vary. The date never appears
    // in the output.
    cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
    // This set overload leaves the milliseconds of the current time, so they are cleared here.
    cal.set(Calendar.MILLISECOND, 0);
    List<String> result = new ArrayList<String>();
    for (int m = 0; m < 24 * 60; m += step)
    {
      // The minute count splits into hour and minute; for example, m = 570 gives 9:30.
      cal.set(Calendar.HOUR_OF_DAY, m / 60);
      cal.set(Calendar.MINUTE, m % 60);
      result.add(locale.formatTime(cal.getTime(), BbLocale.Time.SHORT));
    }
    return result;
  }

  /**
   * @return the instructions under the fields: the date pattern and/or time pattern the user types,
   *         from the ng_tags bundle (datepicker.instructions.date, .time, .datetime with the pattern
   *         as argument)
   */
  protected String getInputHelpTextString(boolean showDate, boolean showTime)
  {
    // With neither field shown, no bundle lookup is made.
    if (!showDate && !showTime)
    {
      return "";
    }
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("ng_tags");
    // These are the JDK short patterns for the user's locale, which is the form the user is told
    // to type.
    String datePattern = pattern(DateFormat.getDateInstance(DateFormat.SHORT, locale.getLocaleObject()));
    String timePattern = pattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale.getLocaleObject()));
    if (showDate && showTime)
    {
      return bundle.getString("datepicker.instructions.datetime", datePattern, timePattern);
    }
    return showDate ? bundle.getString("datepicker.instructions.date", datePattern)
                    : bundle.getString("datepicker.instructions.time", timePattern);
  }

  private static String pattern(DateFormat format)
  {
    // Only SimpleDateFormat exposes a pattern. Any other format gives an empty string, and the
    // message then carries an empty pattern.
    return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toLocalizedPattern() : "";
  }
}
