package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.Link;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The <code>LinkDbLoader</code> defines the <i>loader</i> interface to database items of
 * type <code>Link</code>.
 */

@PublicAPI
public interface LinkDbLoader extends Loader
{
  /** The <code>TYPE</code> constant represents the string ID of this loader. */
  public static final String TYPE = "LinkDbLoader";

  /**
   * Retrieve Link by id
   * 
   * @param id of the link to retrieve
   * @return the requested link
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Link loadById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve Link by id
   * 
   * @param id of the link to retrieve
   * @param connection connection to use
   * @return the requested link
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Link loadById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve Links by course id
   * 
   * @param courseId The course id
   * @return the list of links in an course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Link> loadByCourseId(Id courseId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve Links by course id
   * 
   * @param courseId The course id
   * @param connection connection to use
   * @return the list of links in an course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Link> loadByCourseId(Id courseId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve the link for a referrer.
   * 
   * @param referrerId the id of the referrer
   * @param referrerType the type of referrer
   * @return the link associated with this referrer
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve the forum link for a referrer.
   * 
   * @param referrerId the id of the referrer
   * @param referrerType the type of referrer
   * @return the forum link associated with this referrer
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Link loadForumLinkByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve the link for a referrer.
   * 
   * @param referrerId the id of the referrer
   * @param referrerType the type of referrer
   * @param connection connection to use
   * @return the link associated with this referrer
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public Link loadByReferrerIdAndType(Id referrerId, Link.ReferrerType referrerType, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve a list of links based on the referrer types and the course id.
   * 
   * @param courseId of the links to retrieve
   * @param referrerType type of the referrer
   * @return list of links About Course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieve a list of links based on the referrer types and the course id.
   * Allows one to supply a database connection
   * 
   * @param courseId of the links to retrieve
   * @param referrerType type of the referrer
   * @param connection connection to use
   * @return list of links About Course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Link> loadByReferrerTypeAndCourseId(Id courseId, Link.ReferrerType referrerType,
      Connection connection)
    throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieve a list of minimal course links based on the list of course link ids and the course id.
   * 
   * @param linkIds The list of course link ids
   * @param courseId of the links to retrieve
   * @return list of links About Course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ConnectionNotAvailableException if there is no connection
   * @throws SQLException
   */
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieve a list of minimal course links based on the list of course link ids and the course id.
   * Allows one to supply a database connection.
   * 
   * @param linkIds The list of course link ids
   * @param courseId of the links to retrieve
   * @param connection The connection to use for the query
   * @return list of links About Course
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ConnectionNotAvailableException if there is no connection
   * @throws SQLException
   */
  public List<Link> loadByLinkIdsAndCourseId(List<Id> linkIds, Id courseId,
      Connection connection)
    throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieve the list of links for a referred to content or content item.
   * 
   * @param referredToId the id of the object referred to.
   * @param referredToType the type of object referred to
   * @return the list of links associated with this referred to object
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve the list of links for a referred to content or content item.
   * 
   * @param referredToId the id of the object referred to.
   * @param referredToType the type of object referred to
   * @param connection connection to use
   * @return the list of links associated with this referred to object
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public BbList<Link> loadByReferredToIdAndType(Id referredToId, Link.ReferredToType referredToType,
      Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Retrieve the list of links (in a sparse form) for a referred to content or content item. Note:
   * The returned list will be in no particular, deterministic order.
   * 
   * @param referredToType the type of object referred to
   * @param courseId the course id
   * @return the list of links (link Id, referrer Id, type) associated with this referred to object
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ConnectionNotAvailableException
   * @throws SQLException
   */
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType)
      throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieve the list of links (in a sparse form) for a referred to content or content item. Note:
   * The returned list will be in no particular, deterministic order.
   * 
   * @param referredToType the type of object referred to
   * @param courseId the course id
   * @param connection connection to use
   * @return the list of links (link Id, referrer Id, type) associated with this referred to object
   * @throws KeyNotFoundException thrown if the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ConnectionNotAvailableException
   * @throws SQLException
   */
  public List<Link> loadByReferredToTypeAndCourseId(Id courseId, Link.ReferredToType referredToType,
      Connection connection)
    throws KeyNotFoundException, PersistenceException, ConnectionNotAvailableException, SQLException;

  /**
   * Retrieves those referrer's ids of course links for which a referred-to data object still exists.
   * 
   * @param courseId
   * @return List of referrer ids of existing course links
   * @throws PersistenceException
   */
  public List<Id> loadExistingReferrerIds(Id courseId)
    throws PersistenceException;

  /**
   * Retrieve a list of links based on the course id, referred to id, the referred to type and the
   * label.
   * 
   * @param referredToId Item/Content the link is referring to.
   * @param referredToType The type of the Item/Content the link is referring to.
   * @param courseId of the links to retrieve
   * @param labelName the name of the label part of the link name (this is kept in lang pack)
   * @return list of links that have a linkname containing 'labelName' in a course.
   * @throws KeyNotFoundException thrown if a record for the link can not be found
   * @throws PersistenceException if a persistence-related error occurs
   */
  public List<Link> loadCourseLinksByCourseIdAndReferredToIdTypeLabel(Id courseId, Id referredToId,
      Link.ReferredToType referredToType, String labelName)
      throws KeyNotFoundException, PersistenceException;
  
  /**
   * Retrieves a list of Links by referrer type and referrer ids
   * 
   * @param referrerType
   * @param referrerIdList
   * @param connection connection to use
   * @return List of Links
   */
  public List<Link> loadListByReferrerIdAndType(Link.ReferrerType referrerType, List<Id> referrerIdList,
                                                Connection connection)
    throws PersistenceException;

  /**
   * Function to return an instance of the LinkDbLoader provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate LinkDbLoader.
     * 
     * @return LinkDbLoader
     * @throws PersistenceException if a persistence-related error occurs
     */
    public static LinkDbLoader getInstance()
        throws PersistenceException
    {
      // Take the loader from the database persistence manager on every call. Several methods of
      // this interface declare SQLException and ConnectionNotAvailableException in addition to
      // PersistenceException, so callers of the returned loader must handle those checked
      // exceptions as well.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the manager maps TYPE to a LinkDbLoader implementation; a mismatch
      // surfaces here as a ClassCastException. Keep this string identical to the registered loader
      // name.
      return (LinkDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
