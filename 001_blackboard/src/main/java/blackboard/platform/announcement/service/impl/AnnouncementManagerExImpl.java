/*
 * Loads announcements as ExtendedAnnouncement lists by course, user, announce type or date by
 * picking a named external select query, binding its values and variables, and running it through
 * executeExternalQuery, which converts each row and wraps failures in NotificationException. Most
 * loaders skip the database and return an empty list when the course or user Id is null or the
 * UNSET_ID instance. The observerManager set in the constructor supplies the observer variable for
 * every user-based query. Saving new announcements assigns a position from the registry insertion
 * marker and fixes the restriction start date before persisting the announcement, its link and its
 * embedded resource links.
 */
package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseUtil;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.impl.AnnouncementDbMap;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.user.observer.ObserverManager;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.announcement.service.AnnouncementManagerEx;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.nautilus.NotificationException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implementation of the extended announcement manager service.
 */

public class AnnouncementManagerExImpl extends AnnouncementManagerImpl implements AnnouncementManagerEx
{
  /**
   * Each constant names an external query definition loaded with AnnouncementDbMap.MAP; the course
   * variants here bind course_id, the user variants bind user_id with an observer variable, and
   * the *_SINCE variants also bind since_date.
   */
  private static final String GET_ANNOUNCEMENT_LIST_ALL = "announcement/announcement/announcement.get_announcement_list_all";
  private static final String GET_ANNOUNCEMENT_LIST_SINCE = "announcement/announcement/announcement.get_announcement_list_since";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE = "announcement/announcement/announcement.get_announcement_list_for_course_since";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL = "announcement/announcement/announcement.get_announcement_list_for_course_all";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_BYPASS = "announcement/announcement/announcement.get_announcement_list_for_course_all_bypass";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE = "announcement/announcement/announcement.get_announcement_list_for_course";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE = "announcement/announcement/announcement.get_announcement_list_for_announce_type";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE = "announcement/announcement/announcement.get_announcement_list_for_announce_type_since";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE = "announcement/announcement/announcement.get_announcement_list_for_course_all_with_unavailable";
  private static final String GET_ANNOUNCEMENT_LIST_FOR_SYSTEM_ANNOUNCEMENT_EXCLUDE_HIDDEN = "announcement/announcement/announcement.get_announcement_list_exclude_hidden";

  // Shared result returned when a query finds no announcements.
  static ArrayList<ExtendedAnnouncement> EMPTY_EXTENDED_ANNOUNCEMENT = new ArrayList<ExtendedAnnouncement>();
  
  /**
   * Fetched once in the constructor and reused by every user query to decide the observer variable
   * for that user.
   */
  private ObserverManager observerManager;

  public AnnouncementManagerExImpl()
  {
    super();
    observerManager = ObserverManagerFactory.getInstance();
  }

  /** 
   * Load the announcements of the given course.
   * 
   * @param courseId - <code>Id</code> The CourseId to get the announcement for
   * @param includeAdminAnnouncements - whether to use the query variant that includes all announcements
   * 
   */
  @Override
  public List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements)
  {
    List<ExtendedAnnouncement> lstAnnouncement;
    // A null Id or the UNSET_ID instance yields an immutable empty list without touching the
    // database; any other Id goes to the query.
    if (courseId != null && courseId != Id.UNSET_ID)
    {
      ExternalSelectQuery query;

      Course course;
      // Any failure loading the course is treated as no course, which selects the non-bypassed
      // query instead of failing the whole load.
      try 
      {
        course = CourseManagerFactory.getInstance().getCourse(courseId);
      } 
      catch (Exception courseMiss) 
      {
        course = null;
      }

      // The bypass variant is used only when the course loaded, CourseUtil reports it bypassed and
      // includeAdminAnnouncements is true; with false both branches run
      // GET_ANNOUNCEMENT_LIST_FOR_COURSE.
      if (course != null && CourseUtil.isCourseBypassed(course, null)) {
        // Use variation of the query for bypassed courses.
        query = ExternalQueryFactory.getInstance().loadSelect(
            (includeAdminAnnouncements
                ? GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_BYPASS
                : GET_ANNOUNCEMENT_LIST_FOR_COURSE),
            AnnouncementDbMap.MAP);
      } else {
        query = ExternalQueryFactory.getInstance().loadSelect((includeAdminAnnouncements ? GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL : GET_ANNOUNCEMENT_LIST_FOR_COURSE), AnnouncementDbMap.MAP);
      }

      query.setValue("course_id", courseId);
      // Query errors surface here as NotificationException, unlike the course lookup failure
      // above, which is absorbed.
      lstAnnouncement = executeExternalQuery(query);
    }
    else
    {
      lstAnnouncement = Collections.emptyList();
    }

    return lstAnnouncement;
  }

  /** 
   * Load all the announcements of the given course, including unavailable ones.
   * 
   * @param courseId - <code>Id</code> The CourseId to get the announcement for
   * 
   */
  @Override
  public List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId)
  {
    List<ExtendedAnnouncement> lstAnnouncement;
    if (courseId != null && courseId != Id.UNSET_ID)
    {
      // A single query covers this case, so no course lookup or bypass check is done.
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_ANNOUNCEMENT_LIST_FOR_COURSE_ALL_WITH_UNAVAILABLE, AnnouncementDbMap.MAP);

      query.setValue("course_id", courseId);
      lstAnnouncement = executeExternalQuery(query);
    }
    else
    {
      lstAnnouncement = Collections.emptyList();
    }

    return lstAnnouncement;
  }

  /**
   * Given the user, get the observable announcements
   * 
   * @param userId <code>Id</code> The userId
   * @param userRole <code>User.SystemRole</code> the user's system role.
   * 
   */
  @Override
  public List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole userRole)
    throws KeyNotFoundException, PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncement;

    if (userId != null && userId != Id.UNSET_ID)
    {
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_ANNOUNCEMENT_LIST_ALL,
          AnnouncementDbMap.MAP);

      query.setValue("user_id", userId);
      // The observer status is passed as a query variable, separate from the bound user_id value.
      query.setVariable("observer", observerManager.isValidObserver(userId));

      lstAnnouncement = executeExternalQuery(query);
    }
    else
    {
      lstAnnouncement = Collections.emptyList();
    }

    return lstAnnouncement;
  }

  @Override
  public List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, Calendar dtSince)
  {
      List<ExtendedAnnouncement> lstAnnouncement;

      if (courseId != null && courseId != Id.UNSET_ID)
      {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(GET_ANNOUNCEMENT_LIST_FOR_COURSE_SINCE, AnnouncementDbMap.MAP);
        query.setValue("course_id", courseId);
        // dtSince must not be null here; its epoch milliseconds become the Timestamp bound as
        // since_date.
        query.setValue("since_date", new java.sql.Timestamp(dtSince.getTime().getTime()));
        lstAnnouncement = executeExternalQuery(query);
      }
      else
      {
        lstAnnouncement = Collections.emptyList();
      }

      return lstAnnouncement;
  }

  // This method get list of ExtendedAnnouncement matching announce type
  @Override
  public List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole userRole, Calendar dtSince)
    throws KeyNotFoundException, PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncement;

    if (userId != null && userId != Id.UNSET_ID)
    {
      // A null dtSince picks the variant without a date bound, which is why since_date is bound
      // only conditionally below.
      String queryName = dtSince == null ? GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE : GET_ANNOUNCEMENT_LIST_FOR_ANNOUNCE_TYPE_SINCE;
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, AnnouncementDbMap.MAP);

      // The type character is supplied twice, as a bound StringWrapper value and as a string
      // variable; for example 'S' becomes "S" in both.
      query.setValue("announce_type", new StringWrapper(Character.toString(announceType), false));
      query.setValue("user_id", userId);
      query.setVariable("observer", observerManager.isValidObserver(userId));
      query.setVariable("announce_type", Character.toString(announceType));

      if (dtSince != null) query.setValue("since_date", new java.sql.Timestamp(dtSince.getTime().getTime()));
      lstAnnouncement = executeExternalQuery(query);
    }
    else
    {
      lstAnnouncement = Collections.emptyList();
    }

    return lstAnnouncement;
  }

  /**
   * Given the user, get the observable announcements excluding hidden ones
   * 
   * @param userId <code>Id</code> The userId
   */
  @Override
  public List<ExtendedAnnouncement> loadExtendedExcludeHiddens(Id userId) throws KeyNotFoundException,PersistenceException
  {
    // There is no null or UNSET_ID guard here, so the given Id goes straight to the observer check
    // and the query.
    String queryName = GET_ANNOUNCEMENT_LIST_FOR_SYSTEM_ANNOUNCEMENT_EXCLUDE_HIDDEN;
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, AnnouncementDbMap.MAP);
    query.setValue("user_id", userId);
    query.setVariable("observer", observerManager.isValidObserver(userId));
    return executeExternalQuery(query);
  }
  
  
  @Override
  public List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id userId, Calendar dtSince, User.SystemRole userRole)
    throws KeyNotFoundException, PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncement;

    if (userId != null && userId != Id.UNSET_ID)
    {
      ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
          GET_ANNOUNCEMENT_LIST_SINCE, AnnouncementDbMap.MAP);
      // dtSince is required; a null value throws NullPointerException before any query runs.
      query.setValue("since_date", new java.sql.Timestamp(dtSince.getTime().getTime()));
      query.setValue("user_id", userId);

      // Sets the same boolean the other user loaders pass directly from isValidObserver.
      if (observerManager.isValidObserver(userId))
      {
        query.setVariable("observer", true);
      }
      else
      {
        query.setVariable("observer", false);
      }

      lstAnnouncement = executeExternalQuery(query);
    }
    else
    {
      lstAnnouncement = Collections.emptyList();
    }

    return lstAnnouncement;
  }

  /**
   * Counts the non-draft, non-expired system announcements modified since the given date.
   * @param dtSince
   */
  @Override
  public int getCountSystemAnnouncementsSince(Calendar dtSince){
    StringBuilder sb = new StringBuilder();
    // Counts type 'S' rows that are not drafts and whose end_date is absent or later than the
    // database's current time; the now() expression comes from the default database's function set
    // so the SQL fits its dialect.
    sb.append("select count(1) from announcements where announcement_type = 'S' and is_draft <> 'Y' and (end_date is null or end_date > ");
    sb.append(BbDatabase.getDefaultInstance().getType().getFunctions().now());
    sb.append(" ) and dtmodified >=?");
    // dtSince binds to the single placeholder as the lower bound on dtmodified, and the count is
    // read back as an int.
    return JdbcQueryHelper.get(sb.toString()).setCalendar(1, dtSince).getFirstInt(0);
  }

  private List<ExtendedAnnouncement> executeExternalQuery(ExternalSelectQuery query)
  {
    // Unmarshall each row and convert it to an ExtendedAnnouncement.
    query.setRowHandler((innerQuery, rst) ->
    {
        // Each row is unmarshalled through the AnnouncementDbMap mapping and converted with the
        // inherited convertAnnouncementToExtendedAnnouncement, so every result element is an
        // ExtendedAnnouncement.
        Announcement announcement = (Announcement) ((ExternalSelectQuery) innerQuery).getUnmarshaller().unmarshall();
        return convertAnnouncementToExtendedAnnouncement(announcement);
    });

    try
    {
      query.run();
      QueryLoader<ExtendedAnnouncement> qloader = new QueryLoader<ExtendedAnnouncement>();
      List<ExtendedAnnouncement> announces = qloader.getResults(query);
      // A null or empty result becomes the shared static EMPTY_EXTENDED_ANNOUNCEMENT list; every
      // empty result returns that same instance, so callers must not add to it.
      return !CollectionUtils.isEmpty(announces) ?  announces : EMPTY_EXTENDED_ANNOUNCEMENT;
    } catch (Exception e) {
      // Any exception from running or reading the query is rethrown with its cause as
      // NotificationException, which this method throws without declaring it.
      throw new NotificationException("Error attempting to load available announcements", e);
    }
  }

  /**
   * Returns the next order number, one past the number of announcements in the course.
   * @param courseId
   */
  @Override
  public int getNextOrderNum(Id courseId)
  {
      // The result is the count plus one: a course with 4 announcements gives 5, and a null
      // course, an empty course or a failed load gives 1.
      int maxOrderNum = 0;
      try
      {
          List<ExtendedAnnouncement> lst = this.loadExtendedByCourse(courseId, false);
          maxOrderNum = lst.size();
      } catch (Exception ex) { ex.printStackTrace(); }
      
      return maxOrderNum + 1;
  }

  @Override
  public void saveAnnouncementInternal(Announcement announcement, Link link) throws PersistenceException, ValidationException
  {
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();

    Id announcementId = announcement.getId();
    // Only an announcement without a valid primary key, that is a new one, gets a position;
    // updates keep theirs.
    if (!Id.isValidPkId(announcementId))
    {
      // A system announcement without a valid course is attached to the system course, so the
      // position lookup and reset below have a course to work on.
      if (announcement.getType() == Announcement.Type.SYSTEM && !Id.isValidPkId(announcement.getCourseId()))
      {
        Course course = CourseDbLoader.Default.getInstance().loadSystemCourse();
        announcement.setCourseId(course.getId());
      }

      // The position is one past the insertion marker, with "0" as the default; a marker of "2"
      // gives position 3. System announcements read the system registry, course ones the course
      // registry, and with neither top stays 1. A non-numeric marker makes parseInt throw
      // NumberFormatException.
      int top = 1;
      if (announcement.getType() == Announcement.Type.SYSTEM)
      {
        top = Integer.parseInt(SystemRegistryUtil.getString("insertionMarker.announcementList", "0")) + 1;
      }
      else if (announcement.getCourseId() != null)
      {
        top = Integer.parseInt(CourseRegistryUtil.getString(announcement.getCourseId(), "insertionMarker.announcementList", "0")) + 1;
      }

      // The inherited resetPosition runs with the course, the new position and 1 before this
      // announcement is given that position.
      resetPosition(announcement.getCourseId(), top, 1);
      announcement.setPosition(top);
    }
    // Permanent announcements always get the current database time as start date; date-restricted
    // ones get it only when no start date was set.
    boolean isDateRestrictedWithoutStartDate = !announcement.getIsPermanent() && announcement.getRestrictionStartDate() == null;
    if (announcement.getIsPermanent() || isDateRestrictedWithoutStartDate) {
      announcement.setRestrictionStartDate(DbUtil.getCurrentDbCalendar());
      // We need to make sure start date is not after end date, so set start date one minute (60,000 ms) before end date
      if (isDateRestrictedWithoutStartDate && announcement.getRestrictionEndDate() != null && announcement.getRestrictionStartDate().after(announcement.getRestrictionEndDate())) {
          // Cloning keeps the end date itself unchanged; for example an end of 10:00 with a
          // database time of 10:05 gives a start of 09:59.
          Calendar startDate = (Calendar)announcement.getRestrictionEndDate().clone();
          startDate.add(Calendar.MINUTE, -1);
          announcement.setRestrictionStartDate(startDate);
      }

    }
    // Persisting first ensures a new announcement has its Id before the link referrer and the
    // resource registration below use it.
    persister.persistSimple(announcement, null);
    
    if (link != null)
      {
        link.setReferrerId(announcement.getId());
        LinkDbPersister.Default.getInstance().persist(link);
      }

    // Embedded resource links in the body are registered against the course and announcement Id on
    // every save, new or updated.
    ContentSystemServiceExFactory.getInstance().getResourceLinkManager().registerEmbeddedResourceLinks(
        announcement.getCourseId(), announcement.getId(), announcement.getBody());
  }


  /**
   * Loads the available announcements of the given course, dropping those whose
   * link is not available to the given user.
   */
  @Override
  public List<Announcement> loadAvailableAnnouncementForUser(Id courseId, Id userId, int numDaysBack)
    throws KeyNotFoundException, PersistenceException
  {
    // The loaded list must be mutable, because unavailable announcements are removed from it in
    // place below.
    List<Announcement> lst = AnnouncementDbLoader.Default.getInstance().loadAvailableByCourseId(courseId, numDaysBack);
    
    //if the attachment is availble, then we would send the associated announcement
    Iterator<Announcement> it = lst.iterator();
    while (it.hasNext()) 
    {
        Announcement ann = it.next();
        Link link = null; 
        try
        {
            // A missing link raises KeyNotFoundException, which leaves link null, so announcements
            // without a link are always kept.
            link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(ann.getId(), Link.ReferrerType.ANNOUNCEMENT);
        } 
        catch (KeyNotFoundException e){ }
        if (null != link) 
        {
            // Removal goes through the iterator so the list can shrink during the loop without a
            // ConcurrentModificationException; availability is decided by the inherited
            // isAnnouncementAvailableForUser.
            if (!isAnnouncementAvailableForUser(link, courseId, userId))
                it.remove();
        }
    }

    return lst; 
  }
}
