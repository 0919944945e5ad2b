/*
 * Loads, counts, adds, changes and deletes course memberships. Most methods delegate to
 * CourseMembershipDAO or the course membership loaders and persisters, and turn
 * PersistenceRuntimeException into the checked PersistenceException. Batch enrollment by username
 * starts in addCourseEnrollment(String, String[], ...). That method calls validateAddEnrollments,
 * which runs the nested EligibleUsersForCourseEnrollmentQuery and then looks again at each
 * rejected name to sort it into a category. Each eligible user is then enrolled through the
 * single-user addCourseEnrollment, which stops non-administrators from enrolling system
 * administrators. Last-access updates are queued on a scheduled task when one is registered, and
 * otherwise written straight through the persister.
 */
package blackboard.platform.course.impl;

import blackboard.data.ReceiptOptions;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembership.CourseAccommodationCount;
import blackboard.data.course.CourseMembership.CourseMembershipCount;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.course.CourseMembership.RoleBucket;
import blackboard.data.course.StudentEnrollmentsRequestCache;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.data.user.ValidateAddEnrollmentResults;
import blackboard.persist.GroupByQueryParamsSupport;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.registry.UserRegistryEntryDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserSearch.SearchKey;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManager;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.course.CourseMembershipLastActivityTask;
import blackboard.platform.course.ValidateEnrollmentInCourse;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.impl.CourseUserInformationDAO;
import blackboard.platform.gradebook2.impl.DelegatedGraderDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.platform.security.persist.impl.CourseRoleDAO;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.collect.Maps;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;

/**
 * Holds no instance fields. Every method gets its collaborators from singletons or factories at
 * call time, so nothing is carried between calls.
 */
public class CourseEnrollmentManagerImpl implements CourseEnrollmentManager
{
  /*
   * Return the CourseUser Object based on the given Id
   */
  public CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Passes false for both flags, so neither the User object nor the batch uid is loaded with the
    // membership.
    return loadById(id, false, false);
  }

  /*
   * Return the CourseUser Object based on the given Id
   */
  public CourseMembership loadById(Id id, boolean withUser, boolean withBatchUid) throws KeyNotFoundException, PersistenceException
  {
    // Unlike the list loaders below, no PersistenceRuntimeException is caught here, so such
    // runtime errors reach the caller unchanged.
    return CourseMembershipDAO.get().loadById(id, withUser, withBatchUid);
  }
  
  public List<CourseMembership> loadByCourseId(Id courseId) throws PersistenceException
  {
    // Convenience form that loads neither user data nor batch uid.
    return loadByCourseId(courseId, false, false);
  }
  public List<CourseMembership> loadByCourseId(Id courseId, boolean withUser, boolean withBatchUid) throws PersistenceException
  {
    try
    { 
      return CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid);
    }
    catch (PersistenceRuntimeException e)
    {
      // Turns the DAO's runtime exception into the checked PersistenceException this method
      // declares. The null return after it is reached only if that conversion returns normally.
      e.convertToCheckedPE();
      return null;
    }
  }

  /*
   * Return the course memberships for the given course id using the instructor flag.
   **/
  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) 
    throws PersistenceException
  {
    // Same defaults as loadByCourseId: no user and no batch uid.
    return loadByCourseIdAndInstructorFlag(courseId, false, false);
  }
  /*
   * Return the course memberships for the given course id using the instructor flag.
   **/
  public List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, boolean withUser, boolean withBatchUid) 
    throws PersistenceException
  {
    try
    { 
      return CourseMembershipDAO.get().loadByCourseIdAndInstructorFlag(courseId, withUser, withBatchUid);
    }
    catch (PersistenceRuntimeException e)
    {
      // Same runtime-to-checked conversion as in loadByCourseId.
      e.convertToCheckedPE();
      return null;
    }
  }
  
  public List<CourseMembership> loadByCourseIdWithUserSearch(Id courseId, boolean withUser, boolean withBatchUid,
						             boolean activeMembershipsOnly, boolean activeUsersOnly,
                                             Boolean membershipAvailable, SearchKey userSearchKey,
                                             SearchOperator userSearchOp, String userSearchText)
  throws PersistenceException
{
	 try {
      	
	      // One DAO query applies the membership, user-activity, availability and user-search
	      // filters together. The search arguments may all be null, as
	      // loadAvailableCourseMembershipsWithUserByCourseId passes them.
	      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(courseId, withUser, withBatchUid,
			       activeMembershipsOnly, activeUsersOnly, membershipAvailable,
                   null, userSearchKey, userSearchOp, userSearchText);
	      // When withUser is false, includeUsers strips any User objects the DAO attached.
	      includeUsers(withUser, memberships);        
	      return memberships;
     } catch (PersistenceRuntimeException e) {
        e.convertToCheckedPE();
        return null;
     }
  }

  public List<CourseMembership> loadByCourseIdWithUserAndRoleBucketSearch(Id courseId, boolean withUser, boolean withBatchUid, 
    boolean activeMembershipsOnly, boolean activeUsersOnly, SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText,
    RoleBucket roleBucket)
    throws PersistenceException
  {
    try
    {
      // Same pattern as loadByCourseIdWithUserSearch, except that a role bucket takes the place of
      // the membership-availability filter.
      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(courseId, withUser, 
      withBatchUid, activeMembershipsOnly, activeUsersOnly, userSearchKey, userSearchOp, 
      userSearchText, roleBucket);

      //If you don't need user data in this query, then set the user in the course membership to null.
      includeUsers(withUser, memberships);  
      return memberships;
    }
    catch (PersistenceRuntimeException e)
    {
      e.convertToCheckedPE();
      return null;
    }
  }

  public List<CourseMembership> loadByCourseIdWithUserAndRoleListSearch(
      Id courseId, boolean withUser, boolean withBatchUid, boolean activeMembershipsOnly, boolean activeUsersOnly,
      Boolean actAsInstructor, SearchKey userSearchKey, SearchOperator userSearchOp, String userSearchText,
      List<Role> roles, boolean excludeRoles
   ) throws PersistenceException
  {
    try
    {
      // Forwards the role list, the excludeRoles flag and the actAsInstructor filter along with
      // the user search. The null fills a DAO parameter this method does not expose.
      List<CourseMembership> memberships = CourseMembershipDAO.get().loadByCourseId(
          courseId, withUser, withBatchUid, activeMembershipsOnly, activeUsersOnly, null, actAsInstructor,
          userSearchKey, userSearchOp, userSearchText, roles, excludeRoles
      );
      includeUsers(withUser, memberships);
      return memberships;
    }
    catch (PersistenceRuntimeException e)
    {
      e.convertToCheckedPE();
      return null;
    }
  }

  public CourseMembership loadByBatchUID(String batchUID)
      throws KeyNotFoundException, PersistenceException
  {
    // Runtime persistence errors are not converted here, unlike in the list loaders.
    return CourseMembershipDAO.get().loadByBatchUID(batchUID);
  }

  /**
   * Return the CourseUser membership list based on the courseId and role.
   */
  public List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(Id courseId, Role role, Boolean excludeInactiveStudents, boolean withUser) throws PersistenceException
  {
    List<CourseMembership> membership;
    // The Boolean is unboxed, so callers must pass TRUE or FALSE, not null. Only the else branch
    // forwards withUser; the active-users loader takes no such flag.
    if (excludeInactiveStudents)
    {
      CourseMembershipDbLoaderEx memberLoader = CourseMembershipDbLoaderEx.Default.getInstance();
      membership = memberLoader.loadByCourseIdAndRoleOnlyActiveUsers(courseId, role);
    }
    else
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      membership = memberLoader.loadByCourseIdAndRole(courseId, role, null, withUser);
    }

    return membership;
  }

  public List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(Id courseId, Role role) throws PersistenceException
  {
    CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
    // Passes null as the third loader argument, as the else branch of the overload above does.
    return memberLoader.loadByCourseIdAndRole(courseId, role, null);
  }

  /**
   * Return the CourseUser userId set based on the courseId and role.
   */
  public Set<Id> loadUserIdsByCourseIdAndRole(Id courseId, Role role)throws PersistenceException
  {
    Set<Id> userIds = null;

    List<CourseMembership> members = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      members = memberLoader.loadByCourseIdAndRole(courseId, role);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      // A KeyNotFoundException gives null rather than an empty set, so callers must check for null
      // before iterating.
      userIds = null;
    }

    return userIds;
  }

  /**
   * Return the CourseUser userId set based on the courseId and role. Only return users that are not disabled.
   */
  public Set<Id> loadUserIdsByCourseIdAndRoleOnlyActiveUsers(Id courseId, Role role) throws PersistenceException
  {
    Set<Id> userIds = null;

    List<CourseMembership> members = null;
    try
    {
      CourseMembershipDbLoaderEx memberLoader = CourseMembershipDbLoaderEx.Default.getInstance();
      members = memberLoader.loadByCourseIdAndRoleOnlyActiveUsers(courseId, role);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      // As in loadUserIdsByCourseIdAndRole, a KeyNotFoundException yields null, not an empty set.
      userIds = null;
    }

    return userIds;
  }

  /**
   * Return the CourseUser userId set based on the courseId and roles.
   */
  public Set<Id> loadUserIdsByCourseIdAndRolesList(Id courseId, List<Role> roles)throws PersistenceException
  {
    Set<Id> userIds = null;

    List<CourseMembership> members = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      // Loads the memberships for all the given roles in one loader call before reducing them to
      // user ids.
      members = memberLoader.loadByCourseIdAndRoles(courseId, roles);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      // Null on KeyNotFoundException, matching the single-role variants.
      userIds = null;
    }

    return userIds;
  }

  /**
   * Return the CourseUser userId set based on the given course Id.
   */
  public Set<Id> loadAllUserIdsByCourseId(Id courseId) throws PersistenceException
  {
    Set<Id> userIds = null;

    List<CourseMembership> members = null;
    try
    {
      CourseMembershipDbLoader memberLoader = CourseMembershipDbLoader.Default.getInstance();
      // Loads every membership of the course regardless of role.
      members = memberLoader.loadByCourseId(courseId);
      userIds = getUserIdsSet(members);
    }
    catch (KeyNotFoundException knfe)
    {
      // Null on KeyNotFoundException, as in the other user-id loaders.
      userIds = null;
    }

    return userIds;
  }


  public CourseMembership getUserCourseMembership(Id courseId, Id userId) throws PersistenceException
  {
	try
	  {
		// The DAO lookup takes two status arguments, here false and -1.
		// isCourseUserExplicitlyDisabled calls the same method with 2 as the last one.
		return CourseMembershipDAO.get().loadByCourseUserStatusAvailable(courseId, userId, false, -1);
	  }
	    catch (PersistenceRuntimeException e)
	  {
	    e.convertToCheckedPE();
	    return null;
	  }
  }

  /**
   * Get the Course User membership based on the course identifier and the user id.
   */
  public CourseMembership getUserCourseMembership(String courseId,String userId) throws PersistenceException {
    // Both strings must be non-empty; otherwise null is returned without a database call. Each
    // string is turned into an Id through Id.generateId with the matching data type.
    if (StringUtil.notEmpty(courseId) && StringUtil.notEmpty(userId)) {
      Id cId = Id.generateId(Course.DATA_TYPE, courseId);
      Id uId = Id.generateId(User.DATA_TYPE,userId);
      return this.getUserCourseMembership(cId, uId );
    }
    return null;
  }

  /**
   * Method to check whether the user's enrollment in this course is available.
   */
  public boolean isCourseUserEnrollmentAvailable(String strCourseId, String strUserId)
  {
	  boolean isAvailable = false;
      if (StringUtil.notEmpty(strCourseId) && StringUtil.notEmpty(strUserId))
      {
        
        try
        {
          // Any PersistenceException raised in this block is logged, and the result stays false.
          isAvailable = isCourseUserEnrollmentAvailable(Id.generateId(Course.DATA_TYPE, strCourseId), Id.generateId(User.DATA_TYPE,strUserId) );
        }
        catch (PersistenceException e)
        {
          //log an error
          LogServiceFactory.getInstance().logError("Error in finding out enrollment availability for user: " + strUserId + " in course: " + strCourseId + ".", e);
        }
        
      }
     
      return isAvailable;
  }

  /**
   * Method that checks the user's availability in the course using
   * SecurityUtil.checkUsersAvailabilityInCourse.
   * 
   * @param courseId
   * @param userId
   * @return if course and user enrollment is available or not
   */
  public boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId)
  {
	 // Delegates wholly to SecurityUtil.checkUsersAvailabilityInCourse, with null as its third
	 // argument.
	 return SecurityUtil.checkUsersAvailabilityInCourse(userId, courseId, null);
  }

  /**
   * Method to check whether this user has been explicitly disabled in this course.
   */
  public boolean isCourseUserExplicitlyDisabled(String strCourseId, String strUserId)
  {
	
	  boolean isAvailable = false;
      // Empty arguments give false without any lookup. Despite its name, isAvailable holds the
      // disabled result here.
      if (StringUtil.notEmpty(strCourseId) && StringUtil.notEmpty(strUserId))
      {
        
        try
        {
          // load up user and course
          User user = UserManagerFactory.getInstance().getUser(Id.generateId(User.DATA_TYPE, strUserId));
          Course course = CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, strCourseId));
          // The returned membership is discarded. Only whether the lookup returns or throws
          // KeyNotFoundException matters, and reaching the next line counts as disabled.
          CourseMembershipDAO.get().loadByCourseUserStatusAvailable(course.getId(), user.getId(), false, 2);
          isAvailable = true;
        }
        catch (KeyNotFoundException knfe)
        {
          isAvailable = false;
          // no disabled record for the user in the course
        }
        catch (PersistenceException e)
        {
          //log an error
          LogServiceFactory.getInstance().logError("Error in finding out where user is disabled for user: " + strUserId + " in course: " + strCourseId + ".", e);
        }
        
      }
     
      return isAvailable;
  }
  
  public CourseAccommodationCount loadCountByCourseIdWithUserSearch(Id courseId, boolean activeMembershipsOnly, boolean activeUsersOnly,
		                                                 boolean includedInRosterOnly, boolean availableMembershipsOnly, 
                                                         SearchKey searchKey, SearchOperator searchOp, String searchStr) throws PersistenceException {
    
    // Forwards the filters unchanged and adds a fixed false for a sixth DAO flag this method does
    // not expose.
    return CourseMembershipDAO.get().loadCountByCourseIdWithUserSearch(
        courseId, activeMembershipsOnly, activeUsersOnly, includedInRosterOnly, availableMembershipsOnly, false, 
        searchKey, searchOp, searchStr
      );
	  
  }
  
  public List<CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(
       Id courseId, boolean activeMembershipsOnly, boolean activeUsersOnly,
       boolean availableUsersOnly, boolean includedInRosterOnly, boolean availableMembershipsOnly,
       boolean hasDueDateExceptionOnly, SearchKey userLastNameFilterType,
       SearchOperator userLastNameOperator, String userLastName, GroupByQueryParamsSupport groupBy)
       throws PersistenceException
   {
    // groupBy must be non-null because its criteria are read here. Each returned row carries a
    // role identifier in getIdent().
    List<CourseMembershipCount> resultList = CourseMembershipDAO.get().loadCountsByCourseIdWithUserSearchGroupBy( 
         courseId, activeMembershipsOnly, activeUsersOnly, availableUsersOnly, includedInRosterOnly, 
         availableMembershipsOnly, hasDueDateExceptionOnly, userLastNameFilterType, userLastNameOperator, 
   		 userLastName, groupBy.getGroupByCriteria());
       
    List<CourseRole> courseRoles = new ArrayList<CourseRole>();
    for (CourseMembershipCount tmp : resultList)
    {
      // Makes one CourseRoleDAO lookup per count row, so five rows mean five role loads even when
      // identifiers repeat.
      CourseRole courseRole = CourseRoleDAO.get().loadByIdentifier(tmp.getIdent());
      courseRoles.add(courseRole);
    }

    // Keyed by role identifier. Repeated identifiers collapse to one entry, and the last role
    // loaded for that identifier wins.
    HashMap<String, CourseRole> courseRoleMap = new HashMap<String, CourseRole>();
    for (CourseRole tmpCourseRole : courseRoles)
    {
      courseRoleMap.put(tmpCourseRole.getIdentifier(), tmpCourseRole);
    }

    for (CourseMembershipCount tmp : resultList)
    {
      // Attaches each row's role back by identifier, so every count leaves with its CourseRole
      // set.
      tmp.setCourseRole(courseRoleMap.get(tmp.getIdent()));      
    }

    return resultList;
  }
  /**
   * Persists the passed-in courseMembership to the database
   *
   * @param courseMembership
   * @throws PersistenceException
   */
  public void persist(CourseMembership courseMembership) throws PersistenceException
  {

    try
    {
      // addCourseEnrollment reads getId() from this same object right after this call returns.
      CourseMembershipDAO.get().persist(courseMembership);
    }
    catch (PersistenceRuntimeException pre)
    {
      pre.convertToCheckedPE();
    }
  }

  public void modifyCourseEnrollment(String strCourseId,String strUserId, boolean isAvailable, String role)
      throws PersistenceException {
	  	 // Passes a null bypass date through. The five-argument form stores it with setBypassDate,
	  	 // replacing any date already on the membership.
	  	 modifyCourseEnrollment( strCourseId, strUserId, isAvailable,  role, null);
	}


	  public void modifyCourseEnrollment(String strCourseId,String strUserId, boolean isAvailable, String role, Calendar bypassCourseAvailabilityUntil)
	      throws PersistenceException {
	    try
	    {
	      // With empty strings this returns null, and the setter below then throws
	      // NullPointerException. The catch wraps that like any other failure.
	      CourseMembership courseUserObj = getUserCourseMembership(strCourseId, strUserId);
	      // A role string that matches no identifier yields null, which setRole stores as it is.
	      Role newRole = getCMRoleFromString(role);

	      courseUserObj.setIsAvailable(isAvailable);
	      courseUserObj.setBypassDate(bypassCourseAvailabilityUntil);
	      courseUserObj.setRole(newRole);
	      persist(courseUserObj);
	    }
	    catch(Exception e)
	    {
	      // Every exception, unchecked ones included, is wrapped, so callers see only
	      // PersistenceException.
	      throw new PersistenceException(e);
	    }

	  }
  

	  public void deleteUserEnrollment(final Id courseId, Id courseMembershipId, final Id userId) throws PersistenceException
	  {
	    // The membership row is removed before the cleanup below runs. If a cleanup step fails,
	    // this method does not undo the deletion.
	    CourseMembershipDAO.get().deleteById(courseMembershipId);
	    
	    // Delete the user's notification, edit mode registry and delegated grader records for the given course
	    try {
	      // The cleanup runs inside AccessController.doPrivileged, so permission checks stop at
	      // this class's protection domain instead of also covering its callers.
	      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
	        public Object run() throws Exception {
	      InternalNotificationStoreManagerFactory.getInstance().hardDeleteCourseRecipient(courseId, userId);
	        String courseIdStr = courseId.getExternalString();
	        String userIdStr = userId.getExternalString();
	        // The registry key is "editMode" followed by the user's external string and then the
	        // course's. So user string U and course string C give "editModeUC", and a key built in
	        // the other order would not match.
	        UserRegistryEntryDbPersister.Default.getInstance().deleteByKeyAndUserId("editMode" + userIdStr + courseIdStr, userId, false);
	        DelegatedGraderDAO.get().deleteByCourseAndGrader(courseId, userId);
	        return null;
	        }
	      });
	    } catch (PrivilegedActionException e) {
	      // Failures from the privileged block are rethrown unchecked, as
	      // PersistenceRuntimeException, not as the declared PersistenceException.
	      throw new PersistenceRuntimeException(e);
	    }
	  }
	  
	  public void deleteCourseEnrollments(String courseId, String[] ids) throws PersistenceException {
	    // The course is loaded once, before any deletion, so a bad course id fails before anything
	    // is removed. Each entry in ids is a user id string, not a username.
	    Course course = CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, courseId));
	    for (String idStr : ids) {
	      Id userId = Id.generateId(User.DATA_TYPE, idStr);
	      CourseMembership cm = getUserCourseMembership(course.getId(), userId);
	      // Each user is deleted separately. An exception on one entry stops the loop, and users
	      // earlier in the array stay deleted.
	      deleteUserEnrollment(course.getId(), cm.getId(), userId);
	    }
	  }

  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, String role) throws PersistenceException
  {
    //default null, meaning no boundary
	  return addCourseEnrollment(courseId, userId, available, getCMRoleFromString(role), null);
  }
  
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, String role, Calendar bypassCourseAvailabilityUntil) throws PersistenceException
  {
    // The role string is matched against Role identifiers ignoring case; an unmatched string gives
    // a null role.
    return addCourseEnrollment(courseId, userId, available, getCMRoleFromString(role), bypassCourseAvailabilityUntil);
  }
  
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, Role role) throws PersistenceException
  {
    //default null, meaning no boundary
    return addCourseEnrollment(courseId, userId, available, role, null);
  }
  
  public Id addCourseEnrollment(Id courseId, Id userId, boolean available, Role role, Calendar bypassCourseAvailabilityUntil) throws PersistenceException
  {
    // When the context has no user, the system-administrator check below is skipped entirely.
    User ctxUser = ContextManagerFactory.getInstance().getContext().getUser();
    User toEnroll = UserManagerFactory.getInstance().getUser(userId);
    // Refuses only the case of a non-administrator enrolling a system administrator.
    // Administrators may enroll anyone, and anyone may enroll non-administrators.
    if (null != ctxUser && !RoleUtil.isUserSystemAdmin(ctxUser) &&
        RoleUtil.isUserSystemAdmin(toEnroll))
    {
      String msg = "No permission to enroll a System Administrator user.";
      throw new RuntimeBbServiceException(new BbSecurityException(msg));
    }
    
    CourseMembership courseUserObj = new CourseMembership();
    courseUserObj.setUserId(userId);
    courseUserObj.setCourseId(courseId);
    courseUserObj.setIsAvailable(available);
    courseUserObj.setRole(role);
    courseUserObj.setBypassDate(bypassCourseAvailabilityUntil);
    // persist converts DAO runtime errors to PersistenceException. The id returned next is the one
    // on the object after persisting.
    persist(courseUserObj);
    
    return courseUserObj.getId();     
  }
  
  public ReceiptOptions addCourseEnrollment(String courseIdStr, String[] usernames, boolean isAvailable, String role, Calendar bypassCourseAvailabilityUntil, boolean checkDomainUser) throws PersistenceException
  {
    // Per-user problems are reported through the ReceiptOptions instead of being thrown; only an
    // administrator in the batch causes an exception.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User ctxUser = ctx.getUser();
    ReceiptOptions ro = new ReceiptOptions();
    Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("courseManager");
    int nonObCount = 0;
    StringBuilder succcessEnrolledUserNames = new StringBuilder();
    
    try
    {
      // check that the course and the course roles can be loaded
      CourseManagerFactory.getInstance().getCourse(Id.generateId(Course.DATA_TYPE, courseIdStr));
      // A failure here only records an error message. Validation still runs, and the error-count
      // check below then stops before any enrollment.
      CourseRoleDbLoader.Default.getInstance().loadAll(); 
    }
    catch (PersistenceException p)
    {
    	LogServiceFactory.getInstance().logError("Error validating course ", p);
    	String errorStr = bundle.getString("courseenrol.validate.user.persistence.error");
    	ro.addErrorMessage(errorStr);
    }
    
    // validateAddEnrollments lowercases the entries of usernames in place, so this call changes
    // the caller's array.
    ValidateAddEnrollmentResults results = validateAddEnrollments(ctxUser, courseId, usernames, checkDomainUser);
    
    if(CollectionUtils.notEmpty(results.getNonExistentUsers())) {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.notexists", StringUtil.join(results.getNonExistentUsers(),",")));
    }
    if(CollectionUtils.notEmpty(results.getUserAlreadyEnrolledUsers())) {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.exists.in.course", StringUtil.join(results.getUserAlreadyEnrolledUsers(), ",")));
    }
    if(CollectionUtils.notEmpty(results.getNonDomainUsers())) {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.not.in.domain", StringUtil.join(results.getNonDomainUsers(),",")));
    }
    // Any unknown, already-enrolled or out-of-domain name, or the course check above, aborts the
    // whole batch. No one is enrolled, and the receipt carries only errors.
    if(ro.getErrorCount() > 0)
    {
      return ro;
    }      
    // Checked only after the error return, so a batch with both invalid names and an administrator
    // returns errors instead of throwing.
    if(CollectionUtils.notEmpty(results.getAdminUsers())) {
      String msg = "No permission to enroll a System Administrator user.";
      throw new RuntimeBbServiceException(new BbSecurityException(msg));
    }
    
    // Each user is enrolled separately. A PersistenceException adds a generic error and the loop
    // continues, so one receipt can hold both successes and errors.
    for(String userName : results.getEligibleUsers())
    {
      try
      {
        User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
        // Goes through the single-user overload, which repeats the administrator check against the
        // context user.
        addCourseEnrollment(courseId, user.getId(), isAvailable, role, bypassCourseAvailabilityUntil);
        // nonObCount counts successful enrollments and decides the separator. After "amy" and then
        // "bob" succeed, the builder holds "amy,bob".
        succcessEnrolledUserNames.append(((nonObCount > 0) ? "," : "")); 
        succcessEnrolledUserNames.append(userName.trim());
        ++nonObCount;
      } catch (PersistenceException e)
      {
        String errorStr = bundle.getString("courseenrol.validate.user.persistence.error");
        ro.addErrorMessage(errorStr);
      }
    }
    
   
    if(StringUtil.notEmpty(succcessEnrolledUserNames.toString()))
    {
    	String msg = "editcourse.enrollment.add.success.message";
    	ro.addSuccessMessage(bundle.getString("editcourse.enrollment.add.success.message", succcessEnrolledUserNames.toString()));
    }
    
    // Observers are never enrolled here. They are reported as an error after the enrollments, so
    // this message can sit beside a success message for others.
    if(CollectionUtils.notEmpty(results.getObserverUsers())) {
      ro.addErrorMessage(bundle.getString("courseenrol.validate.user.no.observers", StringUtil.join(results.getObserverUsers(), ",")));
    }
    
    return ro;
  }
  
  /**
   * ctxUser must be non-null because its id feeds the query. Every input name ends up in exactly
   * one of the nonexistent, enrolled, not-in-domain or preliminary lists; preliminary names are
   * then sorted into eligible or observer, and may also be listed as administrators.
   */
  public ValidateAddEnrollmentResults validateAddEnrollments(User ctxUser, Id courseId, String[] usernames, boolean checkDomainUser) throws PersistenceException {
    
    List<String> userDoNotExistsList = new ArrayList<String>();
    List<String> userAlreadyEnrolledList = new ArrayList<String>();
    List<String> userNotInDomainList = new ArrayList<String>();
    List<String> adminUserList = new ArrayList<String>();
    List<String> observerUsersList = new ArrayList<String>();
    List<String> eligibleUsers = new ArrayList<String>();
    
    // Lowercasing writes back into the caller's array. The query compares lower(u.user_id) with
    // these values, so matching ignores case.
    for(int i = 0; i < usernames.length; i++)
      usernames[i] = usernames[i].toLowerCase();
    
    List<String> preliminaryEligibleUsers = getEligibleUsers(ctxUser.getId(), courseId, usernames, checkDomainUser);
    // Starts as the same array. ArrayUtils.removeElement returns a new array each time, so
    // usernames itself does not shrink. For input {"amy","bob","cat"} with only "amy" returned,
    // invalidUsers becomes {"bob","cat"}.
    String invalidUsers[] = usernames;
    for(String eligibileUser : preliminaryEligibleUsers) 
    {
      // The query returns user_id as stored, so it is lowercased to match the input. removeElement
      // drops only the first match, so a name given twice keeps one copy here.
      invalidUsers = (String[])ArrayUtils.removeElement(invalidUsers,eligibileUser.toLowerCase());
    }
    
    //need to 'rescan' these invalid users found in the lower query
    //since their might be user already in the course, observers or users not in domain
    
    if(!ArrayUtils.isEmpty(invalidUsers)) 
    {
      for(String invalidUserName :  invalidUsers)
      {
        User user;
        try
        {
          // Each rejected name is loaded again to find out why the query left it out.
          user = UserDbLoader.Default.getInstance().loadByUserName(invalidUserName);
        } catch (KeyNotFoundException e)
        {
          userDoNotExistsList.add(invalidUserName);
          continue;
        }
        
        if(user != null)
        {
          CourseMembership cm;
          try
          {
            cm = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(courseId, user.getId());
            // An existing membership in this course takes priority over the observer and domain
            // checks.
            if (cm != null)
            {
              userAlreadyEnrolledList.add(invalidUserName);  
              continue;
            }
            
          }
          catch(KeyNotFoundException e) {}
          
          // non-existent course membership in given course
          if(ObserverUtil.isObserver(user)) {
            //add back to eligible user list as observers now listed separately
            preliminaryEligibleUsers.add(invalidUserName);
          } else {
            // Any name that exists, is not enrolled and is not an observer lands here, whatever
            // made the query reject it.
            userNotInDomainList.add(invalidUserName);
          }
        }
      } //end of for loop
    }

    //categorize admin users, observer users
    for(String username : preliminaryEligibleUsers)
    {
      // Every preliminary name is loaded by username, including the observers added back above.
      User user = UserDbLoader.Default.getInstance().loadByUserName(username);
      // A name can be in both adminUserList and eligibleUsers. The batch caller throws whenever
      // adminUserList is non-empty, so such a batch never reaches enrollment.
      if (!RoleUtil.isUserSystemAdmin(ctxUser) && RoleUtil.isUserSystemAdmin(user))
      {
        adminUserList.add(username);
      }

      // Observers go only to observerUsersList, so the batch method never enrolls them.
      if (!ObserverUtil.isObserver(user))
        eligibleUsers.add(username);
      else
        observerUsersList.add(username);
    }
    ValidateAddEnrollmentResults categorizedUsers = new ValidateAddEnrollmentResults();
    categorizedUsers.setNonExistentUsers(userDoNotExistsList);
    categorizedUsers.setUserAlreadyEnrolledUsers(userAlreadyEnrolledList);
    categorizedUsers.setNonDomainUsers(userNotInDomainList);
    categorizedUsers.setAdminUsers(adminUserList);
    categorizedUsers.setObserverUsers(observerUsersList);
    categorizedUsers.setEligibleUsers(eligibleUsers);
    
    return categorizedUsers;
  }

  /**
   * Used to return an object for fetching a course membership list using a user id lookup.
   */
  public StudentEnrollmentsRequestCache getEnrollmentsLookupByUserId(Id userId) throws PersistenceException
  {
	// Builds a new cache object for the user on each call.
	return new StudentEnrollmentsRequestCache(userId);
  }
  
/**
 * This Api is to fetch available members of a course by userId
 */
  public List<CourseMembership> loadAvailableCourseMembershipsWithUserByCourseIdAndUserIds(Id courseId, List<Id> userids) throws PersistenceException
  {        
        // Arguments: user loaded, no batch uid, active memberships only, no user-activity filter,
        // membership available TRUE, no user search. The result is then reduced to the requested
        // users.
        List<CourseMembership> courseMemberships = loadByCourseIdWithUserSearch(courseId, true, false, true, false, true, null, null, null);
        return filterCourseMembershipByUserIds(courseMemberships, userids);
  }

  public List<CourseMembership> loadAvailableCourseMembershipsWithUserByCourseId(Id courseId) 
      throws PersistenceException 
  {
    // Same arguments as the method above, without the user-id filtering.
    return loadByCourseIdWithUserSearch(courseId, true, false, true, false, true, null, null, null);
  }

  public List<CourseMembership> loadByCourseIdAndUserId(Id courseId, List<Id> userIds) throws PersistenceException
  {
    // Loads every membership of the course, without user objects, before keeping only the
    // requested ones.
    List<CourseMembership> courseMemberships = loadByCourseId(courseId); 
    return filterCourseMembershipByUserIds(courseMemberships, userIds);
  }

  private List<CourseMembership> filterCourseMembershipByUserIds(List<CourseMembership> courseMemberships, List<Id> userIds) 
  {
    // Guava's Maps.uniqueIndex throws IllegalArgumentException if two memberships share a user id,
    // and rejects a null key.
    Map<Id, CourseMembership> map = Maps.uniqueIndex(courseMemberships.iterator(), courseMembership -> courseMembership.getUserId());
    List<CourseMembership> enrolledMembers = new LinkedList<CourseMembership>();
    CourseMembership cm;
    // The output follows the order of userIds, and a repeated id repeats its membership. One id
    // with no membership aborts the whole call with a localized IllegalArgumentException. For [B,
    // A] with both enrolled, the result is [membership of B, membership of A].
    for(Id userId : userIds) {
      if((cm = map.get(userId)) != null) { enrolledMembers.add(cm); }
      else { throw new IllegalArgumentException(LocalizationUtil.getBundleString("course","user.unenrolled.course")); }
    }
    return enrolledMembers;
  }
  
  
  protected void includeUsers(boolean withUser, List<CourseMembership> memberships)
  {
    // if we havent pull by user, we dont have to have the user information,
    // we set the user to null to save the object size
    if ( !withUser && !memberships.isEmpty() && null != memberships.get(0).getUser() )
    {
      Iterator<CourseMembership> membershipsItr = memberships.iterator();
      while (membershipsItr.hasNext()) {
        CourseMembership cm = membershipsItr.next();  
        cm.getBbAttributes().setObject("User", null);
      }
    }    
  }

  /**
   * Utility method to get the member userIds set.
   */
  private Set<Id> getUserIdsSet(List<CourseMembership> members)
  {
    Set<Id> userIds = null;
    // A null list gives null. Otherwise the result is a HashSet, where several memberships of one
    // user collapse to a single id.
    if (members != null)
    {
      userIds = new HashSet<Id>();
      for (CourseMembership member : members)
      {
        userIds.add(member.getUserId());
      }
    }

    return userIds;
  }

  /**
   * Return the CourseMembership Role whose identifier matches the given string, ignoring case, or null.
   */
  protected CourseMembership.Role getCMRoleFromString(String role)
  {
	Role membershipRole = null;
    // Scans all Role values in order. The first identifier equal to role, ignoring case, wins and
    // ends the loop.
    for(Role element : CourseMembership.Role.getValues())
    {
       if (StringUtil.isEqualIgnoreCase(role, element.getIdentifier()))
       {          
    	   membershipRole = element;
          break;
    	 
       }
    }
    return membershipRole;
  }
  
  @SuppressWarnings("unchecked")
  private List<String> getEligibleUsers(Id adminUserId, Id courseId, String[] usernames, boolean checkDomainUser) throws PersistenceException
  {
    // The context user's id is passed as adminUserId, which the query uses only when
    // checkDomainUser is true.
    EligibleUsersForCourseEnrollmentQuery query = new EligibleUsersForCourseEnrollmentQuery(adminUserId, courseId, usernames, checkDomainUser);
    query.run();

    // Returns the user_id strings as stored, in the order the database gives them.
    return query.getResults();
  }

  /**
   * Builds one SELECT for the user_id of users who have no membership in the course and whose
   * lowercased user_id is among the given names, optionally limited by domain.
   */
  private static class EligibleUsersForCourseEnrollmentQuery extends SelectQuery
  {
    private final Id _adminUserId;
    private final Id _courseId;
    /**
     * Holds the usernames passed in; each entry gets one placeholder and one bound value.
     */
    private final String[] _userIds;
    private boolean _checkDomainUser;

    EligibleUsersForCourseEnrollmentQuery(Id adminUserId, Id courseId, String[] userIds, boolean checkDomainUser)
    {
      _adminUserId = adminUserId;
      _courseId = courseId;
      _userIds = userIds;
      _checkDomainUser = checkDomainUser;
    }

    @Override
    protected final Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append(" select u.user_id from users u ");
      // Parameter 1, the course, excludes users who already have a row in course_users for it.
      sql.append(" where u.pk1 not in ( select users_pk1 from course_users where crsmain_pk1 = ? )");
      
      if (_checkDomainUser)
      {
        // With the domain check on, a candidate must appear in domain_user_vw for a domain that
        // user_domain_vw links to the admin user (parameter 2), under a system role that holds the
        // SYSTEM_USER_VIEW entitlement.
        sql.append(" and u.pk1 in ( select duv.user_pk1 from domain_user_vw duv, user_domain_vw udv, system_roles_entitlement sre ");
        sql.append(" where udv.user_pk1 = ? and udv.domain_pk1 = duv.domain_pk1 "); 
        sql.append(" and udv.system_role = sre.system_role "); 
        // The entitlement uid is concatenated in as a literal rather than bound, so it does not
        // shift the parameter numbers.
        sql.append(" and sre.entitlement_uid = '" + CourseEntitlement.SYSTEM_USER_VIEW.getEntitlementUid() + "' ) ");
      }

      sql.append(" and lower(u.user_id) in ( ");
      int count = 0;
      // Appends length minus one " ?, " fragments and then a final "? )"; for three names the loop
      // runs twice and three placeholders result. The final placeholder is always written, so the
      // array must hold at least one name to bind it.
      while(count++ < (_userIds.length - 1))
          sql.append(" ?, ");
      sql.append("? )");
      
      // always exclude the user with pk1 3
      sql.append(" and u.pk1 not in (3) ");
      
      JdbcQueryHelper jqh = new JdbcQueryHelper(con, sql.toString());
      jqh.setId(1, _courseId);
      
      // Parameter numbers must follow the SQL text: 1 is the course, 2 is the admin user only when
      // the domain clause is present, and the names follow. With the check on, {"amy","bob"} bind
      // to 3 and 4; with it off, to 2 and 3.
      count = 2;
      if (_checkDomainUser)
      {
        jqh.setId(2, _adminUserId);
        count++;
      }
      
      for(String userId : _userIds)
      {
        // Binds each name with setNString, in the same order as the placeholders.
        jqh.setNString(count, userId);
        count++;
      }
      return jqh.getStatement();
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException
    {
      // Collects the user_id column exactly as stored in users.
      addResult(rs.getString("user_id"));
    }
  }

  public void reposition(Id courseMembershipId, int newPosition) throws KeyNotFoundException, PersistenceException
  {
    // Delegates directly to the persister; newPosition is not checked here.
    CourseMembershipDbPersister.Default.getInstance().reposition(courseMembershipId, newPosition);
  }

  /**
   * @see blackboard.platform.course.CourseEnrollmentManager#isUsersAreClassmateInAnyCourse(blackboard.persist.Id, blackboard.persist.Id)
   */
  public boolean isUsersAreClassmateInAnyCourse(Id sourceUserId, Id targetUserId)
  {
    //@formatter:off
    String sql = "select count(1) " +
                 "from course_users where users_pk1= ? and " +
                 "crsmain_pk1 in " +
                     "( select crsmain_pk1 from course_users cu " +
                     "join course_main c on cu.crsmain_pk1 = c.pk1" +
                     " where cu.users_pk1 = ? and c.row_status = 0 and " +
                     "cu.row_status = 0 and cu.available_ind = 'Y' ) ";
    //@formatter:on        
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    // Parameter 1 is the source user, whose memberships are counted. Parameter 2 is the target
    // user, whose membership must have row_status 0 and available_ind 'Y' in a course with
    // row_status 0.
    query.setId(1, sourceUserId);
    query.setId(2, targetUserId);

    // A count above zero means the source has a membership in at least one such course. Because
    // only the target's rows are filtered, swapping the two users can change the answer.
    return query.getFirstInt(0) > 0;

  }

  public List<CourseUserInformation> getStudentByCourseAndGrader(Id courseId, CourseMembership courseMembership)
  {
    CourseUserInformationDAO _memberDAO = CourseUserInformationDAO.get();
    // A limited grader gets only the students tied to their membership id; every other membership
    // gets the full course list.
    if (! LimitedGraderUtil.isLimitedGrader(courseMembership))
    {
      return _memberDAO.getStudentList(courseId);
    }
    else{
      return _memberDAO.getStudentListByLimitedGrader(courseMembership.getId());
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLastAccessDate(CourseMembership courseMembership)
  {
    // A null membership is ignored without logging.
    if(courseMembership != null)
    {
      boolean registeredForTask = false;
      String taskKey = "bb.course.membership.activity";

      // The task is looked up by key on each call.
      TaskDescriptor td = TaskManagerServiceFactory.getInstance().getTaskDescriptor(taskKey);

      if (td != null)
      {
        try
        {
          TimerTask task = td.getTimerTask();
          // Only a CourseMembershipLastActivityTask is used. It queues the membership id for a
          // later write, and the in-memory date is set now so the caller's object shows the access
          // at once.
          if (task instanceof CourseMembershipLastActivityTask)
          {
            CourseMembershipLastActivityTask lastActivityTask = (CourseMembershipLastActivityTask) task;

            lastActivityTask.registerMemebershipToUpdate(courseMembership.getId());
            courseMembership.setLastAccessDate(Calendar.getInstance());
            registeredForTask = true;
          }
          else
          {
            String unexpClassMsg = "Unexpected task class found for task key '" + taskKey + "'. Expected: "
                                   + CourseMembershipLastActivityTask.class.getCanonicalName() + ", Found: "
                                   + task.getClass().getCanonicalName();

            // A task of another class becomes a TaskException, so the catch below logs it and the
            // direct write then runs.
            throw new TaskException(unexpClassMsg);
          }
        }
        catch (TaskException te)
        {
          LogServiceFactory.getInstance().logError("Failed to reach the updater task: " + te.getMessage(), te);
        }
        catch(IllegalArgumentException iae)
        {
          // If registration rejects the id, the error is logged and registeredForTask stays false,
          // which triggers the direct write.
          LogServiceFactory.getInstance().logError("Failed to register the id: " + iae.getMessage(), iae);
        }
      }
      else
      {
        LogServiceFactory.getInstance().logError("The task '" + taskKey + "' not found in the task pool.");
      }

      // Runs whenever the task is missing, of another class, or refused the id. Failures here are
      // only logged, so this method never throws for persistence errors.
      if (!registeredForTask)
      {
        try
        {
          // Task actually didn't register this manager class has to send update.
          courseMembership.setLastAccessDate(Calendar.getInstance());
          CourseMembershipDbPersister.Default.getInstance().persistLastAccess(courseMembership);
        }
        catch (PersistenceException | ValidationException e)
        {
          LogServiceFactory.getInstance().logError("Failed to udpate course membership last access time: " + e.getMessage(), e);
        }
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void checkCourseRoleAsRequired(Role expectedRole) throws PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Both the course and the user come from the current request context.
    Id courseId = ctx.getCourseId();
    Id userId = ctx.getUserId();
    CourseMembership courseMembership = null;
    // A lookup failure is swallowed and treated as no membership, so it ends in the
    // AccessException below.
    try { courseMembership = this.getUserCourseMembership(courseId, userId); } catch(PersistenceException ignore){}
    // Passes only when the membership role equals expectedRole; expectedRole must be non-null
    // because equals is called on it.
    if(courseMembership != null && expectedRole.equals(courseMembership.getRole()))
      return;
    
   BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
   // The AccessException carries the localized access-denied text and the user's external id.
   throw new AccessException(bundle.getString("common.accessdenied.text"), userId.toExternalString());

  }

  /*
   * (non-Javadoc)
   * @see blackboard.platform.course.CourseEnrollmentManager#validateEnrollmentsExist(blackboard.persist.Id, java.lang.String)
   */
  public List<ValidateEnrollmentInCourse> validateEnrollmentsExist(Id courseId, String... userNames) throws PersistenceException
  {
    // Rejects an invalid course id or a null array before any lookup. A null element inside the
    // array would instead fail at trim.
    if (!Id.isValid(courseId) || userNames == null)
    {
      throw new IllegalArgumentException("Either courseId or userNames is invalid");
    }

    // The results that will be returned
    List<ValidateEnrollmentInCourse> memberList = new ArrayList<>();

    UserDbLoader loaderUser = UserDbLoader.Default.getInstance();
    CourseMembershipDbLoader loaderCourseMembership = CourseMembershipDbLoader.Default.getInstance();

    for (String name : userNames)
    {
      // Names are trimmed, and blank ones are skipped, so they get no result entry.
      name = name.trim();
      if (StringUtil.isEmpty(name))
      {
        continue;
      }

      Id idUser;
      try
      {
        idUser = loaderUser.loadByUserName(name).getId();
      }
      catch (KeyNotFoundException e)
      {
        memberList.add(ValidateEnrollmentInCourse.createUserMissing(name));
        continue;
      }

      try
      {
        // The loaded membership is used only as an existence check; a KeyNotFoundException means
        // no enrollment.
        CourseMembership cm = loaderCourseMembership.loadByCourseAndUserId(courseId, idUser);
      }
      catch (KeyNotFoundException e)
      {
        memberList.add(ValidateEnrollmentInCourse.createEnrollmentMissing(name, idUser));
        continue;
      }

      // If a user found, and an enrollment found, return that
      memberList.add(ValidateEnrollmentInCourse.createExists(name, idUser));
    }

    // Holds one entry per non-blank name, in input order; a name given twice appears twice.
    return memberList;
  }
}
