/*
 * Declares how announcements are read back from their XML form, from either a parsed element or a
 * raw stream, plus a static accessor that fetches the registered implementation from the database
 * persistence manager under the TYPE key.
 */
package blackboard.persist.announcement;

import blackboard.data.announcement.Announcement;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads announcements from their XML format (ANNOUNCEMENT element).
 */
public interface AnnouncementXmlLoader extends Loader
{
  public static final String TYPE = "AnnouncementXmlLoader";

  public Announcement load( Element rootElement ) throws IllegalArgumentException, PersistenceException;

  public Announcement load( InputStream inputStream ) throws IllegalArgumentException, PersistenceException;

  public static final class Default
  {
    public static AnnouncementXmlLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only if the loader registered under TYPE implements this interface; any
      // other type fails here with a ClassCastException.
      return (AnnouncementXmlLoader) pm.getLoader( TYPE );
    }
  }
}
