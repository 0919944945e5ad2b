package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * The last modification time of a row ("modifiedDate", column dtmodified by default): every insert
 * and update writes the current time.
 */
public class DateModifiedMapping extends CalendarMapping
{
  public static final String NAME = "modifiedDate";
  public static final String DEFAULT_COLUMN = "dtmodified";

  public DateModifiedMapping()
  {
    this( DEFAULT_COLUMN );
  }

  public DateModifiedMapping( String strColumnName )
  {
    super( NAME, strColumnName, Use.INPUT, Use.INPUT, false );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // The object's own value is ignored. Every write stamps the current time, so callers cannot
    // set this value.
    return super.marshall( container, stmt, nStartPos, Calendar.getInstance() );
  }
}
