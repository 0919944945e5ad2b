package blackboard.platform.lifecycle.event.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;

import java.util.List;

/**
 * Stores and loads object lifecycle events (table object_lifecycle_event).
 */
public class ObjectLifecycleEventDAO extends SimpleDAO<ObjectLifecycleEvent>
{
  public ObjectLifecycleEventDAO()
  {
    super( ObjectLifecycleEvent.class );
  }

  /**
   * @param objectId the object's id
   * @return the recorded events of one object, oldest first
   */
  public List<ObjectLifecycleEvent> loadByObjectId( Id objectId )
  {
    DAOSupport<ObjectLifecycleEvent> support = getDAOSupport();
    // The object id spans two columns (key and data type), so the query names both.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance()
        .loadSelect( "lifecycle/object_lifecycle_event/load.by.object", support.getMap() );
    // A null objectId throws a NullPointerException at getDataType.
    query.setValue( "object_pk1", objectId );
    // The data type is matched by its name.
    query.setValue( "object_type", objectId.getDataType().getName() );
    return support.loadList( query );
  }
}
