package blackboard.platform.course.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventProperty;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A course registry entry was created, changed or removed: which entry of which course, its key and
 * value, and the user who made the change. It is stored as the lifecycle event of the entry.
 */
public class CourseRegistryLifecycleEvent extends BaseLifecycleEvent
{
  public static final String COURSE_ID = "courseId";
  public static final String KEY = "key";
  public static final String VALUE = "value";
  public static final String MODIFYING_USER_ID = "modifyingUserId";

  private final Id _courseId;
  private final Id _registryEntryId;
  private final String _key;
  private final String _value;
  private final Id _modifyingUserId;

  public CourseRegistryLifecycleEvent( EventType eventType, Id courseId, Id registryEntryId, String key, String value,
                                       Id modifyingUserId )
  {
    _eventType = eventType;
    // The event's date is when this object is built, not when the registry entry changed.
    _dateCreated = Calendar.getInstance();
    _courseId = courseId;
    _registryEntryId = registryEntryId;
    _key = key;
    _value = value;
    _modifyingUserId = modifyingUserId;
    // Ids are stored in their external form; a null id becomes a null property value rather than
    // failing. The four properties are always added in this order: course, key, value, modifying
    // user.
    _properties.add( property( COURSE_ID, _courseId == null ? null : _courseId.toExternalString() ) );
    _properties.add( property( KEY, _key ) );
    _properties.add( property( VALUE, _value ) );
    _properties.add( property( MODIFYING_USER_ID, _modifyingUserId == null ? null : _modifyingUserId.toExternalString() ) );
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public Id getRegistryEntryId()
  {
    return _registryEntryId;
  }

  public String getKey()
  {
    return _key;
  }

  public String getValue()
  {
    return _value;
  }

  public Id getModifyingUserId()
  {
    return _modifyingUserId;
  }

  /**
   * @return the stored form: the lifecycle event of the registry entry, with the course, key, value
   *         and modifying user as its properties
   */
  public ObjectLifecycleEvent toObjectLifecycleEvent()
  {
    ObjectLifecycleEvent event = new ObjectLifecycleEvent();
    // The registry entry is the event's object, so its id is not repeated among the properties.
    event.setObjectId( _registryEntryId );
    event.setEventType( _eventType );
    event.setDateCreated( _dateCreated );
    // The list is copied, so changes to the returned event's list do not reach this event. The
    // property objects themselves are shared.
    List<ObjectLifecycleEventProperty> properties = new ArrayList<>( _properties );
    event.setProperties( properties );
    return event;
  }

  private static ObjectLifecycleEventProperty property( String name, String newValue )
  {
    ObjectLifecycleEventPropertyImpl p = new ObjectLifecycleEventPropertyImpl();
    p.setProperty( name );
    p.setNewValue( newValue );
    return p;
  }
}
