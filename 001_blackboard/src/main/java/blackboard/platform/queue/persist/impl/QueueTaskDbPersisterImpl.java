/*
 * Stores and removes queued tasks through the NewBaseDbPersister base class, using
 * QueueTaskDbMap.MAP both to write a task and to build its delete. Each one-argument method hands
 * off to its Connection overload with a null connection, so all the work sits in the two-argument
 * methods and any change belongs there.
 */
package blackboard.platform.queue.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;

import java.sql.Connection;

/**
 * Saves queued tasks into the <code>queued_tasks</code> table (see {@link QueueTaskDbMap}).
 */
public class QueueTaskDbPersisterImpl extends NewBaseDbPersister<QueueTask> implements QueueTaskDbPersister
{
  /**
   * Tasks are inserted with a plain INSERT statement (no create procedure).
   */
  public QueueTaskDbPersisterImpl()
  {
    // Passing false to the base class picks the statement-based insert described above rather than
    // a create procedure.
    super( false );
  }

  @Override
  public void persist( QueueTask task ) throws ValidationException, PersistenceException
  {
    persist( task, null );
  }

  @Override
  public void persist( QueueTask task, Connection con ) throws ValidationException, PersistenceException
  {
    // The same map drives the insert or update, so a column added to the map is saved here without
    // changes to this class.
    doPersist( QueueTaskDbMap.MAP, task, con );
  }

  @Override
  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    deleteById( id, null );
  }

  @Override
  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException
  {
    // The delete is built from the task map and limited to the row whose "id" field equals the
    // given id.
    SimpleDeleteQuery query = new SimpleDeleteQuery( QueueTaskDbMap.MAP );
    query.addWhere( "id", id );
    runQuery( query, con );
  }
}
