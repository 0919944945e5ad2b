/*
 * Declares the write side for content handlers: saving and deleting, each with a variant that
 * takes a JDBC Connection. The nested Default looks the implementation up by name in the database
 * persistence manager.
 */
package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Stores content handlers with their types; the implementation is bound under {@link #TYPE}.
 */
public interface ContentHandlerDbPersister extends Persister
{
  String TYPE = "ContentHandlerDbPersister";

  /**
   * Gives the persister registered under {@link #TYPE}.
   */
  final class Default
  {
    private Default()
    {
    }

    public static ContentHandlerDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the object bound under TYPE does not implement this
      // interface.
      return (ContentHandlerDbPersister) pm.getPersister(TYPE);
    }
  }

  void persist(ContentHandler target) throws ValidationException, PersistenceException;

  /**
   * Same save, but on the caller's Connection; the interface sets no rule on who commits or closes
   * it.
   */
  void persist(ContentHandler target, Connection con) throws ValidationException, PersistenceException;

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
