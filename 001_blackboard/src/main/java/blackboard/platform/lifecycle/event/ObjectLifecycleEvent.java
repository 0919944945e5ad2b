package blackboard.platform.lifecycle.event;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A stored lifecycle event of any kind of object (a course was deleted, a user was updated...):
 * the object's id together with its data type, the event type and when it happened. Managers
 * record events through ObjectLifecycleEventDAO; dispatchers turn them into the events of their
 * own object type for their listeners.
 */
@Table("object_lifecycle_event")
public class ObjectLifecycleEvent extends BaseLifecycleEvent implements Identifiable
{
  public static final DataType DATA_TYPE = new DataType( ObjectLifecycleEvent.class );

  @Column( value = "pk1", def = "id" )
  @PrimaryKey
  private Id _id = Id.newId( DATA_TYPE );

  /** The object's id; its data type is stored beside it, so any kind of object fits. */
  @Column( value = { "object_pk1", "object_type" }, def = "objectId" )
  private Id _objectId;

  /**
   * This is the mapped copy of the event type. Loading a row fills only this field.
   */
  @Column( value = "event_type", def = "eventType" )
  private EventType _storedEventType;

  @Column( value = "dtcreated", def = "dateCreated" )
  private Calendar _storedDateCreated;

  @Override
  public Id getId()
  {
    return _id;
  }

  @Override
  public void setId( Id id )
  {
    _id = id;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @return the id of the object that the event happened to
   */
  public Id getObjectId()
  {
    return _objectId;
  }

  public void setObjectId( Id objectId )
  {
    _objectId = objectId;
  }

  /**
   * @return the data type of the object that the event happened to
   */
  public DataType getObjectType()
  {
    // A missing object id gives NULL_DATA_TYPE rather than throwing, so canHandle always gets a
    // value.
    return _objectId == null ? DataType.NULL_DATA_TYPE : _objectId.getDataType();
  }

  @Override
  public EventType getEventType()
  {
    return _storedEventType;
  }

  @Override
  public void setEventType( EventType eventType )
  {
    // Both the base class and the mapped field are set, so they agree for events built in code.
    super.setEventType( eventType );
    _storedEventType = eventType;
  }

  @Override
  public Calendar getDateCreated()
  {
    return _storedDateCreated;
  }

  @Override
  public void setDateCreated( Calendar dateCreated )
  {
    super.setDateCreated( dateCreated );
    // This keeps the base class and the mapped column in step, as setEventType does.
    _storedDateCreated = dateCreated;
  }
}
