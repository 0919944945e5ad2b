/*
 * Connects course announcements to the notification framework. Adding or updating an announcement
 * runs handleAnnouncementUpdateNotification, which schedules a notification or updates the
 * existing one. Removing an announcement deletes that notification, and a course's existing
 * announcements are turned into registrations at startup. Add, update, remove and startup all
 * build the same SourceId from the announcement id, "AN" and "AN_AVAIL", so each refers to the
 * same notification. The event description returned by getCharacteristics is built by loadEvents,
 * at most once per module instance. Notification links are built by getAnnouncementUrl, whose URL
 * selects the announcement through its individualAnnouncementId parameter.
 */
package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.announcement.service.AnnouncementManager;
import blackboard.platform.announcement.service.AnnouncementManagerFactory;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the discoverable module queried by the notification framework and as the listener
 * that receives announcement add, update and remove callbacks.
 */
public class NautilusAnnouncementModule extends BaseDiscoverableModule implements AnnouncementEventHandler
{
  /**
   * Source type shared by every SourceId this class builds and by the distributor message lookup
   * in loadEvents.
   */
  public static final String ANNOUNCEMENT_SOURCE_TYPE = "AN";

  /**
   * Single event key; loadEvents also derives the resource keys "event.AN_AVAIL" and
   * "event.description.AN_AVAIL" from it.
   */
  public static final String ANNOUNCEMENT_AVAILABLE_EVENT = "AN_AVAIL";

  public static final String BUNDLE_NAME = "announcements";

  public static final String COURSE = "course";

  /**
   * Parent tool reported by getParentTool and passed to checkToolAvailablity before any
   * notification is added or updated.
   */
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.ANNNOUNCEMENTS;

  private static final NautilusSource sourceInfo = new NautilusSource(ANNOUNCEMENT_SOURCE_TYPE, "module.name", PARENT_TOOL);
  /**
   * Navigate action that loadEvents uses as the event's default action; handleNotificationAction
   * compares incoming action keys against its key.
   */
  private static final NautilusAction VIEW_ANNOUNCEMENT_ACTION = new NautilusAction(ANNOUNCEMENT_SOURCE_TYPE, "action.viewAnnouncement", NautilusAction.ActionKind.NAVIGATE);

  /**
   * Memoized so loadEvents runs only on the first getCharacteristics call, and every later call
   * returns that same characteristics object.
   */
  private final Supplier<DiscoverableModuleCharacteristics> __characteristicsInstance = Suppliers
      .memoize(new Supplier<DiscoverableModuleCharacteristics>()
      {
        public DiscoverableModuleCharacteristics get()
        {
          return new DiscoverableModuleCharacteristics(
              NautilusAnnouncementModule.this.loadEvents());
        }
      });
  /**
   * Send out the updates for an announcement that has been added or updated.
   *
   * @param announcement - the Announcement for which users should be notified about.
   */
  public static void handleAnnouncementUpdateNotification(Announcement announcement)
  {
    Id announcementId = announcement.getId();
    // The first argument is null and the event is AN_AVAIL, matching announcementRemoved and
    // generateStartupNotifications, so the lookup below finds a notification created by any of
    // them.
    SourceId sourceId = new SourceId(null, announcementId, ANNOUNCEMENT_SOURCE_TYPE, ANNOUNCEMENT_AVAILABLE_EVENT);
    try
    {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      SchedulableItem schedulableItem = new SchedulableItem(sourceId);
      schedulableItem.setTitle(announcement.getTitle());
      schedulableItem.setOriginatorUserId(getOwnerId());
      schedulableItem.setCourseId(announcement.getCourseId());
      // The announcement's restriction window becomes the schedule window of the notification.
      schedulableItem.setStartDate(announcement.getRestrictionStartDate());
      schedulableItem.setEndDate(announcement.getRestrictionEndDate());
      schedulableItem.setSourceId(sourceId);
      // The announcement's push-notify flag is passed as the item's override settings; the startup
      // path does not set this.
      schedulableItem.setOverrideSettings(announcement.getPushNotify());

      // A null result means nothing is registered yet for this announcement, which selects add
      // rather than update below.
      SchedulableItem oldNotification = (SchedulableItem)discoveryManager.getNotification(sourceId);
      // Only course-type announcements in courses with the announcements tool enabled are added or
      // updated; for any other case this method makes no change to the notification.
      if (announcement.getType().equals(Announcement.Type.COURSE) && checkToolAvailablity(PARENT_TOOL, announcement.getCourseId()))
      {
        if (oldNotification == null)  // need to add a new notification
        {
          discoveryManager.addScheduledNotification(schedulableItem, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners,
            DiscoverableItem.RecipientDeletionPolicy.NONE);
        }
        else  // already have a notification, need to update it
        {
          discoveryManager.updateScheduledNotification(schedulableItem, DiscoverableItem.defaultInstructors, DiscoverableItem.defaultLearners,
            DiscoverableItem.RecipientDeletionPolicy.NONE, false, false);
        }
      }
    }
    catch(Exception e)
    {
      // Every failure is logged here and swallowed, so the announcementAdded and
      // announcementUpdated callers never see an exception.
      String errorMsg;
      if(e instanceof KeyNotFoundException)
      {
        errorMsg = "Error in updating announcement due to failure to find notification for announcement";
      }
      else
      {
        errorMsg = "Error in adding/updating notification for announcement";
      }

      StringBuilder message = new StringBuilder();
      message.append(errorMsg + ": [");
      message.append("Announcement: " + announcement);
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  public String getSourceUrl(SourceId sourceId, Id courseId, Id recipientId) throws NotificationException
  {
    try
    {
      // Rebuilds the announcement Id from the external string of the source's pk1. Any failure is
      // logged and rethrown as a NotificationException.
      Id announcementId = Id.generateId(Announcement.DATA_TYPE, sourceId.getSourcePk1ExternalString());
      return getAnnouncementUrl(announcementId, courseId);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error getting source url for announcement notification: " + sourceId, e);
      throw new NotificationException("Error getting source url for announcement notification: " + sourceId, e);
    }
  }

  private static String getAnnouncementUrl(Id announcementId, Id courseId)
  {
    // A null announcement id gives an empty individualAnnouncementId parameter. courseId has no
    // such guard and must be non-null.
    String individualAnnouncementId = announcementId == null ? "" : announcementId.toExternalString();
    // With course external id C and announcement external id A, the URL ends in
    // "course_id=C&individualAnnouncementId=A".
    return "/webapps/blackboard/execute/announcement?method=search&context=mybb&course_id="+courseId.toExternalString()+"&individualAnnouncementId=" + individualAnnouncementId;
  }


  public String getResourceBundleForNautilusMessages()
  {
    return BUNDLE_NAME;
  }

  public String handleActorAction(SourceId sourceId, Id actorId, String action) throws NotificationException
  {
    // Always null, because this module defines no actor actions.
    return null;  // No actor actions
  }

  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType, String action)
  {
    // Only the view action is handled; any other action key returns null.
    if (action.equals(VIEW_ANNOUNCEMENT_ACTION.getActionKey()))
    {
      Id announcementId = null;
      try
      {
        // The text before the first '|' of the source id is taken as the announcement key. If
        // parsing fails, announcementId stays null and a URL with an empty
        // individualAnnouncementId is still returned.
        announcementId = Id.generateId(Announcement.DATA_TYPE,eventInfo.getSourceId().split("\\|")[0]);
      }
      catch (Exception e)
      {
        NautilusToolbox.logError("Could not retrieve announcement for source id: " + eventInfo.getSourceId(), e);
      }
      return getAnnouncementUrl(announcementId, eventInfo.getCourseId());
    }
    return null;
  }

  /**
   * Generate the list of notifications for the announcements in the given course.
   * Returns null if the announcements tool is not enabled for the course.
   *
   * @param courseId The course id.  Must be non-null and set.
   *
   * @param startupType The kind of startup.  Actors are added to each item unless this is
   *                    a VIRGIN startup.
   * @param existingNotifications notifications that already are set up for this module.  Those
   *                              previously reported notifications are excluded from processing.
   * @return  a list of NotificationRegistrationInfo instances that contain the items to use
   *          to add to the discovery manager to add the list of notifications, senders, and
   *          receivers.
   */
  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, DiscoverableModule.StartupType startupType,
    Set<String> existingNotifications)
  {
    // Check if the course has the tool available before inserting notifications for an announcement.
    try
    {
      String application = CourseNavigationApplicationType.ANNNOUNCEMENTS.getApplicationString();
      // A disabled tool returns null before the course id is validated below.
      if (!NavigationApplicationUtil.isCourseAppEnabled(application, courseId))
      {
        return null;
      }
    }
    catch (Exception e)
    {
      // A failed availability check is logged and passed to handleError; if that returns,
      // generation continues as though the tool were enabled.
      NautilusToolbox.logError("Error in checking announcements tool availablity", e);
      handleError(e, "nautilus.add.notification.generic.error");
      // no-op. The error has already been logged.
    }

    // On a VIRGIN startup the items are created without actors; on any other startup type actors
    // are added.
    boolean addRecipientsForAvailable = (startupType != DiscoverableModule.StartupType.VIRGIN);

    // Stays null when the course has no announcements or the load fails. If every announcement is
    // already registered, an empty list is returned instead.
    List<NotificationRegistrationInfo> notifications = null;
    if (courseId != null && courseId.getIsSet())
    {
      try
      {
        AnnouncementManager announcementManager = AnnouncementManagerFactory.getInstance();
        List<ExtendedAnnouncement> announcementList = announcementManager.getAnnouncementsList(courseId, null);
        if (announcementList != null && announcementList.size()>0)
        {
          notifications = new ArrayList<NotificationRegistrationInfo>();
          for(ExtendedAnnouncement extendedAnnouncement : announcementList)
          {
            Announcement announcement = extendedAnnouncement.getAnnouncement();
           // existingNotifications is keyed by id-and-data-type strings. Announcements already
           // present are skipped, so running startup again creates no duplicates; the set must be
           // non-null.
           if (!existingNotifications.contains(BaseSourceId.getIdAndDataType(announcement.getId())))
            {
              SourceId sourceId = new SourceId(null, announcement.getId(), ANNOUNCEMENT_SOURCE_TYPE, ANNOUNCEMENT_AVAILABLE_EVENT);
              SchedulableItem schedulableItem = new SchedulableItem(sourceId);
              schedulableItem.setTitle(announcement.getTitle());
              schedulableItem.setOriginatorUserId(getOwnerId());
              schedulableItem.setCourseId(announcement.getCourseId());
              schedulableItem.setStartDate(announcement.getRestrictionStartDate());
              schedulableItem.setEndDate(announcement.getRestrictionEndDate());
              schedulableItem.setSourceId(sourceId);
              schedulableItem.setAddActors(addRecipientsForAvailable);
              // Instructors send and learners receive, as in the live add and update path.
              NotificationActors senders = DiscoverableItem.defaultInstructors;
              NotificationActors receivers = DiscoverableItem.defaultLearners;
              NotificationRegistrationInfo availableNotification = new NotificationRegistrationInfo(schedulableItem,senders,receivers);
              notifications.add(availableNotification);
            }
          }
        }
      }
      catch (PersistenceException pe)
      {
        // Only persistence failures are caught; the method then returns notifications unchanged,
        // which is null if the load itself failed.
        NautilusToolbox.logError("Error in generateStartupNotifications for Announcement.", pe);
      }
    }
    else
    {
      // A null or unset course id is rejected, but only after the tool check above has already
      // run.
      throw new IllegalArgumentException("Invalid course id passed in to generateStartupNotifications in NautilusAnnouncementModule");
    }
    return notifications;
  }

  /**
   * Intentionally empty; updates are handled through the announcement callbacks instead.
   */
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem)
  {
    // no op
  }

  /**
   * Intentionally empty; this module does not resend notifications.
   */
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders, NotificationActors receivers)
  {
    // no op
  }

  public void announcementUpdated(Announcement announcement)
  {
    // Add and update share one routine, which chooses between adding and updating by looking up
    // the existing notification.
    handleAnnouncementUpdateNotification(announcement);
  }

  public void announcementAdded(Announcement announcement)
  {
    handleAnnouncementUpdateNotification(announcement);
  }

  public void announcementRemoved(Id announcementId)
  {
    // Built exactly as in handleAnnouncementUpdateNotification, so removeItem targets the
    // notification created there or at startup.
    SourceId sourceId = new SourceId(null, announcementId, ANNOUNCEMENT_SOURCE_TYPE, ANNOUNCEMENT_AVAILABLE_EVENT);
    try
    {
      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      discoveryManager.removeItem(sourceId);
    }
    catch(Exception e)
    {
      // Failures are logged and not rethrown, so deleting the announcement is not interrupted.
      StringBuilder message = new StringBuilder();
      message.append("Error removing notification for deleted announcement : [");
      message.append("announcementId: " + announcementId.toExternalString());
      message.append("]");
      NautilusToolbox.logError(message.toString(), e);
    }
  }

  public NautilusSource getSourceInfo()
  {
    return sourceInfo;
  }

  public CourseNavigationApplicationType getParentTool()
  {
    return PARENT_TOOL;
  }

  public DiscoverableModuleCharacteristics getCharacteristics()  {
    // Returns the same cached object on every call after the first.
    return this.__characteristicsInstance.get();
  }

  /**
   * Builds the module's single event, AN_AVAIL. It is called only through the memoized supplier.
   */
  private static ArrayList<NautilusEvent> loadEvents()
  {
    // Load all the messages used to generate individual announcement notifications.

    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();
    // Distributor messages for the "AN" source, keyed by event; only the AN_AVAIL entry is used
    // below.
    HashMap<String,List<MessageBolus>> messages = loadDistributorMessages(ANNOUNCEMENT_SOURCE_TYPE);

    // The event targets instructor and student roles and uses the view action as its default
    // action and in both action arrays.
    NautilusEvent event = new NautilusEvent(NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT, "event." + NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT,
      "event.description." + NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT, messages.get(NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT),
      getEmailDigestMessage(NautilusAnnouncementModule.ANNOUNCEMENT_SOURCE_TYPE, NautilusAnnouncementModule.ANNOUNCEMENT_AVAILABLE_EVENT),
      NautilusUtils.getInstructorAndStudentRoles(),
      null, NautilusAnnouncementModule.VIEW_ANNOUNCEMENT_ACTION, false, new NautilusAction[] { NautilusAnnouncementModule.VIEW_ANNOUNCEMENT_ACTION },
      new NautilusAction[] { NautilusAnnouncementModule.VIEW_ANNOUNCEMENT_ACTION }, null);

    events.add(event);
    return events;
  }
}
