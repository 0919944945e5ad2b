package blackboard.platform.lifecycle.event;

import blackboard.persist.impl.mapping.EnumValueMapping;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.List;

/**
 * Abstract implementation of a lifecycle event.
 * <p>
 * Maintains event creation timestamp, type and properties.
 */
public abstract class BaseLifecycleEvent
{
  /**
   * Stored codes map to the constants by position: C to CREATE, U to UPDATE, D to DELETE.
   */
  @EnumValueMapping(values = { "C", "U", "D" })
  public enum EventType
  {
    CREATE, UPDATE, DELETE
  };

  /**
   * _dateCreated - which holds the modify/time stamp
   */
  protected Calendar _dateCreated;

  /**
   * _eventType - which holds the event type
   */
  protected EventType _eventType;

  /**
   * _properties - which holds the event properties
   */
  protected List<ObjectLifecycleEventProperty> _properties = Lists.newArrayList();

  /**
   * Retrieves the date for when this event was created.
   * 
   * @return calendar date of event
   */
  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  /**
   * Sets the date for when this event was created.
   * 
   * @param dateCreated
   *          calendar date of event.
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  /**
   * Retrieves the event type.
   * 
   * @return the event type
   */
  public EventType getEventType()
  {
    return _eventType;
  }

  /**
   * Sets the event type.
   * 
   * @param eventType
   *          the event type
   */
  public void setEventType(EventType eventType)
  {
    _eventType = eventType;
  }

  /**
   * Retrieves the event properties.
   * 
   * @return list of event properties
   */
  public List<ObjectLifecycleEventProperty> getProperties()
  {
    return _properties;
  }

  /**
   * Sets the event properties.
   * 
   * @param properties
   *          list of event properties.
   */
  public void setProperties(List<ObjectLifecycleEventProperty> properties)
  {
    _properties = properties;
  }

  /**
   * Get the property values which were changed in the event.
   * 
   * @param key
   *          key of the property which was changed
   * @return String[] containing the old value & new value in that order.
   */
  public String[] getPropertyValue(String key)
  {
    // Both slots stay null when the key is absent, so callers cannot tell a missing key from a
    // null value.
    String[] values = new String[2];
    for (ObjectLifecycleEventProperty property : _properties)
    {
      // No early exit: if the key appears more than once, the last match wins. Unlike getProperty,
      // a null property name throws here.
      if (property.getProperty().equals(key))
      {
        values[0] = property.getOldValue();
        values[1] = property.getNewValue();
      }
    }
    return values;
  }

  /**
   * Get the property which was changed in the event.
   * 
   * @param key
   *          key of the property to get
   * @return ObjectLifecycle property or <code>null</code> if not found.
   */
  public ObjectLifecycleEventProperty getProperty(String key)
  {
    for (ObjectLifecycleEventProperty property : _properties)
    {
      // Calling equals on the key means a null key throws, while a property with a null name is
      // simply skipped.
      if (key.equals(property.getProperty()))
      {
        return property;
      }
    }

    return null;
  }
}
