/*
 * Declares reading a list of ContentStatus from an XML input stream. Default.getInstance fetches
 * the implementation that the database persistence manager registers under TYPE.
 */
package blackboard.persist.content;

import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the review states of content items from their XML format (CONTENTSTATUSES element).
 */
public interface ContentStatusXmlLoader extends Loader
{
  public static final String TYPE = "ContentStatusXmlLoader";

  /**
   * Reads the whole stream into a list of content statuses.
   */
  public List<ContentStatus> loadList( InputStream inStream ) throws PersistenceException;

  public static final class Default
  {
    public static ContentStatusXmlLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the loader registered under TYPE does not implement
      // this interface.
      return (ContentStatusXmlLoader) pm.getLoader( TYPE );
    }
  }
}
