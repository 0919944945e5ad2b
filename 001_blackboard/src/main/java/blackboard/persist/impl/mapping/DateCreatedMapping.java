package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * The creation time of a row ("createdDate"): written on insert, the current time when the object
 * carries none, and never updated.
 */
public class DateCreatedMapping extends CalendarMapping
{
  public static final String NAME = "createdDate";

  public DateCreatedMapping( String strColumnName )
  {
    // An update use of NONE keeps the creation time fixed after the insert.
    super( NAME, strColumnName, Use.INPUT, Use.NONE, false );
  }

  @Override
  public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
      PersistenceException
  {
    // A value already on the object is written as it is; only null becomes the current time.
    return super.marshall( container, stmt, nStartPos, obj == null ? Calendar.getInstance() : obj );
  }
}
