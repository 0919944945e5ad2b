/*
 * Turns course content saves and deletions into scheduled "content available" notifications, and
 * answers the notification service's questions about this source. afterPersist and afterRemove run
 * contentUpdated or contentRemoved inside a privileged block. Those methods filter by the shared
 * content handler set, apply ContentNotificationPolicy and redirect to a parent BbPage. They then
 * add, reschedule or remove the item through DiscoveryManager. generateStartupNotifications builds
 * the same kind of item in bulk for a course's existing content. Every item is keyed by a SourceId
 * made from the content id, "CO" and "CO_AVAIL", so the update, removal and startup paths address
 * the same notification record.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.Content;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.NautilusContentProvider;
import blackboard.platform.content.event.ContentLifecycleEventListener;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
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
import blackboard.platform.plugin.ContentHandlerInfo;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NautilusContentModule extends BaseDiscoverableModule implements ContentLifecycleEventListener {

  /**
   * Source type code reused in sourceInfo, in every SourceId this class builds and in loadEvents.
   */
  public static final String CONTENT_SOURCE_TYPE = "CO";
  public static final String BUNDLE_NAME = "content";
  public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.CONTENT_AREA;
  private static final NautilusSource sourceInfo = new NautilusSource(CONTENT_SOURCE_TYPE, "module.name",
      PARENT_TOOL);

  /**
   * The one event this module registers; it is the fourth part of each SourceId key built here.
   */
  public static final String CONTENT_AVAILABLE_EVENT = "CO_AVAIL";

  /**
   * View action used both as the event's default action and as the only key
   * handleNotificationAction turns into a URL.
   */
  private static final NautilusAction VIEW_CONTENT_ACTION = new NautilusAction("VA", "action.viewContent",
      NautilusAction.ActionKind.NAVIGATE);

  /**
   * Static set of content handler handles allowed to produce notifications, shared by all
   * instances; it stays null until the first constructor runs, and both isHandlerSupported and
   * generateStartupNotifications read it.
   */
  private static Set<String> _contentHandlers = null;

  /**
   * Built lazily by getCharacteristics and then shared by all instances.
   */
  private static DiscoverableModuleCharacteristics _characteristics = null;

  /**
   * Constructor.
   */
  public NautilusContentModule() {
    //
    // Initialize content handlers
    //
    if (_contentHandlers == null) {
      // initializeContentHandlers is synchronized and returns early once the set exists, so the
      // built-in handles are added only once.
      initializeContentHandlers();

      //
      // Add any handlers contributed through extension points
      //
      Collection<NautilusContentProvider> contentProviders = ExtensionRegistryFactory.getInstance().getExtensions(
          "blackboard.platform.nautilusContentProvider");
      // Handles from each registered nautilusContentProvider extension are merged into the same
      // set; a provider returning null is skipped, and a handle contributed twice is stored once
      // because the set is a HashSet.
      for (NautilusContentProvider contentProvider : contentProviders) {
        List<String> contentHandlers = contentProvider.getContentHandlers();
        if (contentHandlers != null) {
          _contentHandlers.addAll(contentProvider.getContentHandlers());
        }
      }
    }
  }

  /**
   * Synchronized with a null guard so that concurrent first calls build the set a single time.
   */
  private static synchronized void initializeContentHandlers() {
    if (null != _contentHandlers)
      return;

    _contentHandlers = new HashSet<String>();
    _contentHandlers.add(ContentHandlerInfo.Audio.getHandle());
    _contentHandlers.add(ContentHandlerInfo.BlankPage.getHandle());
    _contentHandlers.add(ContentHandlerInfo.ExternalLink.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Image.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Item.getHandle());
    _contentHandlers.add(ContentHandlerInfo.LearningUnit.getHandle());
    _contentHandlers.add(ContentHandlerInfo.LessonPlan.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Journal.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Blog.getHandle());
    _contentHandlers.add(ContentHandlerInfo.DiscussionBoard.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Syllabus.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Video.getHandle());
    _contentHandlers.add(ContentHandlerInfo.Folder.getHandle());
    _contentHandlers.add(ContentHandlerInfo.ContentFile.getHandle());
  }

  /**
   * Called to do any necessary processing before content editing. Currently a no-op.
   * 
   * @param content
   *          content object being updated
   * 
   * @throws PersistenceException
   */
  public void beforeUpdate(Content content) throws PersistenceException {

  }

  /**
   * Called to do any necessary processing after content editing.
   * 
   * @param oldContent
   *          original version of the content object
   * @param newContent
   *          current version of the content object
   */
  public void afterPersist(final Content oldContent, final Content newContent) {
    // contentUpdated runs with this code's own privileges rather than those of the calling stack,
    // so the discovery manager calls inside are not limited by the caller's permissions.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        contentUpdated(oldContent, newContent);
        return null;
      }
    });
  }

  private void contentUpdated(Content oldContent, Content newContent) {

    // This check uses the edited item itself, before any swap to its parent page below, so an item
    // with an unsupported handler never causes a notification, even one for its parent.
    if (!isHandlerSupported(newContent.getContentHandler())) {
      return;
    }

    //
    // Get the notification policy appropriate for the content being
    // persisted (updated, created or something else)
    //
    ContentNotificationPolicy cnp = new ContentNotificationPolicy(oldContent, newContent);
    // The policy compares the old and new versions; when it declines, nothing is added,
    // rescheduled or removed.
    if (!cnp.shouldSendNotification()) {
      return;
    }

    /*
     * If the parent of the current content is a BbPage then suppress the notification for the current item, but
     * send the notification on behalf of the parent BbPage. The subsequent processing in this method then creates
     * notification using the BbPage Content Item.
     */

    Content specificNotificationParent = newContent.getParentContentForSpecificNotificationBehaviour();
    if (specificNotificationParent != null && specificNotificationParent.getIsBbPage()) {
      // From here on the title, dates, availability and SourceId all come from the parent page, so
      // edits to several children of one page lead to a single notification keyed by the page's
      // id.
      newContent = specificNotificationParent;
    }

    Id sourcePk1 = newContent.getId();
    // Same key tuple as in contentRemoved and generateStartupNotifications, so all three act on
    // one record per content item.
    SourceId sourceId = new SourceId(null, sourcePk1, CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);

    try {

      // If the content area tool is unavailable in the course, existing notifications are left as
      // they are.
      if (!checkToolAvailablity(PARENT_TOOL, newContent.getCourseId())) {
        return;
      }

      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();

      SchedulableItem item = new SchedulableItem(sourceId);
      item.setTitle(newContent.getTitle());
      // The originator is the module's owner id from the base class, not an id taken from the
      // content.
      item.setOriginatorUserId(getOwnerId());
      item.setCourseId(newContent.getCourseId());
      item.setContentId(newContent.getId());
      // The content's start and end dates become the notification's window, so rescheduling
      // follows date edits.
      item.setStartDate(newContent.getStartDate());
      item.setEndDate(newContent.getEndDate());
      item.setContentId(newContent.getId());

      //
      // If the content is currently available, schedule/reschedule an available
      // notification for the item. If the content is not available, remove any
      // available notifications already scheduled
      //
      if (newContent.getIsAvailable()) {
        // Looking up the same SourceId decides between scheduling a new notification and
        // rescheduling the existing one with the current dates.
        SchedulableItem oldNotification = (SchedulableItem) discoveryManager.getNotification(sourceId);

        //
        // If an available notification is already scheduled for this content, modify it
        // according to whatever the current arrival and end dates are. Otherwise, schedule
        // a new available notification.
        //
        if (oldNotification == null) {
          discoveryManager.addScheduledNotification(item, DiscoverableItem.defaultInstructors,
              DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE);
        } else {
          discoveryManager.updateScheduledNotification(item, DiscoverableItem.defaultInstructors,
              DiscoverableItem.defaultLearners, DiscoverableItem.RecipientDeletionPolicy.NONE, false, false);
        }

      } else {

        // Content that is now unavailable has its notification removed, so hiding an item
        // withdraws its notice.
        discoveryManager.removeItem(sourceId);

      }

    } catch (Exception e) {

      // Failures inside the try block are logged and not rethrown, so they do not propagate back
      // to the content save that triggered this call.
      StringBuilder errorMsg = new StringBuilder();
      // A missing notification key gets its own message, so it can be told apart from other
      // failures in the log.
      if (e instanceof KeyNotFoundException) {
        errorMsg.append("Error in updating content due to failure to find notification for content");

      } else {
        errorMsg.append("Error in adding/updating notification for added/updated content");
      }

      errorMsg.append(": [content: " + newContent + "]");
      NautilusToolbox.logError(errorMsg.toString(), e);
    }

  }

  protected boolean isHandlerSupported(String handler) {
    // Exact string match against the shared handler set filled by the constructor.
    return _contentHandlers.contains(handler);
  }

  /**
   * Called to do any necessary processing before content deleting. Currently a no-op.
   * 
   * @param content
   *          content object being removed
   */
  public void beforeRemove(Content content) {

  }

  /**
   * Called to do any necessary processing after content deleting.
   * 
   * @param content
   *          - content object that was removed
   */
  public void afterRemove(final Content content) {
    // Runs privileged for the same reason as afterPersist.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        contentRemoved(content);
        return null;
      }
    });
  }

  private void contentRemoved(Content content) {

    /*
     * If the parent of the deleted item is a BbPage, the notification was created on behalf of that parent BbPage
     * Content Item, so it is re-evaluated for the parent instead.
     */

    Content specificNotificationParent = content.getParentContentForSpecificNotificationBehaviour();
    // Deleting a child of a BbPage re-runs the update path on the page instead of removing
    // anything, so the page's notification is rescheduled or withdrawn according to the page's
    // current state.
    if (specificNotificationParent != null && specificNotificationParent.getIsBbPage()) {
      contentUpdated(null, specificNotificationParent);
      return;
    }

    Id sourcePk1 = content.getId();

    SourceId sourceId = new SourceId(null, sourcePk1, CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);

    try {

      DiscoveryManager discoveryManager = DiscoveryManagerFactory.getInstance();
      // Removes the notification stored under this content's own key; any error is logged and not
      // rethrown.
      discoveryManager.removeItem(sourceId);

    } catch (Exception e) {

      StringBuilder message = new StringBuilder();

      message.append("Error removing notifications for deleted content item: [");

      message.append("content: " + content);
      message.append("]");

      NautilusToolbox.logError(message.toString(), e);
    }

  }

  public DiscoverableModuleCharacteristics getCharacteristics() {

    // Unsynchronized fast path; the synchronized initializeCharacteristics checks again before
    // building.
    if (_characteristics == null) {
      initializeCharacteristics();
    }

    return _characteristics;

  }

  private static synchronized void initializeCharacteristics() {

    if (_characteristics == null) {
      // Second null check under the lock, so loadEvents runs only once even if several threads
      // passed the first check.
      _characteristics = new DiscoverableModuleCharacteristics(loadEvents());
    }
  }

  public String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException {
    // Only the content id is taken from the SourceId; frameset true wraps the URL through
    // NautilusToolbox.frameUrl.
    return getContentUrl(sourceId.getContentId(), courseId, true);
  }

  public CourseNavigationApplicationType getParentTool() {
    return PARENT_TOOL;
  }

  public NautilusSource getSourceInfo() {
    return sourceInfo;
  }

  @Override
  public String handleActorAction(SourceId sourceId, Id userId, String action) throws NotificationException {
    // Returns null for every actor action.
    return null;
  }

  @Override
  public String handleNotificationAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type actorType,
      String action) {

    String url = null;
    // Only the view action key yields a URL, built unframed from the event's content and course
    // ids; any other action returns null.
    if (action.equals(VIEW_CONTENT_ACTION.getActionKey())) {
      url = "/webapps/blackboard/execute/displayIndividualContent?mode=view&content_id="
          + eventInfo.getCourseContentId().toExternalString() + "&course_id="
          + eventInfo.getCourseId().toExternalString();
    }

    return url;
  }

  public List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId,
      DiscoverableModule.StartupType startupType, Set<String> existingNotifications) {

    // Items are told not to add recipients only on a VIRGIN startup; every other startup type sets
    // addActors to true.
    boolean addRecipientsForAvailable = (startupType != DiscoverableModule.StartupType.VIRGIN);

    List<NotificationRegistrationInfo> notifications = null;

    // A null or unset course id is rejected before any lookup.
    if (courseId == null || !courseId.getIsSet())
      throw new IllegalArgumentException(
          "Invalid course id passed in to generateStartupNotifications in NautilusContentModule");

    try {

      // Returns null, not an empty list, when the content area tool is unavailable.
      if (!checkToolAvailablity(PARENT_TOOL, courseId)) {
        return null;
      }

      CourseContentManager courseContentManager = CourseContentManagerFactory.getInstance();
      // Fetches the course's content restricted to the supported handler set.
      Map<Id, Content> contentMap = courseContentManager.getCourseContent(courseId, _contentHandlers, true, false);
      // Also returns null when the course has no matching content, so callers see null both here
      // and when the tool is unavailable.
      if (contentMap == null || !(contentMap.size() > 0)) {
        return notifications;
      }

      notifications = new ArrayList<NotificationRegistrationInfo>();

      NotificationRegistrationInfo availableNotification;
      for (Map.Entry<Id, Content> entry : contentMap.entrySet()) {
        // existingNotifications holds id-and-data-type strings; for example, if it holds the
        // string for content A and the map has A and B, only B gets a registration, so reruns do
        // not duplicate items.
        if (!existingNotifications.contains(BaseSourceId.getIdAndDataType(entry.getKey()))) {
          Content content = entry.getValue();

          SourceId sourceId = new SourceId(null, content.getId(), CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT);

          SchedulableItem item = new SchedulableItem(sourceId);
          item.setTitle(content.getTitle());
          item.setOriginatorUserId(getOwnerId());
          item.setCourseId(content.getCourseId());
          item.setContentId(content.getId());
          item.setStartDate(content.getStartDate());
          item.setEndDate(content.getEndDate());
          item.setContentId(content.getId());
          item.setAddActors(addRecipientsForAvailable);

          NotificationActors senders = DiscoverableItem.defaultInstructors;
          NotificationActors receivers = DiscoverableItem.defaultLearners;

          // Same sender and receiver defaults as contentUpdated uses, with no deletion policy
          // given here.
          availableNotification = new NotificationRegistrationInfo(item, senders, receivers);
          notifications.add(availableNotification);
        }
      }

    } catch (PersistenceException pe) {
      // On a PersistenceException the method returns what notifications holds: null if the failure
      // came before the list was created.
      NautilusToolbox.logError("Error in generateStartupNotifications for Content.", pe);
    }
    return notifications;
  }

  public String getResourceBundleForNautilusMessages() {
    return BUNDLE_NAME;
  }

  /**
   * Intentionally a no-op.
   */
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors senders,
      NotificationActors receivers) {
  }

  /**
   * Intentionally a no-op.
   */
  public void updateNotification(SimpleNotificationItem oldItem, SimpleNotificationItem newItem) {
  }

  /**
   * Unlike handleNotificationAction, this URL puts course_id first and can be wrapped in a frame
   * when frameset is true.
   */
  private static String getContentUrl(Id contentId, Id courseId, boolean frameset) {

    String assessmentUrl = "/webapps/blackboard/execute/displayIndividualContent?course_id="
        + courseId.toExternalString() + "&content_id=" + contentId.toExternalString() + "&mode=view";

    if (frameset) {
      assessmentUrl = NautilusToolbox.frameUrl(assessmentUrl);
    }

    return assessmentUrl;
  }

  private static ArrayList<NautilusEvent> loadEvents() {

    ArrayList<NautilusEvent> events = new ArrayList<NautilusEvent>();

    // Distributor messages are loaded per source type, and the entry for CO_AVAIL is picked out
    // below.
    HashMap<String, List<MessageBolus>> messages = loadDistributorMessages(CONTENT_SOURCE_TYPE);

    // Registers the single CO_AVAIL event for instructor and student roles, with the view action
    // as its default action and as the only entry in both action arrays.
    events.add(new NautilusEvent(CONTENT_AVAILABLE_EVENT, "event.CO_AVAIL", "event.description.CO_AVAIL", messages
        .get(CONTENT_AVAILABLE_EVENT), getEmailDigestMessage(CONTENT_SOURCE_TYPE, CONTENT_AVAILABLE_EVENT), NautilusUtils
        .getInstructorAndStudentRoles(), null, VIEW_CONTENT_ACTION, false,
        new NautilusAction[] { VIEW_CONTENT_ACTION }, new NautilusAction[] { VIEW_CONTENT_ACTION }, null));

    return events;
  }

}
