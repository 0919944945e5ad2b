package blackboard.collab.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A session of a course's collaboration tool (virtual classroom or chat), open during a window of
 * time.
 */
@Table( "collab_session" )
public class CollabSession extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CollabSession.class );

  @Column( "crsmain_pk1" )
  @RefersTo( Course.class )
  private Id _courseId;

  @Column( value = "name", multiByte = true )
  private String _name;

  @Column( "start_date" )
  private Calendar _startDate;

  @Column( "end_date" )
  private Calendar _endDate;

  /**
   * New sessions start out available.
   */
  @Column( "available_ind" )
  private boolean _isAvailable = true;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId( Id courseId )
  {
    _courseId = courseId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( Calendar endDate )
  {
    _endDate = endDate;
  }

  public boolean getIsAvailable()
  {
    return _isAvailable;
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _isAvailable = isAvailable;
  }

  /**
   * Returns whether the session is available and the given time lies in its window (an open end
   * means no limit).
   */
  public boolean isOpenAt( Calendar when )
  {
    // Both ends are inclusive, so a time equal to the start or end counts as open. when must be
    // non-null whenever a bound is set.
    return _isAvailable && ( _startDate == null || !when.before( _startDate ) )
           && ( _endDate == null || !when.after( _endDate ) );
  }
}
