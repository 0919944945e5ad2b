package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads navigation applications (tools that courses, organizations or the system offer).
 */
public interface NavigationApplicationDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "NavigationApplicationDbLoader";

  /**
   * Loads one application by its application name; KeyNotFoundException is declared for a name
   * with no match.
   */
  NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException;

  /** Loads the applications a plug-in installed. */
  List<NavigationApplication> loadByPluginId(Id pluginId) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the applications of one Type, narrowed by Filter: ALL keeps every one, BB only the
   * platform's own.
   */
  List<NavigationApplication> loadByTypeAndFilter(Type type, Filter filter) throws KeyNotFoundException, PersistenceException;

  /** The place an application serves. */
  public enum Type
  {
    COURSE, ORG, SYSTEM
  }

  /** Which applications a typed load returns: all, or only the platform's own (BB). */
  public enum Filter
  {
    ALL, BB
  }

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on every call; the cast fails if something else is registered
     * under that key.
     */
    public static NavigationApplicationDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (NavigationApplicationDbLoader) pm.getLoader(NavigationApplicationDbLoader.TYPE);
    }
  }
}
