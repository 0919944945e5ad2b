package blackboard.platform.plugin;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * Loads content handlers; the implementation is bound under {@link #TYPE}.
 */
public interface ContentHandlerDbLoader extends Loader
{
  /**
   * Default.getInstance looks the loader up by this exact string, so it must match the name the
   * implementation is registered under.
   */
  String TYPE = "ContentHandlerDbLoader";

  /**
   * Gives the loader registered under {@link #TYPE}.
   */
  final class Default
  {
    private Default()
    {
    }

    public static ContentHandlerDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Nothing is kept, so every call asks the persistence manager again; the cast throws
      // ClassCastException if something else is registered under TYPE.
      return (ContentHandlerDbLoader) pm.getLoader(TYPE);
    }
  }

  /**
   * @return all content handlers of the virtual installation
   * @throws ValidationException when the virtual installation's handlers cannot be read as valid
   *           content handlers
   */
  List<ContentHandler> loadAll(VirtualInstallation vi) throws ValidationException, PersistenceException;

  ContentHandler loadByHandle(String handle) throws PersistenceException;

  ContentHandler loadByHandle(String handle, Connection con) throws PersistenceException;

  List<ContentHandler> loadSystemAvailableByCourse(Course crs, Connection con) throws PersistenceException;

  ContentHandler loadByContentId(Id contentId) throws PersistenceException;

  ContentHandler loadByContentId(Id contentId, Connection con) throws PersistenceException;

  List<ContentHandler> loadByPluginId(Id pluginId) throws PersistenceException;
}
