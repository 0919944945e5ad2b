package blackboard.platform.rest.util;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A point in time given as an ISO 8601 date-time text (e.g. "2024-01-31T12:00:00.000Z"), as REST
 * parameters carry it.
 */
public class ISODate
{
  private final ZonedDateTime _dateTime;

  /**
   * @throws IllegalArgumentException when the text is not an ISO 8601 date-time with an offset
   */
  public ISODate( String isoText )
  {
    try
    {
      // An offset is required: "2024-01-31T12:00:00Z" parses, "2024-01-31T12:00:00" is rejected.
      // The zone kept is that fixed offset.
      _dateTime = OffsetDateTime.parse( isoText, DateTimeFormatter.ISO_OFFSET_DATE_TIME ).toZonedDateTime();
    }
    catch ( DateTimeParseException e )
    {
      throw new IllegalArgumentException( "Not an ISO 8601 date: " + isoText, e );
    }
  }

  public ISODate( Calendar calendar )
  {
    // Keeps the calendar's own time zone, so toString shows that zone's offset.
    _dateTime = ZonedDateTime.ofInstant( calendar.toInstant(), calendar.getTimeZone().toZoneId() );
  }

  public Calendar getCalendar()
  {
    return GregorianCalendar.from( _dateTime );
  }

  @Override
  public String toString()
  {
    return _dateTime.format( DateTimeFormatter.ISO_OFFSET_DATE_TIME );
  }
}
