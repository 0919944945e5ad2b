package blackboard.persist;

import blackboard.base.AppVersion;

/**
 * The place persistent objects live in. A Container makes the Ids of its objects and tells whether
 * an Id belongs to it.
 */
public interface Container
{
  /**
   * @return the application version of the data in this Container
   */
  AppVersion getAppVersion();

  /**
   * Generates an Id from its external string form ("_pk1_pk2", or a plain number).
   *
   * @throws PersistenceException if the string is not a valid Id for this Container
   */
  Id generateId( DataType dataType, String key ) throws PersistenceException;

  /**
   * Generates an Id from its two integer key values.
   */
  @Deprecated
  Id generateId( DataType dataType, int pk1, int pk2 ) throws PersistenceException;

  /**
   * Generates an Id from its primary key.
   */
  Id generateId( DataType dataType, long pk1 ) throws PersistenceException;

  /**
   * @return true if the Id is set and belongs to this Container
   */
  boolean isValidId( Id id );
}
