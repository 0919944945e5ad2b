package blackboard.platform.intl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves and deletes the records of installed language packs (table bb_locale).
 */
public interface BbLocaleDbPersister extends Persister
{
  /**
   * Key under which the database persistence manager registers this persister; getInstance fetches
   * it by this name.
   */
  String TYPE = "BbLocaleDbPersister";

  final class Default
  {
    private Default()
    {
    }

    public static BbLocaleDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Whatever is registered under TYPE must implement this interface, or the cast throws
      // ClassCastException.
      return (BbLocaleDbPersister) pm.getPersister(TYPE);
    }
  }

  /**
   * Inserts the locale's record, or replaces the record of the same locale code.
   */
  void persist(BbLocale locale) throws PersistenceException;

  /**
   * Deletes the record of the locale code; no record is not an error.
   */
  void deleteByLocale(String localeCode) throws PersistenceException;
}
