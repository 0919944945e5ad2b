package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.AnnouncementsStatistics;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.impl.AnnouncementDbSearchParams;
import blackboard.platform.nautilus.NotificationException;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Service contract for loading, saving, deleting, dismissing, listing and emailing announcements.
 * Delete and dismiss run inside a transaction, so each one is applied as a unit or not at all.
 */
public interface AnnouncementManager
{
	/**
	 * Returns the Announcement data object for the given identifier.
	 * 
	 * @param announcementId Id of the announcement to load.
	 *            
	 * @return Announcement object
	 * @throws KeyNotFoundException Thrown when the indicated announcement cannot be found.
	 * @throws PersistenceException Indicates a database problem has occurred in the persistence service.
	 */
	public ExtendedAnnouncement getAnnouncement (Id announcementId) throws KeyNotFoundException, PersistenceException;
	
	/**
	 * Persists an announcement together with its optional link.
	 * 
	 * @param announcement An announcement object to be persisted. This can represent either a new announcement
	 * or an updates to an existing announcement.
	 * @param link The link to be associated with this announcement, may be null.
	 * 
	 * @throws PersistenceException Indicates a database problem has occurred in the persistence service.
	 * @throws ValidationException Thrown when invalid data is discovered in the object.
	 */
	public void saveAnnouncement (Announcement announcement, Link link) throws PersistenceException, ValidationException;

    /**
 	 * Deletes an existing announcement.
 	 * 
 	 * @param id The identifier for the announcement to delete                           
 	 *
 	 * @throws PersistenceException Indicates a database problem has occurred in the persistence service.
 	 * @throws ValidationException Thrown when invalid data is discovered in the object.
 	 */
    @Transaction
     public void deleteAnnouncement(Id id) throws PersistenceException, ValidationException;

     /**
 	 * Deletes an existing announcement.
 	 * 
 	 * @param id The identifier for the announcement to delete
 	 * @param userId The userId    
                       
 	 *
 	 * @throws PersistenceException Indicates a database problem has occurred in the persistence service.
 	 * @throws ValidationException Thrown when invalid data is discovered in the object.
 	 */
    @Transaction
     public void deleteAnnouncement(Id id ,Id userId) throws PersistenceException, ValidationException;
	
	 /**
	 * Dismiss an announcement for a user.
	 * 
	 * @param id The identifier for the announcement to dismiss
	 * @param userId The userId    
						   
	 *
	 * @throws PersistenceException Indicates a database problem has occurred in the persistence service.
	 * @throws ValidationException Thrown when invalid data is discovered in the object.
	 */
	 @Transaction
	 public void dismissAnnouncement(Id id, Id userId) throws PersistenceException, ValidationException;

     /**
	 * Returns a List of ExtendedAnnouncement objects representing the announcements found within the database
	 * for a given course.
	 * 
	 * @param preferredCourseId The identifier for the course the announcements should belong to.
	 * 			Specify Id.UNSET_ID if you want to ignore the course.
	 * 			
	 * @param announceType The type of announce to retrieve (should be non-null if given course Id is UNSET_ID)
	 * 
	 * @param dtSince date time since when to return changes from.
	 * 			If this is null, all records are returned.
	 * 
	 * @return List of ExtendedAnnouncement objects. 
	 * @throws KeyNotFoundException Thrown when the indicated announcement cannot be found. The key indicated
	 * 								is represented as a string
	 * @throws PersistenceException
	 */
	public List<ExtendedAnnouncement> getAnnouncementsList (Id preferredCourseId, Character announceType, Calendar dtSince) throws KeyNotFoundException, PersistenceException;
	
	
	 /**
	 * Returns a List of ExtendedAnnouncement objects for a given user
	 * 
	 * @param dtSince date time since when to return changes from.
	 * 			If this is null, all records are returned.
	 * 
	 * @param userId The user ID
	 *  
	 * @return List of ExtendedAnnouncement objects.
	 * @throws KeyNotFoundException Thrown when a registry setting property could not be found
	 * @throws PersistenceException
	 */
	
	public List<ExtendedAnnouncement> getAnnouncementsList (Id userId, Calendar dtSince) throws KeyNotFoundException, PersistenceException;

	/**
	* Returns a List of ExtendedAnnouncement objects for a given user
	* 
	* @param dtSince Date time since when to return changes from.
	* 			If this is null, all records are returned.
	* 
	* @param userId The user ID
	* @param includeAdminAnnouncements true to include Administrative system role announcements, otherwise false
	* 
	* @return List of ExtendedAnnouncement objects.
	* @throws NotificationException Thrown when the announcements could not be loaded
	*/
	public List<ExtendedAnnouncement> getAnnouncementsList(Id userId, Calendar dtSince, boolean includeAdminAnnouncements) throws NotificationException;

    /**
	 * Returns a List of all ExtendedAnnouncement objects (including courses not yet available)
	 * for a given course.
	 * 
	 * @param courseId The identifier for the course the announcements should belong to.
	 * 
	 * @return List of ExtendedAnnouncement objects.
	 * @throws KeyNotFoundException Thrown when the indicated announcement cannot be found. The key indicated
	 * 								is represented as a string
	 * @throws PersistenceException
	 */
	public List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(Id courseId) 
	throws KeyNotFoundException, PersistenceException;

	/**
	 * Returns a List of system wide login announcements.
	 * 
	 * @param numDaysBack Number of days back to consider when filtering the announcements.
	 * 
	 * @return List of Announcement objects.
	 * @throws PersistenceException
	 */
	public List<Announcement> getSystemLoginAnnouncements(int numDaysBack) throws PersistenceException;
	
    /**
	 * Writes the given announcement to an HTML string and emails it to the
	 * specified recipient.
	 * 
	 * @param announce The announcement to send.
	 * @param email The email address of the person receiving the announcement as an email
	 * 
	 * @return boolean whether or not we were able to successfully send the announcement.
	 * 
	 * @throws KeyNotFoundException Thrown when the indicated announcement cannot be found. The key indicated
	 * 								is represented as a string
	 * @throws PersistenceException
	 */
	public boolean sendAnnouncementEmail(Announcement announce, String email) throws KeyNotFoundException, PersistenceException;
	/**
	 * Same as the two-argument form, but the map supplies the substitution values for the email
	 * content. The two-argument form takes no such map, so both overloads must be kept in step
	 * when the email format changes.
	 */
	public boolean sendAnnouncementEmail(Announcement announce, String email, Map<String,String> substitution) throws KeyNotFoundException, PersistenceException;
	
    /**
     * Will return an AnnouncementStatistics object which contains information
     * about the number of announcements for the entitled side.
     * 
     * @param courseId
     * @throws PersistenceException
     */
    public AnnouncementsStatistics getCourseAnnouncementsStatisticsForEntitledUser(Id courseId) 
    throws PersistenceException;

    /**
     * Given a course ID, this will return the statistics about the number of announcements for
     * the unentitled side.
     * 
     * @param courseId - The Id of the course we're interested in.
     * 
     * @throws PersistenceException
     */
	public AnnouncementsStatistics getCourseAnnouncementsStatisticsForUnEntitledUser(Id courseId) 
			throws PersistenceException;
	
	/**
     * Will return a list of all announcements for the entitled user in the course.
     * @param courseId
     * @param userName
     * @throws PersistenceException
     */
    public List<Announcement> getAnnouncementsForEntitledUser(Id courseId, String userName) 
    throws PersistenceException;

    /**
     * Get announcement for an unentitledUser; the userName, in this case, should be the guest_username.
     * @param courseId
     * @param userName
     * @throws PersistenceException
     */
    public List<Announcement> getAnnouncementsForUnEntitledUser(Id courseId, String userName) 
    throws PersistenceException;

    /**
     * 
     * Given the search properties, it will return the list of announcements which match the search criteria.
     * 
     * @param searchParams - The properties by which to search the announcements.
     * @return List - The list of announcements matching the search criteria.
     * @throws PersistenceException - Thrown by persistence service.
     */
    public List<Announcement> searchAnnouncements(AnnouncementDbSearchParams searchParams) 
    throws PersistenceException;

    /**
     * Given the user, returns the unread announcement counts keyed by Id.
     * @param studentId
     * @throws PersistenceException
     */
    public Map<Id,Integer> getUnreadCounts(Id studentId) throws PersistenceException;
    
    /**
     * Given a user and a course, returns the unread announcement count.
     * 
     * @param studentId
     * @param courseId
     * @throws PersistenceException
     */
    public Integer getUnreadCounts(Id studentId, Id courseId) throws PersistenceException;

    
}
