package blackboard.persist.announcement;

import blackboard.base.BbList;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.AnnouncementsStatistics;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.impl.AnnouncementDbSearchParams;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Database loader which returns an announcement based off of a given query
 * 
 */
@PublicAPI
public interface AnnouncementDbLoader extends Loader
{
  
  /**
   * Type corresponding to this loader.
   */
  public static final String TYPE = "AnnouncementDbLoader";

  /**
   * Loads an Announcement based off of its ID.
   * 
   * @param id The ID of the desired Announcement object
   * @return Announcement object matching the given query
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public Announcement loadById(Id id) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads an Announcement based off of its ID.
   * 
   * @param id The ID of the desired Announcement object
   * @param con An open connection
   * @return Announcement object matching the given query
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public Announcement loadById(Id id, Connection con) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all Announcements of a given Type.
   * 
   * @param type The type of Announcements to load
   * @return BbList of Announcements
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public BbList<Announcement> loadByType(Announcement.Type type)
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all Announcements of a given Type.
   * 
   * @param type The type of Announcements to load
   * @param con An open connection
   * @return BbList of Announcements
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public BbList<Announcement> loadByType(Announcement.Type type, Connection con)
  throws KeyNotFoundException, PersistenceException;
  

  /**
   * Returns an unlimited array containing all Announcement objects that are available. These include
   * permanent Announcements and those where the current time is between the RestrictionStartDate 
   * and RestrictionEndDate.
   * 
   * @return BbList
   * @param type the type of announcements to return
   * @param availableOnly TRUE: Return only available results, FALSE: All results regardless of available
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException There was an exception accessing the persistence engine
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, boolean availableOnly) 
  throws KeyNotFoundException, PersistenceException;
  
  
  
  /**
   * Returns an unlimited array containing all Announcement objects that are available. These include
   * permanent Announcements and those where the current time is between the RestrictionStartDate 
   * and RestrictionEndDate.
   * 
   * @return BbList
   * @param type the type of announcements to return available announcements
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException There was an exception accessing the persistence engine
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns an unlimited array containing all Announcement objects that are available. These include
   * permanent Announcements and those where the current time is between the RestrictionStartDate 
   * and RestrictionEndDate.
   * 
   * @return BbList
   * @param con An open connection
   * @param type the type of announcements to return available announcements
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException There was an exception accessing the persistence engine
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, Connection con) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns an array containing all Announcement objects that are available. These include
   * permanent Announcements and those where the current time is between the RestrictionStartDate 
   * and RestrictionEndDate.
   * 
   * @return BbList
   * @param limit How many Announcements to be returned
   * @param type the type of announcements to return available announcements
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException There was an exception accessing the persistence engine
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns an array containing all Announcement objects that are available. These include
   * permanent Announcements and those where the current time is between the RestrictionStartDate 
   * and RestrictionEndDate.
   * 
   * @return BbList
   * @param limit How many Announcements to be returned
   * @param type the type of announcements to return available announcements
   * @param con An open connection
   * @param active TRUE: active only, FALSE: Get all
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException There was an exception accessing the persistence engine
   */
  public BbList<Announcement> loadAvailableByType(Announcement.Type type, int limit, boolean active, Connection con) 
  throws KeyNotFoundException, PersistenceException;
    
  /**
   * Returns the announcements associated to a certain course. This is not restricted 
   * by the available/unavailable dates.
   * 
   * @param courseId The ID of the course
   * @return List of Announcement objects
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public BbList<Announcement> loadByCourseId(Id courseId) 
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Returns the announcements associated to a certain course. This is not restricted 
   * by the available/unavailable dates.
   * 
   * @param courseId The ID of the course
   * @param con An open connection
   * @return List of Announcement objects
   * @throws KeyNotFoundException The key was not found
   * @throws PersistenceException An exception occurred while accessing the persistence engine
   */
  public BbList<Announcement> loadByCourseId(Id courseId, Connection con) 
  throws KeyNotFoundException, PersistenceException;

  
  /**
   * Loads all available system-wide announcements available for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId)
  throws KeyNotFoundException, PersistenceException;
  
  /**
   * Loads all available system-wide announcements available for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @param con An open connection
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, Connection con)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available system-wide announcements available for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available system-wide announcements available for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @param con An open connection
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByUserId(Id userId, int limit, Connection con) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements for the given course Id
   * @param courseId Course Id for which announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @return List of Announcement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements for the given course Id
   * @param courseId Course Id for which announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @param con An open connection
   * @return List of Announcement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByCourseId(Id courseId, int limit, Connection con)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements for the given course Id and user Id
   * @param courseId Course Id for which announcements will be loaded.
   * @param userId User Id for which announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @param active TRUE: get active announcements, FALSE: get all announcements
   * @return List of Announcement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean active) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all available announcements for the given course Id and user Id
   * @param courseId Course Id for which announcements will be loaded.
   * @param userId User Id for which announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @param con An open connection
   * @param active TRUE: get active announcements, FALSE: get all announcements
   * @return List of Announcement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadAvailableByCourseIdAndUserId(Id courseId, Id userId, int limit, boolean active, Connection con) 
  throws KeyNotFoundException, PersistenceException;

  
  /**
   * Loads all unavailable system-wide announcements for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all unavailable system-wide announcements for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all unavailable system-wide announcements for the given user Id
   * @param userId User Id for which system-wide announcements will be loaded.
   * @param limit Maximum number of announcements to be returned
   * @param con An open connection
   * @return List of SystemAnnouncement objects. May be an empty list.
   * @throws PersistenceException Thrown if any error occurs while calling the stored procedure
   */
  public BbList<Announcement> loadUnavailableByUserId(Id userId, int limit, Connection con)
  throws KeyNotFoundException, PersistenceException;
  
  /** 
   * Returns up to maxCount system announcements to be shown on login.
   * 
   * @param maxCount number of announcements to return
   * @throws PersistenceException
   * 
   */
  public List<Announcement> getSystemLoginAnnouncements(int maxCount) throws PersistenceException;
  
  /**
   * Returns a list of the announcements created by the user
   * @param userId Id of the user
   * @return List of announcements
   * @throws KeyNotFoundException Id is invalid
   * @throws PersistenceException Error querying the db
   */
  public List<Announcement> loadByCreatorUserId(Id userId) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of the announcements created by the user
   * @param userId Id of the user
   * @param con An open connection
   * @return List of announcements
   * @throws KeyNotFoundException Id is invalid
   * @throws PersistenceException Error querying the db
   */
  public List<Announcement> loadByCreatorUserId(Id userId, Connection con) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of the announcements created by the user, between the start and end dates inclusively
   * @param userId Id of the user
   * @param startDate start date of range search
   * @param endDate end date of range search
   * @return List of announcements
   * @throws KeyNotFoundException Id is invalid
   * @throws PersistenceException Error querying the db
   */
  public List<Announcement> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate) 
  throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a list of the announcements created by the user, between the start and end dates inclusively
   * @param userId Id of the user
   * @param startDate start date of range search
   * @param endDate end date of range search
   * @param con An open connection
   * @return List of announcements
   * @throws KeyNotFoundException Id is invalid
   * @throws PersistenceException Error querying the db
   */
  public List<Announcement> loadByCreatorUserId(Id userId, Calendar startDate, Calendar endDate, Connection con) 
  throws KeyNotFoundException, PersistenceException;

  
  /**
   * Returns announcement statistics for a course.
   * @param courseId Id of the course
   * @param availableOnly TRUE: consider only available announcements
   * @return AnnouncementStatistics object with latest announcement, and total count
   * @throws PersistenceException Error querying the db
   */
  public AnnouncementsStatistics getCourseAnnouncementsStatistics(Id courseId, boolean availableOnly) 
  throws PersistenceException;
  
  /**
   * This method will count all of the unread announcements for a given user in any course.
   * The returned Map will have a key for the CourseId, and an Integer value which corresponds
   * to the number of unread announcements for that user+course pairing.
   * 
   * @param userId of the user
   * @return Map of unread counts.
   */
  public Map<Id, Integer> getUnreadCounts(Id userId) throws PersistenceException;
  
  /**
   * This method will count the unread announcements for a given user in a given course.
   *
   * @param userId of the user
   * @param courseId of the course
   * @return count of number of unread announcements.
   */
  public Integer getUnreadCounts(Id userId, Id courseId) throws PersistenceException;
  
  /**
   * Loads the announcements of one course, ordered by the column named in sortName. The loader
   * works out how that name maps to a sort; nothing in this interface checks it.
   */
  public List<Announcement> loadAnnouncements(Id courseId, String sortName) throws PersistenceException;
  /**
   * Same as loadAnnouncements but limited to posted announcements of the course. What counts as
   * posted is decided by the implementation and not by this interface.
   */
  public List<Announcement> loadPostedAnnouncements(Id courseId, String sortName) throws PersistenceException;
  /**
   * Runs a search built from the fields of searchParams. Unset fields are null and availableOnly
   * defaults to true, so an empty params object still limits the search to available
   * announcements.
   */
  public List<Announcement> searchAnnouncements(AnnouncementDbSearchParams searchParams) throws PersistenceException;
    
  /**
   * Gives callers a way to reach the loader without knowing its class. Each call goes back to the
   * persistence service, so the instance is never cached here.
   */
  public final static class Default
  {
    /**
     * Throws PersistenceException when the database persistence manager cannot be reached.
     */
    public static AnnouncementDbLoader getInstance()
    throws PersistenceException
    {
      // The lookup goes through the database persistence manager, so the loader returned is the
      // one registered for the database store.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();  
      // The cast relies on the loader registered under TYPE implementing this interface; any other
      // registration fails here with a ClassCastException.
      return(AnnouncementDbLoader)pm.getLoader(TYPE);
    }
  }
  
}
