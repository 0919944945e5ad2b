package blackboard.platform.tracking.persist;

import blackboard.persist.DataList;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.tracking.data.TrackingEvent;

import java.sql.Connection;

/**
 * Loads TrackingEvent records by course or user, optionally on a connection the caller supplies.
 */
public interface TrackingEventDbLoader extends Loader
{
  public static final String TYPE = "TrackingEventDbLoader";

  /**
   * Shared factory that callers use to obtain the loader implementation registered under the TYPE
   * name.
   */
  public static final DbLoaderFactory<TrackingEventDbLoader> Default = DbLoaderFactory.newInstance(
      TrackingEventDbLoader.class, "TrackingEventDbLoader");

  /**
   * Finds the TrackingEvents by course id.
   * 
   * @param courseId
   * @return DataList of TrackingEvents
   * @throws KeyNotFoundException
   *           , PersistenceException
   */
  public DataList<TrackingEvent> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Finds the TrackingEvents by user id.
   * 
   * @param userId
   * @return DataList of TrackingEvents
   * @throws PersistenceException
   */
  public DataList<TrackingEvent> loadByUserId(Id userId) throws PersistenceException;

  /**
   * Loads the TrackingEvents by user Id. This method uses the argument Connection
   * instead of creating a new one. Because the Caller created the Connection, 
   * the caller is also responsible for closing the Connection. This method will 
   * not close the argument Connection.
   * 
   * @param userId
   * @param con
   * @return DataList of TrackingEvents
   * @throws PersistenceException
   */
  public DataList<TrackingEvent> loadByUserId(Id userId, Connection con) throws PersistenceException;
  
  /**
   * Loads the TrackingEvents by course Id. This method uses the argument Connection
   * instead of creating a new one. Because the Caller created the Connection, 
   * the caller is also responsible for closing the Connection. This method will 
   * not close the argument Connection.
   * 
   * @param courseId
   * @param con
   * @return DataList of TrackingEvents
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public DataList<TrackingEvent> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;
}
