/*
 * Implements the announcement service by delegating most reads and writes to the announcement
 * loaders and persisters and to the extended-announcement manager from
 * AnnouncementManagerExFactory, adding its own rules on top. It removes guest-invisible items from
 * user lists and checks course ownership before a delete. Deleting an announcement also removes
 * its link, closes the position gap and fires a removal event. Saving fires add or update events,
 * and emailing goes to a course's users in BCC. Several methods read the current user, host or
 * course from the thread's Context, so they expect a context to be set up before they are called.
 */
package blackboard.platform.announcement.service.impl;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.AnnouncementStatus;
import blackboard.data.announcement.AnnouncementsStatistics;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.announcement.dao.AnnouncementStatusDAO;
import blackboard.persist.announcement.impl.AnnouncementDbSearchParams;
import blackboard.persist.announcement.impl.AnnouncementEventManager;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.content.LinkDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.announcement.AnnouncementUtil;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEntitlement;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.email.BbMail;
import blackboard.platform.email.BbMailManagerFactory;
import blackboard.platform.email.EmailUserLoaderUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.BundleUtil;
import blackboard.util.ContextCachingLoader;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * AnnouncmentManager is a wrapper of AnnouncementDbLoader's method
 */
public class AnnouncementManagerImpl implements AnnouncementManager
{

 /**
  * When a date is given, the since-date loader is used and no system-announcement flag is passed;
  * otherwise the whole course list is loaded with system announcements included.
  */
 @Override public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince) throws NotificationException
  {
    //default implementation
    List<ExtendedAnnouncement> lstAnnouncements;

    if(dtSince != null)
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseAndDateSince(courseId,
                        dtSince);
    else
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourse(courseId, true);

    return lstAnnouncements;
  }
/**
 * Get all the announcements (available/unavailable)
 * associated with a course
 * @param courseId
 * @return announcements set of announcements for a course
 * @throws NotificationException
 */
@Override
public List<ExtendedAnnouncement> getAnnouncementsListWithUnavailable(
		Id courseId) throws NotificationException
		{
	        List<ExtendedAnnouncement> lstAnnouncements = null;

	         // Unlike the date-filtered lists, this load asks for unavailable announcements as
	         // well, so callers see every announcement of the course.
	         lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseWithUnavailable(courseId);

	         return lstAnnouncements;

		}

  @Override public List<ExtendedAnnouncement> getAnnouncementsList(Id courseId, Calendar dtSince, boolean includeSystemAnnouncements)
                  throws NotificationException
  {
    //default implementation
    List<ExtendedAnnouncement> lstAnnouncements = null;

    // The includeSystemAnnouncements flag only affects the no-date branch; with a date the
    // since-date loader is used exactly as in the two-argument overload.
    if(dtSince != null)
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByCourseAndDateSince(courseId,
                        dtSince);
    else
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().
                      loadExtendedByCourse(courseId, includeSystemAnnouncements);

    return lstAnnouncements;
  }

  /**
   * Picks one of three user-scoped loaders. Without a type, the choice depends on whether dtSince
   * is set; with a type, the typed loader receives dtSince as is, possibly null. Each loader gets
   * the current user's system role from the Context, then a post-filter may narrow the result.
   */
  @Override public List<ExtendedAnnouncement> getAnnouncementsList(Id userId, Character announceType, Calendar dtSince)
                  throws NotificationException, KeyNotFoundException, PersistenceException
  {
    List<ExtendedAnnouncement> lstAnnouncements = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();

    if(announceType == null)
    {
      if(dtSince != null)
      {
        // The role passed is the context user's, not necessarily that of userId, so results
        // reflect who is asking.
        lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndDateSince(userId, dtSince, ctx.getUser().getSystemRole());

      }
            else
      {
        lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUser(userId, ctx.getUser().getSystemRole());
      }
    }
    else
      lstAnnouncements = AnnouncementManagerExFactory.getInstance().loadExtendedByUserAndType(announceType, userId, ctx.getUser().getSystemRole(), dtSince);
    
    // Without a user context or for guests, keep only announcements shown on login
    if(!ctx.hasUserContext() || ctx.getUser().isGuest()) 
    {
      // A new list is built instead of removing from the loaded one, so the loader's list is never
      // modified while it is iterated. An empty input gives an empty result.
      List<ExtendedAnnouncement> newlst = new ArrayList<ExtendedAnnouncement>();
      for(ExtendedAnnouncement a : lstAnnouncements)
      {
        if(a.getAnnouncement().getShowOnLogin())
        {
          newlst.add(a);
        }
      }
      lstAnnouncements = newlst;
    }
    
    return lstAnnouncements;
  }

  /**
   * Method is used to dismiss an announcement for a user.
   * 
   * @param announcementId system announcement id.
   * @param userId an individual user in system.
   * @throws ValidationException 
   * @throws PersistenceException
   */
  @Override
  public void dismissAnnouncement(Id announcementId,Id userId)
      throws PersistenceException, ValidationException
  {
    // Only the user id is checked; announcementId is stored as given. One status row per call
    // marks the announcement hidden for that single user and leaves it visible to everyone else.
    if (Id.isValid(userId))
    {
      AnnouncementStatus announcementStatus = new AnnouncementStatus();
      announcementStatus.setAnnouncementId(announcementId);
      announcementStatus.setUserId(userId);
      announcementStatus.setHidden("Y");
      AnnouncementStatusDAO announcementStatusDao = AnnouncementStatusDAO.Factory
          .getInstance();
      announcementStatusDao.persist(announcementStatus);
    }
    else
    {
      // The message uses the external form when an id object exists and the word null otherwise,
      // so an invalid but non-null id is still reported by value.
      throw new ValidationException("Invalide user id " + (userId != null ? userId.toExternalString():"null"));
    }
  }

public void deleteAnnouncement(Id announcementId) throws PersistenceException, ValidationException
  {
    // Passing a null course id skips both the ownership check and the resource-link unregistration
    // in the two-argument form. The position gap is still closed, using the announcement's own
    // course.
    this.deleteAnnouncement(announcementId, null);
  }
  
  public void deleteAnnouncement(Id announcementId, Id courseId) throws PersistenceException, ValidationException
  {
    // Loaded before anything is deleted, because its course id and position are needed after the
    // row is gone. A missing id fails here, before any change is made.
    Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(announcementId);
    Link announcementLink = null;
    try {
      announcementLink = LinkDbLoader.Default.getInstance()
          .loadByReferrerIdAndType(announcementId, Link.ReferrerType.ANNOUNCEMENT);
    }
    catch (KeyNotFoundException e) {
      //pass on this as there might be no link associated to the announcement
    }
    // The ownership check runs before any delete, so a mismatch throws with nothing removed. An
    // absent or invalid courseId means the check is skipped rather than failed.
    if(null != courseId && Id.isValid(courseId) && !announcement.getCourseId().equals(courseId))
    {
      throw new ValidationException("Cannot delete announcement id: "+ announcementId.toExternalString() +
          " of course id: "+announcement.getCourseId().toExternalString()+
          " that doesn't belong to specified course id: "+ courseId.toExternalString());
    }
    Id linkId;
    // The attached link row is deleted before the announcement itself; when no link was found the
    // KeyNotFoundException above was swallowed and this step is skipped.
    if(announcementLink != null)
    {
      LinkDbPersister linkPersister = LinkDbPersister.Default.getInstance();
      linkId = announcementLink.getId();
      linkPersister.deleteById(linkId);
    }
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default.getInstance();
    persister.deleteById(announcementId);


    // Resource links are unregistered only for a valid primary-key course id supplied by the
    // caller, not for the announcement's own course.
    if (Id.isValidPkId(courseId))
    {
      // Unregister the link
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager().unregisterResourceLinks(courseId, announcementId);
    }

    // Runs after the delete, so the reloaded list no longer holds the removed announcement. With a
    // down of -1 every later one moves up. For example, deleting position 3 of 1..5 turns 4 and 5
    // into 3 and 4.
    resetPosition(announcement.getCourseId(), announcement.getPosition(), -1);
    // fire the event remove the announcement
    AnnouncementEventManager.Factory.getInstance().registerAnnouncementRemoved(announcementId);
    
  }
  
  /**
   * Shifts every announcement of the course whose position is at or above the given one by down,
   * saving each row individually. Only the list loaded without system announcements is touched.
   * The greater-or-equal test means an announcement still sitting at that position is shifted too.
   */
  protected void resetPosition(Id courseId, int position, int down)
      throws PersistenceException, ValidationException, NotificationException
  {
    // reset announcement position
    AnnouncementDbPersister persister = AnnouncementDbPersister.Default
        .getInstance();
    List<ExtendedAnnouncement> announcements = AnnouncementManagerExFactory
        .getInstance().loadExtendedByCourse(courseId, false);
    for (ExtendedAnnouncement extAnnouncement : announcements)
    {
      Announcement announcement = extAnnouncement.getAnnouncement();
      if (announcement.getPosition() >= position)
      {
        int oldPos = announcement.getPosition();
        // Both the new and the old position are passed, so the announcement carries where it moved
        // from as well as where it is now.
        announcement.setPosition(oldPos + down, oldPos);
        persister.persistSimple(announcement, null);
      }
    }
  }

    public ExtendedAnnouncement getAnnouncement(Id announcementId) throws KeyNotFoundException, PersistenceException
    {
        Announcement announcement = AnnouncementDbLoader.Default.getInstance().loadById(announcementId);
        // The conversion can return null when the announcement links to content the current user
        // cannot reach, so callers must handle a null result.
        return convertAnnouncementToExtendedAnnouncement(announcement);
    }
    
  public List<Course> getEnrolledCourses(Id userId) throws KeyNotFoundException, PersistenceException
  {
       return CourseDbLoader.Default.getInstance().loadByUserId(userId);
  }

  /**
   * @param numberOfAnnouncement 
   * 
   */
  public List<Announcement> getSystemLoginAnnouncements(int numberOfAnnouncement)
      throws PersistenceException
  {
    // The count is passed straight to the loader; any limit semantics, such as for zero or
    // negative values, are the loader's.
    return AnnouncementDbLoader.Default.getInstance().getSystemLoginAnnouncements(numberOfAnnouncement);
  }
  
  public void reposition(Id announcementId,  int position) throws PersistenceException, KeyNotFoundException {
      // Repositioning is done entirely by the persister; unlike a delete, this method does not
      // call resetPosition itself.
      AnnouncementDbPersister.Default.getInstance().reposition(announcementId, position);
  }
  
  /**
   * Use to send email of announcements
   * 
   * @param announcement
   * @param displayText
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public boolean sendAnnouncementEmail(Announcement announcement,
      String displayText) throws KeyNotFoundException, PersistenceException
  {
      // Delegates with no attachment map, so the email carries only the subject and body.
      return sendAnnouncementEmail(announcement, displayText, null);
  }

  /**
   * Use to send email of announcements
   * 
   * @param announcement
   * @param displayText
   * @param filePathContentIdMap
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public boolean sendAnnouncementEmail(
      Announcement announcement, String displayText,
      Map<String, String> filePathContentIdMap)
      throws KeyNotFoundException, PersistenceException
  {
    // Returns true only when send completes. Loader failures before sending still throw to the
    // caller, while any exception from send is logged and turned into false.
    boolean success = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    User currentUser = ctx.getUser();
    Id courseId = announcement.getCourseId();
    // Both the course and its user list come from the announcement's course, which may differ from
    // the course in the Context used for the subject alias below.
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    // setting recipient of mail and mail content

    List<UserEmailView> courseUserList = EmailUserLoaderUtil
        .loadByCourseId(courseId);
    // Every loaded user's address is collected, including duplicates or empty values the loader
    // returns, and all go in BCC so recipients do not see one another.
    List<String> courseUserEmails = new ArrayList<String>(
        courseUserList.size());
    for (UserEmailView courseUser : courseUserList)
    {
      courseUserEmails.add(courseUser.getEmailAddress());
    }

    BbMail eMail = BbMailManagerFactory.getInstance()
        .createMessage();
    // The visible recipient alias is the course's course id string, standing in for the hidden BCC
    // list.
    eMail.setRecipientAlias(course.getCourseId());
    eMail.setFrom(currentUser);
    eMail.setBcc(courseUserEmails);
    eMail.setSubject(announcement.getTitle());
    // Branding is looked up by the request's host and the current user, and the alias comes from
    // the Context's course rather than the announcement's.
    Branding currentBrand = ContextCachingLoader.loadBrandingByHostAndUserId(
        ctx.getHostName(), ctx.getUserId());
    eMail.setSubjectAlias(currentBrand.getCourseTitle(ctx.getCourse()));
    // Non-empty display text replaces the announcement body entirely; otherwise the body's
    // formatted text is sent.
    if (StringUtil.notEmpty(displayText))
    {
      eMail.setBody(displayText);
    }
    else
    {
      eMail.setBody(announcement.getBody().getFormattedText());
    }
    // Each map entry becomes one attachment, with the map value passed first and the key third. A
    // null map simply adds no attachments.
    if (null != filePathContentIdMap) {
        Iterator<Entry<String, String>> it = filePathContentIdMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            eMail.addAttachment(entry.getValue(), null, entry.getKey());
        }
    }
    try
    {
      eMail.send();
      success = true;

    }
    catch (Exception emailExc)
    {
      LogServiceFactory.getInstance().logError("Error in sending email announcment.", emailExc);
      success = false;
    }

    return success;
  }
  
  /**
   * Save an announcement
   * 
   * @param announcement
   *          the new or updated announcement
   * @param link
   *          the link the announcement associated with - used for external link
   * @throws PersistenceException 
   * @throws ValidationException 
   */
  @Override
  public void saveAnnouncement(Announcement announcement, Link link)
      throws PersistenceException, ValidationException
  {
    // The id is read before saving, so the branch below reflects whether the announcement came in
    // with an id: null fires the added event, any other value the updated event.
    Id announcementId = announcement.getId();
    AnnouncementManagerExFactory.getInstance().saveAnnouncementInternal(
        announcement, link);
    // Events fire only for non-draft announcements of course type; drafts and other types are
    // saved silently.
    if (!announcement.getIsDraft()
        && announcement.getType().equals(Announcement.Type.COURSE))
    {
      // trigger the update event for an existing announcement, the add event for a new one
      if (announcementId != null)
        AnnouncementEventManager.Factory.getInstance()
            .registerAnnouncementUpdated(announcement);
      else
        AnnouncementEventManager.Factory.getInstance()
            .registerAnnouncementAdded(announcement);
    }
  }

   /**
     * Get the extended announcement
     * @param announcement
     * @return extended announcement
     * @throws PersistenceException
     */
    protected ExtendedAnnouncement convertAnnouncementToExtendedAnnouncement(Announcement announcement)
                                                                      throws PersistenceException
    {
        // Builds the extended view in stages: creator user, course and availability, then link
        // details, then the launch URL. Failures in optional lookups are absorbed so that one
        // missing piece does not block the rest.
        ExtendedAnnouncement extAnnouncement = new ExtendedAnnouncement(announcement);
        User user = null;
        
        try {
            // A creator id that no longer resolves leaves the creator null instead of failing the
            // whole conversion.
            user = UserDbLoader.Default.getInstance().loadById(announcement
                    .getCreatorUserId());
        } catch (KeyNotFoundException e) {
            //a missing creator is ignored, the creator user stays null
        }
        
        extAnnouncement.setCreatorUser(user);
        extAnnouncement.setCourseId(announcement.getCourseId());
        // Availability is computed from the announcement alone; the link check below can still
        // remove the result entirely.
        extAnnouncement.setAvailable( AnnouncementUtil.isAnnouncementAvailable(announcement));
        
        Link link = null;
        try {
            link = LinkDbLoader.Default.getInstance()
                    .loadByReferrerIdAndType(announcement.getId(), Link.ReferrerType.ANNOUNCEMENT);
        }
        catch (KeyNotFoundException e) {
            //pass on this as there might be no link associated to the announcement
        }
            
        if(link != null)
        {
            // A link to content the current user cannot reach makes this method return null rather
            // than an announcement. getAnnouncement then returns a null extended announcement.
            if(!isAnnouncementAvailableForUser(link, announcement.getCourseId(),
                ContextManagerFactory.getInstance().getContext().getUserId()))
                return null;


            // The link is set only after the access check passes, so a returned announcement never
            // exposes a link the user cannot open.
            extAnnouncement.setLink(link);
            String strLocation = "";
            
            try
            {
              // Any exception while resolving the location falls back to the localized
              // unknown-location message and is logged, rather than failing the conversion.
              strLocation = new AnnouncementUtil().getLocation(link);
            } catch (Exception e) {
              strLocation = BundleUtil.getMessage("announcements", "announcement.location.unknown");
                LogServiceFactory.getInstance().logError("Error in getting Location for link " + link, e);
            }
            
            // An empty location, whether returned by the lookup or from the bundle, falls back to
            // the announcement title so the link always has some label.
            if(StringUtil.isEmpty(strLocation))
                strLocation = extAnnouncement.getAnnouncement().getTitle();
            extAnnouncement.setLinkTitle(strLocation);
            
        }

        // The URL is built for every announcement, linked or not. For example, announcement _12_1
        // in course _5_1 gives launchLink.jsp?ann_id=_12_1&course_id=_5_1 under that path.
        StringBuilder result = new StringBuilder("/webapps/blackboard/content/launchLink.jsp?ann_id=");
        result.append(extAnnouncement.getAnnouncement().getId().toExternalString());
        result.append("&course_id=").append(extAnnouncement.getAnnouncement().getCourseId().toExternalString());

        extAnnouncement.setUrl(result.toString());
        return extAnnouncement;
    }  


    /**
     * check if the link target content is available for the user
     */
    protected boolean isAnnouncementAvailableForUser(Link announcementLink,
                    Id courseId, Id userId)
    {
        // Only links pointing at course content are checked. Links of any other referred-to type,
        // or with an invalid content id, leave the announcement available.
        if(announcementLink.getReferredToType().equals(Link.ReferredToType.CONTENT))
        {
            Id contentId = announcementLink.getReferredToId();
            
            if(Id.isValid(contentId))
            {
                // Users entitled to modify course content pass without the path check, since they
                // can see unavailable items. Everyone else needs every item on the path to the
                // content to be available to them.
                try
                {                    
                    //course modify entitled users can access unavailable content
                    if(SecurityUtil.userHasEntitlement(
                                    userId, courseId,
                                    CourseEntitlement.MODIFY_COURSE_CONTENT
                                                    .getEntitlement()))
                        return true;
                    //else check if the full path to the content is available
                    return CourseContentManagerFactory.getInstance()
                        .getIsFullPathAvailable(contentId, userId);
                }
                catch(PersistenceException e)
                {
                    // A persistence error during the check is treated as available, so the
                    // announcement is shown rather than hidden.
                    return true;
                }
            }
        }
        
        //either ann is not linked to content or the referred content id is not valid, so the ann is still available
        return true;
    }


  /**
   * @param courseId
   * @return AnnouncementsStatistics
   * @throws PersistenceException
   */
  public AnnouncementsStatistics getCourseAnnouncementsStatisticsForEntitledUser(
      Id courseId) throws PersistenceException
  {
    // The two statistics methods differ only in the flag passed to the loader, false here for
    // entitled users and true for unentitled ones.
    return AnnouncementDbLoader.Default.getInstance()
        .getCourseAnnouncementsStatistics(courseId, false);
  }
  
  
  /**
   * @param courseId
   * @return AnnouncementsStatistics
   * @throws PersistenceException
   */
  public AnnouncementsStatistics getCourseAnnouncementsStatisticsForUnEntitledUser(
      Id courseId) throws PersistenceException
  {
    return AnnouncementDbLoader.Default.getInstance()
        .getCourseAnnouncementsStatistics(courseId, true);
  }
  
  /**
   * unread announcement
   * 
   * @param courseId
   * @return
   * @throws PersistenceException
   */
  public Map<Id, Integer> getUnreadCounts(Id courseId)
      throws PersistenceException
  {
    // Returns the loader's map of unread counts for the course, keyed by Id, without change.
    return AnnouncementDbLoader.Default.getInstance().getUnreadCounts(courseId);
  }
  
  /**
   * @param annId
   * @return
   * @throws PersistenceException
   */
  @Override
  public Integer getUnreadCounts(Id courseId, Id annId)
      throws PersistenceException
  {
    // Single-announcement form of the unread count. The course id is passed along with the
    // announcement id, and the loader's Integer is returned as is.
    return AnnouncementDbLoader.Default.getInstance().getUnreadCounts(courseId, annId);
  }
  
  /**
   * Get the list of announcements
   * 
   * @param courseId
   * @return List<Announcement>
   * @throws PersistenceException
   */
  public List<Announcement> getAnnouncementsForEntitledUser(Id courseId,
      String searchText) throws PersistenceException
  {
    // Entitled users get the loader's full announcement search for the course, while the
    // unentitled method below asks only for posted ones, with the same search text handling.
    return AnnouncementDbLoader.Default.getInstance().loadAnnouncements(
        courseId, searchText);
  }

  /**
   * Get the list of posted announcements for specified courseId that should
   * appear to regular students.
   * 
   * @param courseId
   * @return List<Announcement>
   * @throws PersistenceException
   */
  public List<Announcement> getAnnouncementsForUnEntitledUser(Id courseId,
      String searchText) throws PersistenceException
  {
    return AnnouncementDbLoader.Default.getInstance()
        .loadPostedAnnouncements(courseId, searchText);
  }
  
    public List<Announcement> searchAnnouncements(AnnouncementDbSearchParams params)
            throws PersistenceException
    {
        // Search criteria are carried entirely by the params object; this method adds no filtering
        // of its own.
        return AnnouncementDbLoader.Default.getInstance().searchAnnouncements(params);
    }

}
