package blackboard.platform.intl;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads the records of installed language packs (table bb_locale).
 */
public interface BbLocaleDbLoader extends Loader
{
  /**
   * Key under which the database persistence manager registers this loader; getInstance looks it
   * up by this name.
   */
  String TYPE = "BbLocaleDbLoader";

  final class Default
  {
    private Default()
    {
    }

    public static BbLocaleDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only while the loader registered under TYPE implements this interface;
      // otherwise it throws ClassCastException.
      return (BbLocaleDbLoader) pm.getLoader(TYPE);
    }
  }

  /**
   * @return every locale record
   */
  List<BbLocale> loadAll() throws PersistenceException;

  /**
   * @return the locales that administrators may edit (installed or copied language packs)
   */
  List<BbLocale> loadAllEditable() throws PersistenceException;
}
