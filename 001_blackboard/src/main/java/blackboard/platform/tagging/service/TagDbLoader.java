/*
 * Declares how tags are read, by id or by exact value, and how callers obtain the implementation:
 * Default asks the database persistence manager for the loader registered under TYPE.
 */
package blackboard.platform.tagging.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tagging.Tag;

/**
 * Loads tags.
 */
public interface TagDbLoader extends Loader
{
  /**
   * Key under which the persistence manager hands out this loader; Default.getInstance looks it up
   * with this value.
   */
  public static final String TYPE = "TagDbLoader";

  Tag loadById( Id id ) throws KeyNotFoundException, PersistenceException;

  /** The tag with exactly this value; KeyNotFoundException when there is none. */
  Tag loadByTagValue( String value ) throws KeyNotFoundException, PersistenceException;

  public static final class Default
  {
    public static TagDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (TagDbLoader) pm.getLoader( TagDbLoader.TYPE );
    }
  }
}
