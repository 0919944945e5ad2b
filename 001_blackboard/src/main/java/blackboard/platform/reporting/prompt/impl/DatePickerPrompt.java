package blackboard.platform.reporting.prompt.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date picker. Dates travel as strings in the form yyyy-MM-dd.
 */
public class DatePickerPrompt extends AbstractPrompt
{
  /** The form of dates submitted by the picker. */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  private final Date _date;

  public DatePickerPrompt( ParameterInfo info, Date date, Id reportDefinitionId )
  {
    super( info, reportDefinitionId );
    _date = date;
  }

  @Override
  public String getValue()
  {
    // A new format per call, as SimpleDateFormat is not thread safe; a null date gives null.
    return _date == null ? null : new SimpleDateFormat( DATE_FORMAT ).format( _date );
  }

  /**
   * @param value a date as the picker submits it
   * @return the date at the start of that day, or null for an empty value
   * @throws ParseException when the value is not a date of that form
   */
  public static Calendar stringToCalendar( String value ) throws ParseException
  {
    // The text "null" counts as no date, like a null or empty value.
    if ( StringUtil.isEmpty( value ) || "null".equals( value ) )
    {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
    // Strict parsing: a 30th of February throws instead of rolling over into March.
    format.setLenient( false );
    Calendar cal = Calendar.getInstance();
    // Trimmed so surrounding spaces do not fail the parse; the time is midnight in the default
    // time zone.
    cal.setTime( format.parse( value.trim() ) );
    return cal;
  }
}
