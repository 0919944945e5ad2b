package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.ContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.sql.Connection;
import java.util.List;

/**
 * The <code>ContentFileDbLoader</code> defines the <i>loader</i> interface to database items of type
 * <code>ContentFile</code>.
 */

@PublicAPI
public interface ContentFileDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the string ID of this loader. */
  public static final String TYPE = "ContentFileDbLoader";

  /**
   * Retrieves the content file with the given ID.
   * 
   * @param id ID of content file to retrieve
   * @return the requested content file
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public ContentFile loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content file with the given ID.
   * 
   * @param id ID of content file to retrieve
   * @param connection connection to use
   * @return the requested content file
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public ContentFile loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content file with the given ID.
   * 
   * @param id ID of content file to retrieve
   * @param connection connection to use
   * @param onlyUserCreated only retrieve user created content
   * @return the requested content file
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public ContentFile loadById(Id id, Connection connection, boolean onlyUserCreated)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id ID of the content folder whose files should be retrieved
   * @return the requested content files
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<ContentFile> loadByContentFolderId(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id ID of the content folder whose files should be retrieved
   * @param connection connection to use
   * @return the requested content files
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;


  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id ID of the content folder whose files should be retrieved
   * @param connection connection to use
   * @return the requested content files
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<ContentFile> loadByContentFolderId(Id id, Connection connection, boolean onlyIndex)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id - ID of the content file whose folder should be retrieved
   * @throws PersistenceException
   */
  public BbList<ContentFile> loadByContentId(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content files associated with the given list of content ids.
   * 
   * @param id - IDs of the content file whose folder should be retrieved
   * @throws PersistenceException
   */
  public List<ContentFile> loadByContentIds(Id[] id)
    throws PersistenceException;

  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id - ID of the content file whose folder should be retrieved
   * @throws PersistenceException
   */
  public BbList<ContentFile> loadByContentId(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content files associated with the given content folder.
   * 
   * @param id - ID of the content file whose folder should be retrieved
   * @throws PersistenceException
   */
  public BbList<ContentFile> loadByContentId(Id id, Connection connection, boolean filter, boolean onlyUserCreated)
     throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves a list of the <code>ContentFile</code>s by the contentHandler in CourseId
   * 
   * @param courseId Course Id for which we will retreive files in the course.
   * @param contentHandler Content Handler to search the files for.
   * @return List of <code>ContentFile</code>s
   * @throws KeyNotFoundException thrown if no content file record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<ContentFile> loadByCourseIdAndContentHandler(Id courseId, ContentHandlerInfo contentHandler)
    throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves a lits of content ids that are associated with a particular file given the file id and course id.
   * 
   * @param courseId Course Id to limit the scope of the links returned
   * @param fileId File Id to find the content items associated with it.
   * @return list of content ids
   * @throws PersistenceException
   */
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId) throws PersistenceException;
  
  /**
   * Retrieves a lits of content ids that are associated with a particular file given the file id, course id and handler.
   * 
   * @param courseId Course Id to limit the scope of the links returned
   * @param fileId File Id to find the content items associated with it.
   * @param handler Handler to limit the type of content items returned
   * @return list of content ids
   * @throws PersistenceException
   */
  public List<Id> getContentIdListByCourseIdAndFileId(Id courseId, Id fileId, ContentHandlerInfo handler) throws PersistenceException;

  /**
   * Method for finding how many files on the fly with the same name
   * exist in the course. This list of files matched for the course is then used
   * to compare the file names case-insensitive in Java in order to assist with
   * file upload where autoUpdate is select so the new file name's title must match
   * the linked file's name in the course for auto update to work properly.
   * 
   * @param courseId The course Id to find the files on the fly with the same name.
   * @param fileName The file name to look for.
   * @return list of ids of the matching files
   */
  public List<Id> loadByCourseIdAndFileName(Id courseId, String fileName) throws KeyNotFoundException, PersistenceException;

  /**
   * Function to return an instance of the ContentFileDbLoader provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate ContentFileDbLoader.
     * 
     * @return ContentFileDbLoader
     * @throws PersistenceException if a persistence-related error occurs
     */
    public static ContentFileDbLoader getInstance()
        throws PersistenceException
    {
      // Fetch a new loader on each call rather than keeping one in a static field. This matches
      // how the other Default helpers in this package resolve their loaders through the database
      // persistence manager.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The result is cast to ContentFileDbLoader on the assumption that the manager maps TYPE to
      // an implementation of this interface; if it does not, the failure is a ClassCastException
      // at this line. The key string must match the registered name exactly.
      return (ContentFileDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
