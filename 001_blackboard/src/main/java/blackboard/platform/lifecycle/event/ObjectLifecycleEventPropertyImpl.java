/*
 * Holds one changed property of a stored lifecycle event, mapped field by field to columns through
 * the annotations, where each def gives the property name that queries use.
 * ObjectLifecycleEventPropertyImplDAO loads the rows of one event by matching parentEventId and
 * ordering by id. The setters assign without checks, so any field, the parent link included, stays
 * null until it is set.
 */
package blackboard.platform.lifecycle.event;

import blackboard.data.Identifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.PrimaryKey;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A stored changed property of a lifecycle event (table object_lifecycle_event_prop): the event it
 * belongs to, the property's name and its values before and after the change.
 */
@Table("object_lifecycle_event_prop")
public class ObjectLifecycleEventPropertyImpl implements ObjectLifecycleEventProperty, Identifiable
{
  public static final DataType DATA_TYPE = new DataType( ObjectLifecycleEventPropertyImpl.class );

  /**
   * Starts as Id.UNSET_ID, unlike ObjectLifecycleEvent, whose id is made with Id.newId when the
   * object is built.
   */
  @Column( value = "pk1", def = "id" )
  @PrimaryKey
  private Id _id = Id.UNSET_ID;

  /**
   * The def "parentEventId" is the name that loadByParentEventId passes to addWhere, so renaming
   * it breaks that query.
   */
  @Column( value = "object_lifecycle_event_pk1", def = "parentEventId" )
  @RefersTo( ObjectLifecycleEvent.class )
  private Id _parentEventId;

  @Column( value = "property", def = "property" )
  private String _property;

  @Column( value = "old_value", def = "oldValue" )
  private String _oldValue;

  @Column( value = "new_value", def = "newValue" )
  private String _newValue;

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

  /** @return the id of the event this property belongs to */
  public Id getParentEventId()
  {
    return _parentEventId;
  }

  public void setParentEventId( Id parentEventId )
  {
    _parentEventId = parentEventId;
  }

  @Override
  public String getProperty()
  {
    return _property;
  }

  public void setProperty( String property )
  {
    _property = property;
  }

  @Override
  public String getOldValue()
  {
    return _oldValue;
  }

  public void setOldValue( String oldValue )
  {
    _oldValue = oldValue;
  }

  @Override
  public String getNewValue()
  {
    return _newValue;
  }

  public void setNewValue( String newValue )
  {
    _newValue = newValue;
  }
}
