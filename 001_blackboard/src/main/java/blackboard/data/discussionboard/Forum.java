/*
 * Stores a forum's attributes under string keys in the inherited _bbAttributes store, seeded by
 * the constructor, and meets the Available and Positionable contracts through the IsAvailable and
 * Position keys. The forum's settings are kept apart from those attributes. getProperties fetches
 * them through ForumManagerFactory on the first call, using the forum's id, and caches them in a
 * transient field. Because that field is transient, the settings are not serialized with the forum
 * and are fetched again after deserialization.
 */
package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.discussionboard.datamanager.ForumManagerFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

/**
 * A discussion forum of a discussion board (conference): title, description, position and
 * availability window.
 */
public class Forum extends BbObject implements Available, Positionable
{
  private static final long serialVersionUID = 545343610756684177L;

  public static final DataType DATA_TYPE = new DataType( Forum.class );

  public Forum()
  {
    _bbAttributes.setId( "ConferenceId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setFormattedText( "Description", null );
    // A new forum reports position -1 until setPosition is called.
    _bbAttributes.setInteger( "Position", -1 );
    _bbAttributes.setBoolean( "IsAvailable", true );
    // Both window dates start as null, and the getters return them exactly as stored, so callers
    // must handle null.
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getConferenceId()
  {
    return _bbAttributes.getSafeId( "ConferenceId" );
  }

  public void setConferenceId( Id conferenceId )
  {
    _bbAttributes.setId( "ConferenceId", conferenceId );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText description )
  {
    _bbAttributes.setFormattedText( "Description", description );
  }

  @Override
  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" );
  }

  @Override
  public void setPosition( int position )
  {
    _bbAttributes.setInteger( "Position", position );
  }

  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  @Override
  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar startDate )
  {
    _bbAttributes.setCalendar( "StartDate", startDate );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar endDate )
  {
    _bbAttributes.setCalendar( "EndDate", endDate );
  }

  /**
   * The forum's settings (its forum registry entries), loaded on first use.
   */
  public ForumProperties getProperties() throws PersistenceException
  {
    // The first call loads the settings with getId(), so the forum needs its id before this runs.
    // Later calls return the cached object, even if the registry entries have changed since. If
    // the load returned null, the next call tries again.
    if ( null == _properties )
    {
      _properties = ForumManagerFactory.getInstance().loadPropertiesById( getId() );
    }
    return _properties;
  }

  /**
   * Transient, so serialization drops the cached settings and a deserialized forum loads them
   * again on its next getProperties call.
   */
  private transient ForumProperties _properties;
}
