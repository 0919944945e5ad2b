package blackboard.platform.queue.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.queue.data.QueueTask;

import java.sql.Connection;

/**
 * Saves and deletes {@link QueueTask queued tasks}. Obtained from the persistence manager under
 * {@link #TYPE}.
 */
public interface QueueTaskDbPersister extends Persister
{
  public static final String TYPE = "QueueTaskDbPersister";

  /**
   * Looks up the persister registered under TYPE, so TYPE must match the name the implementation
   * is registered with.
   */
  public static final DbPersisterFactory<QueueTaskDbPersister> Default = DbPersisterFactory.newInstance(
      QueueTaskDbPersister.class, TYPE );

  /**
   * Inserts the task when it has no id yet (giving it one), else updates it.
   */
  public void persist( QueueTask task ) throws ValidationException, PersistenceException;

  /**
   * Same as persist(task), but the save runs on the given connection; persist(task) passes a null
   * connection here.
   */
  public void persist( QueueTask task, Connection con ) throws ValidationException, PersistenceException;

  public void deleteById( Id id ) throws KeyNotFoundException, PersistenceException;

  /**
   * Same as deleteById(id), but runs on the given connection; deleteById(id) passes a null
   * connection here.
   */
  public void deleteById( Id id, Connection con ) throws KeyNotFoundException, PersistenceException;
}
