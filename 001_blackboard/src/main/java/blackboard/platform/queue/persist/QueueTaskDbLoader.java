/*
 * Declares the lookup contract for queued tasks and a shared factory that resolves the registered
 * implementation by type name. The queries filter by id, node, status, type, title or a prebuilt
 * search, and return single tasks, task lists or id lists.
 */
package blackboard.platform.queue.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.queue.data.QueueTask;

import java.util.List;

public interface QueueTaskDbLoader extends Loader
{

  /**
   * This key is passed with the interface class to the factory on the next line, so Default
   * resolves the loader registered under this name.
   */
  public static final String TYPE = "QueueTaskDbLoader";
  public static final DbLoaderFactory<QueueTaskDbLoader> Default = DbLoaderFactory.newInstance(
      QueueTaskDbLoader.class, TYPE);

  
  public QueueTask loadById(Id id) throws KeyNotFoundException, PersistenceException;
  
  public List<QueueTask> loadByIds(Id[] ids) throws KeyNotFoundException, PersistenceException;

  public List<QueueTask> loadAll() throws KeyNotFoundException, PersistenceException;
  
  /**
   * Meant for listings where the large payload columns are not needed.
   */
  public List<QueueTask> loadAllLight() throws KeyNotFoundException, PersistenceException;

  public List<QueueTask> loadByEntryNodeAndStatus(String strNodeName, QueueTask.Status status) throws KeyNotFoundException, PersistenceException;

  public List<QueueTask> loadByProcessingNodeAndStatus(String strNodeName, QueueTask.Status status) throws PersistenceException;
  
  /**
   * Returns only task ids, not whole tasks, so callers load details separately.
   */
  public List<Id> loadByStatus(QueueTask.Status status) throws PersistenceException;
  
  public List<QueueTask> loadByType(String typeCode) throws KeyNotFoundException, PersistenceException;
  
  public List<QueueTask> loadByStatusAndType(QueueTask.Status[] statuses, String typeCode) throws KeyNotFoundException, PersistenceException;
  
  /**
   * Limited to tasks in the waiting status whose title matches.
   */
  public List<QueueTask> loadWaitingByTitle(String strTitle) throws KeyNotFoundException, PersistenceException;
 
  public List<QueueTask> loadByTaskSearch(QueueTaskSearch qts) throws PersistenceException;
}
