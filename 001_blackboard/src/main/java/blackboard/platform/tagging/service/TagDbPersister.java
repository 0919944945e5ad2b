/*
 * Declares the write side for tags, obtained like the loader: Default asks the database
 * persistence manager for the persister registered under TYPE and casts it.
 */
package blackboard.platform.tagging.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tagging.Tag;

/**
 * Stores tags.
 */
public interface TagDbPersister extends Persister
{
  public static final String TYPE = "TagDbPersister";

  /**
   * Validation and storage failures reach the caller as checked exceptions.
   */
  void persist( Tag tag ) throws ValidationException, PersistenceException;

  public static final class Default
  {
    public static TagDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the persister registered under TYPE implementing this interface.
      return (TagDbPersister) pm.getPersister( TagDbPersister.TYPE );
    }
  }
}
