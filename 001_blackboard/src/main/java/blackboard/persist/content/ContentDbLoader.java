package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The <code>ContentDbLoader</code> defines the <i>loader</i> interface to database items of type
 * <code>Content</code>.
 * <p>
 * A <i>loader</i> is a transient object that fetches database data and maps that
 * data into Data Objects.  A new instance of a loader must be created via
 * {@link blackboard.persist.BbPersistenceManager#getLoader(String)} prior to each use.
 */

@PublicAPI
public interface ContentDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the string ID of this loader. */
  public static final String TYPE = "ContentDbLoader";

  /**
   * Retrieves the content with the given ID.
   * 
   * @param id ID of content to retrieve
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadById(Id id)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content with the given ID.
   * 
   * @param id ID of content to retrieve
   * @param connection connection to use
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content with the given ID.
   * 
   * @param contentId ID of content to retrieve
   * @param connection connection to use
   * @param inflateTOCContents indicates if TOC Contents should be inflated or not
   * @param resolveLinkedItemId indicates if we should resolve linked item ids
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadById(Id contentId, Connection connection, boolean inflateTOCContents, boolean resolveLinkedItemId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content with the given ID <b>only if</b> the current user is authorized
   * to view the content <i>and</i> if the content is available (i.e., the content item and all
   * its ancestors up the hierarchy are all available).
   * 
   * @param contentId ID of content to retrieve
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID (or
   *                              the content item exists, but is not available for the current user)
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByIdAndAvailability(Id contentId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content with the given ID <b>only if</b> the current user is authorized
   * to view the content and the correct availability state.
   * 
   * @param contentId ID of content to retrieve
   * @param availability correct availability state; {@code true} requires the item to be contained
   *                     directly on a {@code CourseToc} hierarchy marked visible.
   *                     {@code false} requires everything else.
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID (or
   *                              the content item exists, but is not available for the current user)
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByIdAndAvailability(Id contentId, boolean availability)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content with the given ID <b>only if</b> the current user is authorized
   * to view the content and the correct availability state.
   * <p>
   * @param contentId ID of content to retrieve
   * @param connection connection to use
   * @param availability correct availability state; {@code true} requires the item to be contained
   *                     directly on a {@code CourseToc} hierarchy marked visible.
   *                     {@code false} requires everything else.
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID (or
   *                              the content item exists, but is not available for the current user)
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByIdAndAvailability(Id contentId, Connection connection, boolean availability,
                                         boolean excludeDeleted, boolean eagerFetchAncestors)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a collection of contents with the given ids which are available 
   * to the current user with specified {@code availability}.
   * This method is essentially a batched version of 
   * {@code ContentDbLoader#loadByIdAndAvailability(Id, boolean)}.
   * IDs which are not found or are not accessible (due to availability or 
   * permission) will be omitted from the list of contents returned.
   * 
   * @param contentIdsByCourseId IDs of contents to retrieve for a specific course
   * @param availability correct availability states; {@code true} requires the item to be contained
   *                     directly on a {@code CourseToc} hierarchy marked visible.
   *                     {@code false} requires everything else.
   * @param connection  A database connection
   * @return collection of retrieved contents
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadByIdsAndAvailability(Map<Id, List<Id>> contentIdsByCourseId, boolean availability, Connection connection)
      throws PersistenceException;

  /**
   * Retrieves the content with the given ID <b>only if</b> the current user is authorized
   * to view the content and the correct availability state.
   * <p>
   * @param contentId ID of content to retrieve
   * @param connection connection to use
   * @param availability correct availability state; {@code true} requires the item to be contained
   *                     directly on a {@code CourseToc} hierarchy marked visible.
   *                     {@code false} requires everything else.
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID (or
   *                              the content item exists, but is not available for the current user)
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByIdAndAvailability(Id contentId, Connection connection, boolean availability,
                                         boolean excludeDeleted, boolean eagerFetchAncestors, boolean courseAddendum)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list of contents for the given ID.
   * 
   * @param id ID of the content to retrieve
   * @return the requested contents
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadListById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list of contents for the given ID.
   * 
   * @param id ID of the content to retrieve
   * @param connection connection to use
   * @return the requested contents
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadListById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list of contents for the given ID.
   * 
   * @param id ID of the content to retrieve
   * @param connection connection to use
   * @param inflateTOCContents indicates if TOC Contents should be inflated or not
   * @return the requested contents
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadListById(Id id, Connection connection, boolean inflateTOCContents)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content belonging to the given course TOC.
   * 
   * @param tocId ID of the course TOC
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByTocId(Id tocId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content belonging to the given course TOC.
   * 
   * @param tocId ID of the course TOC
   * @param connection connection to use
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByTocId(Id tocId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the content belonging to the given course TOC.
   * 
   * @param tocId ID of the course TOC
   * @param connection connection to use
   * @param inflateTOCContents indicates if TOC Contents should be inflated or not
   * @return the requested content
   * @throws KeyNotFoundException thrown if no content record can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByTocId(Id tocId, Connection connection, boolean inflateTOCContents)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list containing the content whose ID is passed into this function
   * as well as its predecessors in the hierarchy.
   * 
   * @param id ID of the content to retrieve ancestors for
   * @return a path from Course Toc Root content, through its children, ending with the requested
   *         content
   * @throws KeyNotFoundException thrown if any of the contents in the path can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadContentPath(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list containing the content whose ID is passed into this function
   * as well as its predecessors in the hierarchy.
   * 
   * @param id ID of the content to retrieve ancestors for
   * @param connection connection to use
   * @return a path, from Course Toc Root content, through its children, ending with the requested
   *         content
   * @throws KeyNotFoundException thrown if any of the contents in the path can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadContentPath(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list containing the content and its predecessors in the hierarchy. In addition,
   * when in Courses mode, the status of the specified user will be computed for each Content
   * returned. Computed status and completion date may be obtained by calling
   * <code>Content#getStatus</code> and <code>Content#getReviewed</code>.
   * 
   * @param id ID of the content to retrieve ancestors for
   * @param userId User to compute status
   * @param connection connection to use
   * @return a path, from Course Toc Root content, through its children, ending with the requested
   *         content
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadPathAndStatus(Id id, Id userId, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID.
   * 
   * @param parentId parent whose children should be retrieved
   * @return all of the children of the given parent
   * @throws KeyNotFoundException thrown if the passed in ID (parentId) can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadChildren(Id parentId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID.
   * 
   * @param parentId parent whose children should be retrieved
   * @param connection connection to use
   * @return all of the children of the given parent
   * @throws KeyNotFoundException thrown if the passed in ID (parentId) can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Content> loadChildren(Id parentId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID, optionally keeping
   * or filtering out unselectable contents.
   * 
   * @param parentId parent whose children should be retrieved
   * @param includeUnselectable should unselectable contents be included in the result
   * @param connection connection to use
   * @return all of the children of the given parent
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadChildren(Id parentId, boolean includeUnselectable, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID. If users is labeled
   * as "available" only items considered available will be retrieved. 
   * 
   * @param parentId parent whose children should be retrieved
   * @param userId the user
   * @param nonDeletedAvailability true to return only non-deleted items with the availability;
   *                               false to return both deleted and non-deleted items regardless of availability
   * @return all of the available children of the given parent
   * @throws KeyNotFoundException thrown if the passed in ID (parentId) can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadAvailableChildren(Id parentId, Id userId, boolean nonDeletedAvailability)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID. If users is labeled
   * as "available" only items considered available will be retrieved. 
   * 
   * @param parentId parent whose children should be retrieved
   * @param userId the user
   * @param nonDeletedAvailability true to return only non-deleted items with the availability;
   *                               false to return both deleted and non-deleted items regardless of availability
   * @param connection connection to use
   * @return all of the available children of the given parent
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadAvailableChildren(Id parentId, Id userId, boolean nonDeletedAvailability, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID. If users is labeled
   * as &quot;available&quot; only items considered available will be retrieved.  This will
   * ensure the content item has a valid locked status and their availability rules are valid.
   * 
   * @param parentId parent whose children should be retrieved
   * @param userId the user
   * @param nonDeletedAvailability true to return only non-deleted items with the availability;
   *                               false to return both deleted and non-deleted items regardless of availability
   * @param availabilityRules enforce content availability rules
   * @param connection connection to use
   * @return all of the available children of the given parent
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadAvailableChildren(Id parentId, Id userId, boolean nonDeletedAvailability, boolean availabilityRules,
      Connection connection)
    throws PersistenceException;

  /**
   * Retrieves the immediate children of the content with the given ID. If users is labeled
   * as &quot;available&quot; only items considered available will be retrieved.  This will
   * ensure the content item has a valid locked status and their availability rules are valid.
   * 
   * @param parentId parent whose children should be retrieved
   * @param userId the user
   * @param nonDeletedAvailability true to return only non-deleted items with the availability;
   *                               false to return both deleted and non-deleted items regardless of availability
   * @param availabilityRules enforce content availability rules
   * @param moduleRules enforce content module availability rules
   * @param connection connection to use
   * @return all of the available children of the given parent
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadAvailableChildren(Id parentId, Id userId, boolean nonDeletedAvailability, boolean availabilityRules,
      boolean moduleRules, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves a list containing all available contents under a given Course.
   * A content item is regarded as available, when it belongs to a visible TOC,
   * and the isAvailable flag is set, and its availability rules pass.
   * <p>
   * The list may be computed on demand or optionally retrieved from cache.
   * <p>
   * The list is not sorted.
   * 
   * @param courseId ID of the course to be checked for content items
   * @param userId ID of the user to be checked for content items
   * @param isStaff whether the user is to be treated as a staff member
   * @param useCache A hint indicating whether to use a cached list if available (true)
   *        or not using or saving the cache (false)
   * @return a list of all content items considered available
   * @throws KeyNotFoundException if the key is not found in the database
   * @throws PersistenceException if a persistence-related error occurs
   */  
  public List<Content> loadAvailableContentsByCourseId(Id courseId, Id userId, boolean isStaff, boolean useCache)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieves a list containing the content and its descendants within the map view set, optionally
   * filtered by user. If user is specified, will return status information for the specified user.
   * 
   * @param courseId Id of the course
   * @param userId Optional, if specified will include status information
   * @param connection connection to use
   * @return a linear list of contents in prefix order
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadMapView(Id courseId, Id userId, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves a list containing the content and its descendants within the map view set.
   * 
   * @param courseId Id of the course
   * @param connection connection to use
   * @return a linear list of contents in prefix order
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadMapView(Id courseId, Connection connection)
    throws PersistenceException;

  /**
   * Load contents that may implement reviewable, optionally filtered so that only contents that
   * have grades ("moved to grade book" enabled) are returned.
   * 
   * @param courseId Id of the course
   * @return a linear list of reviewable contents in prefix order
   * @throws KeyNotFoundException if the key is not found in the database
   * @throws PersistenceException if a persistence exception occurs
   */
  List<Content> loadReviewableByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Load contents that may implement reviewable, optionally filtered so that only contents that
   * have grades ("moved to grade book" enabled) are returned.
   * 
   * @param courseId Id of the course
   * @param connection connection to use
   * @return a linear list of reviewable contents in prefix order
   * @throws PersistenceException if a persistence exception occurs
   */
  List<Content> loadReviewableByCourseId(Id courseId, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves a list of <code>Content</code> in CourseId for which the title contains the string
   * 'title' in their title or add-on title (i.e. body content title)
   * 
   * @param courseId Learning Unit Id that was used to search for the content.
   * @param title String that was requested.
   * @return List of <code>Content</code> with a match of 'title'.
   * @throws PersistenceException an exception occurred
   */
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title)
    throws PersistenceException;

  /**
   * Retrieves a list of <code>Content</code> in CourseId for which the title contains the string
   * 'title' in their title or add-on title (i.e. body content title)
   * 
   * @param courseId Learning Unit Id that was used to search for the content.
   * @param title String that was requested.
   * @param connection Database connection to use
   * @return List of <code>Content</code> with a match of 'title'.
   * @throws PersistenceException an exception occurred
   */
  public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection connection)
    throws PersistenceException;

  /**
   * Retrieves list of <code>Content</code> based on the select query
   * 
   * @param query <code>SelectQuery</code>
   * @return list of Content
   * @throws KeyNotFoundException if the query results in an empty list
   * @throws PersistenceException an exception occurred
   */
  public List<Content> loadListByQuery(SelectQuery query)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve content by id without evaluating availability rules.
   * 
   * @param id content id
   * @return the requested content
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Content loadByIdWithNoARRule(Id id)
    throws PersistenceException;

  /**
   * Load all of Content's descendants
   * 
   * @param id for root Content to load descendants
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Content> loadAllDescendants(Id id)
    throws PersistenceException;

  /**
   * Load all of the descendants for a list of item (Contents and Forums)
   * 
   * @param ids - list of item ids to get its descendants
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<Content> loadAllDescendantsInBatch(Collection<Id> ids)
    throws PersistenceException;

  /**
   * Function to return an instance of the ContentDbLoader provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate ContentDbLoader.
     * 
     * @return ContentDbLoader
     * @throws PersistenceException if a persistence-related error occurs
     */
    public static ContentDbLoader getInstance()
        throws PersistenceException
    {
      // Resolve the database persistence manager on every call instead of caching it, so each
      // caller gets the manager the persistence service currently provides. The Javadoc above
      // requires a new loader before each use, and this lookup keeps that rule; holding the result
      // in a static field would let a transient loader outlive its intended scope.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast relies on the manager registering a ContentDbLoader implementation under the TYPE
      // string. If another loader is registered under that name, this line throws
      // ClassCastException rather than PersistenceException. The string must therefore stay in
      // step with the registration, and renaming TYPE breaks the lookup for every caller.
      return (ContentDbLoader)bbPm.getLoader(TYPE);
    }
  }
}
