package blackboard.platform.lifecycle.event.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;

import java.util.List;

/**
 * Stores and loads the changed properties of lifecycle events (table object_lifecycle_event_prop).
 */
public class ObjectLifecycleEventPropertyImplDAO extends SimpleDAO<ObjectLifecycleEventPropertyImpl>
{
  public ObjectLifecycleEventPropertyImplDAO()
  {
    super( ObjectLifecycleEventPropertyImpl.class );
  }

  /**
   * @param eventId the event's id
   * @return the properties of one event, in the order they were stored
   */
  public List<ObjectLifecycleEventPropertyImpl> loadByParentEventId( Id eventId )
  {
    DAOSupport<ObjectLifecycleEventPropertyImpl> support = getDAOSupport();
    SimpleSelectQuery query = new SimpleSelectQuery( support.getMap() );
    query.addWhere( "parentEventId", eventId );
    // Ordering by primary key returns one event's properties in a stable order.
    query.addOrderBy( "id" );
    return support.loadList( query );
  }
}
