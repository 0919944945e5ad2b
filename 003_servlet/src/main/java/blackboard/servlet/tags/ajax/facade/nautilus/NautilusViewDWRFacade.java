/*
 * Serves the notification dashboard and its companion panels, including unread counts and the
 * early-warning view, and handles the actions users take on notifications. View loads set the
 * course and group context, read the session user's notifications from the shared store manager,
 * merge items that share the same event key into one view with a recipient count, and return them
 * with course launch links and localized strings. Action calls look up the notification or
 * recipient, then pass the work to the DiscoverableModule registered for the source type. Static
 * entry points reach instance methods through the singleton Factory. Shared state includes the
 * store manager, a per-locale cache of source metadata, and per-user expansion state kept in
 * temporary user data under a tab-derived key.
 */
package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.Group;
import blackboard.data.navigation.TabTabGroup;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.navigation.impl.TabTabGroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.exchange.CourseXO;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.UserNotificationsParcel;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.platform.nautilus.service.internal.NautilusCache;
import blackboard.platform.security.AccessException;
import blackboard.platform.session.UserDataService;
import blackboard.platform.session.UserDataServiceFactory;
import blackboard.portal.servlet.TabPortalRequestContext;
import blackboard.portal.view.FramesetUtil;
import blackboard.servlet.tags.ajax.facade.BaseDWRFacade;
import blackboard.util.BundleUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DWR Facade to handle Nautilus View page (dashboard).
 */
public class NautilusViewDWRFacade extends BaseDWRFacade
{
  /**
   * A static instance of the facade
   */
  public static final IFactory<NautilusViewDWRFacade> Factory = SingletonFactory.getFactory(new NautilusViewDWRFacade());
  /**
   * One store manager instance shared by every static and instance method here for loading,
   * removing and looking up notifications and recipients.
   */
  private static final InternalNotificationStoreManager NOTIFICATION_MGR = InternalNotificationStoreManagerFactory.getInstance();
  /**
   * Cache from locale string to a map of source type to NautilusSourceInfo. getSourceInfo fills it
   * lazily, and the code here only adds entries.
   */
  private static HashMap<String, HashMap<String, NautilusSourceInfo>> _locale2sourceInfo = new HashMap();

  /**
   * Shared zero-length arrays. They are returned when there is nothing to show and also serve as
   * type templates for List.toArray.
   */
  private static final NautilusActionView[] EMPTY_ACTION_VIEW = new NautilusActionView[0];
  private static final NotificationItemView[] EMPTY_ITEM_VIEW = new NotificationItemView[0];
  private static final NotificationItemRecipientView[] EMPTY_ACTOR_VIEW = new NotificationItemRecipientView[0];

  /** Session & User data key */
  private static final String EXPANSION_CONTAINER = "NAUTILUS_EXPANSION_CONTAINER";

  /**
   * Bundle name used for every nautilus message lookup in this class.
   */
  private static final String NAUTILUS_BUNDLE_NAME = "nautilus";
  /**
   * Key for the generic "error getting notifications" message shared by several failure paths.
   */
  private static final String ERROR_GETTING_NOTIFICATIONS_BUNDLE_KEY = "nautilus.getting.notifications.error";

  /**
   * Called by the Nautilus view to get notifications and meta data to be display on the view.
   *
   * @param courseId   the course id
   * @param groupIdStr optional group id of the course
   * @param markNotificationsSeen whether the loaded notifications are marked as seen
   * @return NautilusViewInfo object used to display the dashboard
   */
  public static NautilusViewInfo getViewInfo(String courseId, String groupIdStr, String[] sourceEvents, String context,
                                             boolean markNotificationsSeen)
  throws NautilusViewException
  {
    // Passes forUpdatesStream as false, so the dashboard licence check applies. The six-argument
    // overload then fixes limitLoad to false.
    return Factory.getInstance().
    mockableGetViewInfo(courseId, groupIdStr, sourceEvents, context, markNotificationsSeen, false);
  }

  /**
   * Called by the Nautilus view to get notifications and meta data to be display on the view, limiting the results.
   *
   * @param courseId   the course id
   * @param groupIdStr optional group id of the course
   * @param markNotificationsSeen whether the loaded notifications are marked as seen
   * @return NautilusViewInfo object used to display the dashboard
   */
  public static NautilusViewInfo getViewInfoWithLimit(String courseId, String groupIdStr, String[] sourceEvents, String context,
                                             boolean markNotificationsSeen)
  throws NautilusViewException
  {
    // Goes straight to the seven-argument private overload with limitLoad true, which is passed to
    // the store manager to limit how many notifications it loads.
    return Factory.getInstance().
    mockableGetViewInfo(courseId, groupIdStr, sourceEvents, context, markNotificationsSeen, false, true);
  }

  /**
   * @param markNotificationsSeen whether the loaded notifications are marked as seen
   */
  public NautilusViewInfo mockableGetViewInfo(final String courseIdStr,
                                              final String groupIdStr,
                                              final String[] sourceEvents,
                                              final String context,
                                              final boolean markNotificationsSeen,
                                              boolean forUpdatesStream)
  throws NautilusViewException
  {
    // Public overload for callers with a string course id. It always passes limitLoad as false.
    return Factory.getInstance().
      mockableGetViewInfo(courseIdStr, groupIdStr, sourceEvents, context, markNotificationsSeen, forUpdatesStream, false);
  }

  public NautilusViewInfo mockableGetViewInfo(final Id courseId,
                                              final String groupIdStr,
                                              final String[] sourceEvents,
                                              final String context,
                                              final boolean markNotificationsSeen,
                                              boolean forUpdatesStream)
  throws NautilusViewException
  {
    // Same as the string form but for a course Id that is already built. limitLoad is again fixed
    // to false.
    return Factory.getInstance().
      mockableGetViewInfo(courseId, groupIdStr, sourceEvents, context, markNotificationsSeen, forUpdatesStream, false);
  }

  // helper for private mockableGetViewInfo
  private NautilusViewInfo mockableGetViewInfo(final String courseIdStr,
                                              final String groupIdStr,
                                              final String[] sourceEvents,
                                              final String context,
                                              final boolean markNotificationsSeen,
                                              boolean forUpdatesStream,
                                              boolean limitLoad)
  throws NautilusViewException
  {
    // Declared outside the try because the Id is used after the exception handling.
    Id courseId = null;
    try
    {
      // An empty or null course string becomes Id.UNSET_ID rather than null. The later Id.isValid
      // check then treats the request as having no course, which brings in the Enterprise licence
      // test.
      courseId = StringUtil.isEmpty(courseIdStr) ?
                           Id.UNSET_ID :
                           Id.generateId(Course.DATA_TYPE, courseIdStr);
    }
    catch (PersistenceException e)
    {
      // Only Id parsing failures reach here; everything after the try is handled by the Id
      // overload.
      throw new NautilusViewException("Cannot generate courseId", e);
    }
    // Forwards through the singleton so that a replaced factory instance also receives the
    // Id-based call.
    return Factory.getInstance().
        mockableGetViewInfo(courseId, groupIdStr, sourceEvents, context, markNotificationsSeen, forUpdatesStream, limitLoad);
  }

  // helper for private mockableGetViewInfo
  private NautilusViewInfo mockableGetViewInfo(final Id courseId,
                                              final String groupIdStr,
                                              final String[] sourceEvents,
                                              final String context,
                                              final boolean markNotificationsSeen,
                                              boolean forUpdatesStream,
                                              boolean limitLoad)
  throws NautilusViewException
  {
    // Declared outside the try so the catch block can reuse the bundle if it was already loaded,
    // or load it there if the failure came earlier.
    BbResourceBundle nautilusBundle = null;
    try
    {
      // The course context is set before the group context. groupId stays null when no group
      // string is given, and initGroupContext receives that null.
      initCourseContext(courseId);
      Id groupId = StringUtil.isEmpty(groupIdStr) ?
                   null :
                   Id.generateId(Group.DATA_TYPE, groupIdStr);

      initGroupContext(groupId);

      // The session user drives the notification query, the id string sent to the client and the
      // observer flag.
      Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();

      // Loaded here so the invalid-access message and the nautilus.view.* resources can both be
      // read from it.
      nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);

      // The current locale formats the refresh date and selects the LocaleSettings bundle whose
      // keys are merged into the resources.
      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      BbResourceBundle localeBundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings",
                                                                                   locale.getLocale());

      // Event-type filter passed to the store manager, in the order the client listed the strings.
      List<NautilusEventType> nautilusEventTypes = new ArrayList<NautilusEventType>();

      // A null sourceEvents array throws NullPointerException here. The Throwable catch below
      // turns it into a NautilusViewException.
      for (String viewSourceEvent : sourceEvents) {
        nautilusEventTypes.add(NautilusEventType.fromString(viewSourceEvent));
      }

      //Don't allow access to the dashboard unless the course is filled in or Enterprise is active
      if (!forUpdatesStream && 
          !Id.isValid(courseId) && 
          !LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.ENTERPRISE_COMMUNITY))
        return new NautilusViewInfo(nautilusBundle.getString("nautilus.invalidDashboardAccess"));

      // Initial empty list is replaced by the parcel's available notifications two steps later.
      Collection<ExtendedNotificationItem> notifications = new ArrayList<ExtendedNotificationItem>();
      String refreshDate = null;
            // Arguments in order are the user, course, optional group, event-type filter, whether
            // to mark the loaded items as seen, a fixed true flag, and the limit flag from the
            // caller.
            UserNotificationsParcel parcel = NOTIFICATION_MGR.getUserNotifications(userId,
                                                                                   courseId,
                                                                                   groupId,
                                                                                   nautilusEventTypes,
                                                                                   markNotificationsSeen,
                                                                                   true,
                                                                                   limitLoad);

      notifications = parcel.getAvailableNotifications();
      // The refresh timestamp shown to the user is the parcel's creation time, formatted as a long
      // date and a short time.
      refreshDate = locale.formatDateTime(parcel.getCreateDate(), BbLocale.Date.LONG, BbLocale.Time.SHORT);

      // Maps a course primary key to its launch URL. Only courses that could be loaded for the
      // current user get an entry.
      HashMap<Long, String> courseLinkMap = new HashMap<Long, String>();
      NotificationItemView[] views = null;
      // With no notifications the shared empty array is used and no course links are built.
      if (notifications.size() == 0)
        views = EMPTY_ITEM_VIEW;
      else
      {
        // Groups items whose NotificationEventInfo keys are equal, so several recipients of one
        // event appear as a single view entry.
        HashMap<NotificationEventInfo, NotificationItemView> viewHash =
          new HashMap<NotificationEventInfo, NotificationItemView>();

     // Sequential view id. It is consumed even when the item's course cannot be loaded, so the ids
     // of kept views can have gaps, for example 0, 2, 3.
     long uniqueId = 0;
     ArrayList<NotificationItemView> list = new ArrayList<NotificationItemView>();
     // Maps a group Id to the view id that last counted that group. It stops one group from adding
     // several recipients to the same view.
     HashMap<Id, Long> groups = new HashMap<Id, Long>();
     for (ExtendedNotificationItem item : notifications)
     {
      // Passing false leaves the source id off items that have a parent id, so sibling items under
      // one parent merge into a single view.
      NotificationEventInfo eventInfo = getNotificationEventInfo(item, false);
      NotificationItemView currentView = viewHash.get(eventInfo);
      if (currentView != null)
      {
       // Every merged item's id is added to the view, even when the recipient count below is not
       // raised. Example: items A (group G), B (group G) and C (no group) share a key. A creates
       // view 0 and records G to 0. B adds its id but is skipped because G maps to 0. C adds its
       // id and raises the count, so the view ends with three ids.
       currentView.addId(item.getId());

       //In order to have correct number of participants calculated and displayed, ensure that
       //  only one group is counted per parent in the view
       if (item.getGroupId() != null &&
           groups.get(item.getGroupId()) != null &&
           groups.get(item.getGroupId()).longValue() == currentView.getViewId())
        continue;

       // Counted only for items with no group, or whose group has not yet been counted for this
       // view.
       currentView.incrementRecipientCount();
       if (item.getGroupId() != null)
        groups.put(item.getGroupId(), currentView.getViewId());
       continue;
      }

      // The view is built before the course check. If the course check fails, the view is dropped
      // but still consumes an id.
      currentView = new NotificationItemView(uniqueId++, item);
          //Only add the item if the course for its url can be loaded.
          if (addToCourseLinkMap(courseLinkMap, item.getCourseId()))
          {
            viewHash.put(eventInfo, currentView);
            list.add(currentView);
          }

      // The group is recorded even for a dropped view. That view id never enters viewHash, so a
      // later item for the same event opens a new view with a new id and the stale entry does not
      // match it.
      if (item.getGroupId() != null)
       groups.put(item.getGroupId(), currentView.getViewId());
     }

     // All items may have been dropped for unloadable courses, in which case the empty array is
     // returned.
     if (list.size() > 0)
      views = list.toArray(EMPTY_ITEM_VIEW);
     else
      views = EMPTY_ITEM_VIEW;
  }

      // Client strings are built in three layers: nautilus.view.* keys from the current bundle,
      // then missing ones from en_US, then every LocaleSettings key.
      Map<String, String> resources = new HashMap<String, String>();
      Set<String> keys = nautilusBundle.getKeys();
      for (String key : keys)
      {
        // Only keys with the nautilus.view. prefix are sent. Other keys in the bundle stay on the
        // server.
        if (key.startsWith("nautilus.view."))
          resources.put(key, nautilusBundle.getString(key));
      }
      //Fall back to the english key of the nautilus bundle as a last resort.
      if (!LocaleManagerFactory.getInstance().getLocale().getLocale().equals("en_US"))
      {
        // The en_US bundle is read only when the locale string differs from en_US, and it only
        // fills keys that are still missing.
        BbResourceBundle fallbackBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME, "en_US");
        keys = fallbackBundle.getKeys();
        for (String key : keys)
        {
          if (key.startsWith("nautilus.view.") && (resources.get(key) == null))
            resources.put(key, fallbackBundle.getString(key));
        }
      }
      // LocaleSettings keys are written last and unconditionally, so they override any nautilus
      // key with the same name.
      keys = localeBundle.getKeys();
      for (String key : keys)
      {
        resources.put(key, localeBundle.getString(key));
      }

      // Keeps the characters from index 1 up to the last underscore of the external id. For
      // example, "_123_1" becomes "123".
      String userIdStr = userId.toExternalString().substring(1, userId.toExternalString().lastIndexOf("_"));

      // Temporary user data holds a map from tab key to expanded ids. An empty map is the default
      // when nothing has been stored yet.
      HashMap<String, Set<String>> expansionIdsContainer = UserDataServiceFactory.getInstance().getObject(EXPANSION_CONTAINER, UserDataService.Scope.TEMPORARY, new HashMap<String, Set<String>>()).getImmutableObject();
      // Null when the container is empty or holds no entry for this page's tab key.
      Set<String> expansionIds = expansionIdsContainer.isEmpty() ? null : expansionIdsContainer.get(getExpansionIdsContainerKey(context));

      // Source metadata comes from the per-locale cache. The observer flag requires loading the
      // full user record by id.
      return new NautilusViewInfo(getSourceInfo(), views, courseLinkMap, resources, expansionIds, userIdStr, refreshDate,
                                  ObserverUtil.isObserver( UserDbLoader.Default.getInstance().loadById( userId ) ));
    }
    catch (Throwable t)
    {
      // Checked before logging because this catch takes every Throwable, errors included, not just
      // exceptions.
      ExceptionUtil.checkForThreadDeath(t);
      // The bundle is still null when the failure happened before it was loaded, for example in
      // the course or group context setup.
      if (nautilusBundle == null)
      {
        nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
      }
      // The cause is logged here and also chained into the exception, while the client only gets
      // the localized generic message.
      NautilusToolbox.logError("Error getting notifications for view", t);
      throw new NautilusViewException(
        nautilusBundle.getString(ERROR_GETTING_NOTIFICATIONS_BUNDLE_KEY), t);
    }
  }

  /**
   * Procedure to get info related to Unread counts.
   *
   * @return NautilusUnreadCountViewInfo object with the unread counts and their resources
   */
  public static NautilusUnreadCountViewInfo getUnreadCountViewInfo(final String courseIdStr)
  throws NautilusViewException
  {
    // Declared before the try so the catch can reuse it or load it on demand.
    BbResourceBundle nautilusBundle = null;
    try
    {
      // Unlike getViewInfo, an empty course string becomes null here rather than Id.UNSET_ID.
      Id courseId = StringUtil.isEmpty(courseIdStr) ?
                    null :
                    Id.generateId(Course.DATA_TYPE, courseIdStr);
      // Static method, so it reaches the inherited initCourseContext through the singleton
      // instance.
      Factory.getInstance().initCourseContext(courseId);

      Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();

      nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
      // Besides nautilus, strings come from the discussion board, blogs and tags bundles.
      BbResourceBundle bundleForDb = BundleManagerFactory.getInstance().getBundle("discussion_board");
      BbResourceBundle bundleForBlogs = BundleManagerFactory.getInstance().getBundle("blogs");
      BbResourceBundle bundleForNgTags = BundleManagerFactory.getInstance().getBundle("ng_tags");
      // Prefixes and exact keys that select which strings from each bundle go to the client.
      String nautilusKeyPrefix = "whatsnew";
      String blogKeyPrefix = "nautilus.blog";
      String blogExpandKey = "blog.expand";
      String dbKey = "conference.discussion.board";
      String keyForNewComment = "collab.legend.new_comments";

      // The counts come from WhatsNewUtils; the resource map is attached to the same object
      // afterwards.
      NautilusUnreadCountViewInfo info = WhatsNewUtils.getUnreadCountInfo(courseId, userId);

      Map<String, String> resources = new HashMap<String, String>();
      Set<String> keys = nautilusBundle.getKeys();
      for (String key : keys)
      {


        // Every nautilus key that starts with "whatsnew" is sent.
        if (key.startsWith(nautilusKeyPrefix))
          resources.put(key, nautilusBundle.getString(key));
      }

      //Adding a resource from discussion_board.properties
      resources.put(dbKey, bundleForDb.getString(dbKey));

      // Add a resource from ng_tags for new comment
      resources.put(keyForNewComment, bundleForNgTags.getString(keyForNewComment));

      // From the blogs bundle, keys are kept if they start with nautilus.blog or equal blog.expand
      // exactly.
      Set<String> blogsKeys = bundleForBlogs.getKeys();
      for (String key : blogsKeys)
      {
        if (key.startsWith(blogKeyPrefix) || key.equals(blogExpandKey))
          resources.put(key, bundleForBlogs.getString(key));
      }
      // The resource map replaces whatever resources the info object had before.
      info.setResources(resources);
      return info;
    }
    catch (Exception e)
    {
      // Same lazy bundle fallback as in the view loader, for failures before the bundle was read.
      if (nautilusBundle == null)
      {
        nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
      }
      NautilusToolbox.logError("Error getting notifications for Unread info in What's New module", e);
      throw new NautilusViewException(
        nautilusBundle.getString(ERROR_GETTING_NOTIFICATIONS_BUNDLE_KEY), e);
    }
  }


  /**
   * Called by the Nautilus view to get notifications and meta data to be display on each EWS view
   *
   * @param courseIdStr the course id
   * @return NautilusEwsRuleDisplayInfo object used to display the EWS view
   */
  public static NautilusEwsRuleDisplayInfo getEwsViewInfo(String courseIdStr)
  throws NautilusViewException
  {
    try
    {
      // An empty course string means null, which is then passed to both the context setup and the
      // rule helper.
      Id courseId = StringUtil.isEmpty(courseIdStr) ?
                    null :
                    Id.generateId(Course.DATA_TYPE, courseIdStr);
      Factory.getInstance().initCourseContext(courseId);
      // Filled below with one launch URL per course referenced by the rules.
      HashMap<Long, String> courseLinkMap = new HashMap<Long, String>();
      // The helper may return null, which is handled in the else branch.
      NautilusEwsRuleDisplayInfo ewsInfo = NautilusEwsRuleDisplayHelper.getNautilusEwsRuleInfo(courseId);
      if (ewsInfo != null)
      {
        // Course ids that are null, zero or negative, or not found, are left out of the map. Other
        // loading failures throw and end in the catch below.
        addToCourseLinkMap(courseLinkMap, ewsInfo.getCourseIdsList());
        ewsInfo.setCourseLinks(courseLinkMap);
      }
      else
      {
        // An all-null placeholder, so the client receives an object instead of null when there are
        // no rules.
        ewsInfo = new NautilusEwsRuleDisplayInfo(null, null, null, null, null);
      }

      return ewsInfo;

    }
    catch (Exception e)
    {
      // Uses BundleUtil for the message because no bundle variable is held in this method.
      NautilusToolbox.logError("Error getting notifications for view", e);
      throw new NautilusViewException(
        BundleUtil.getMessage(NAUTILUS_BUNDLE_NAME, ERROR_GETTING_NOTIFICATIONS_BUNDLE_KEY), e);
    }
  }

  /**
   * Called by the Nautilus view to remove notifications for a user
   *
   * @param notificationStringIds the notification Ids to remove
   * @throws NautilusViewException on error.
   */
  @SuppressWarnings("unchecked")
  public static List<Map<String, String>> removeNotificationsFromUser(List<String> notificationStringIds) throws NautilusViewException, PersistenceException
  {
    // Turns the client's id strings into notification Ids, then delegates to the Id-based removal.
    List<Id> notificationIds = Id.generateIds(NotificationItem.DATA_TYPE,
                                          notificationStringIds);
    // PersistenceException from id generation above is not caught here and propagates to the
    // caller.
    return removeNotificationsFromUserById(notificationIds);
  }

  /**
   * Removes the session user from the given notifications and returns the entries the store
   * reported as failures.
   */
  public static List<Map<String, String>> removeNotificationsFromUserById(List<Id> notificationIds) throws NautilusViewException, PersistenceException
  {
    // Read outside the try, so a failure to get the session user propagates unwrapped.
    Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();
    List<Map<String, String>> failedToRemoveNotificationIds =  null;
    try
    {
      // The store manager reports per-notification failures in the return value instead of
      // throwing for them.
      failedToRemoveNotificationIds = NOTIFICATION_MGR.removeRecipientsGetFailures(notificationIds, userId);
      // Clears this user's cached notifications so the next view load reflects the removal.
      NautilusCache.getInstance().clearCache(userId);

      return failedToRemoveNotificationIds;
    }
    catch (PersistenceException f)
    {
      // Rethrown as a new PersistenceException with only the message text, so callers see a
      // persistence failure rather than a NautilusViewException.
      throw new PersistenceException(f.getMessage());
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error removing notifications for the user :" + userId,
                               e);
      // The user's external id is formatted into the localized error text.
      throw new NautilusViewException(BundleUtil.getFormattedMessage(NAUTILUS_BUNDLE_NAME,
                                                                     "nautilus.removing.notifications.error",
                                                                     new Object[]
        {
          userId.toExternalString()
        }), e);
    }
  }

  /**
   * Called by the Nautilus view to get a list of actors for display
   * @param notificationIds notification ids, just to know where to get actors.
   * @return <code>NotificationItemRecipientView[]</code> pojo class
   * @throws NautilusViewException on error.
   */
  public static NotificationItemRecipientView[] getNotificationActors(final long[] notificationIds,
                                                                      final NotificationItemRecipient.Type recipientType,
                                                                      final long expectedCount)
  throws NautilusViewException
  {
    try
    {
      // Keys are "parentId::groupExternalId". Only the first recipient of each group under a given
      // parent is shown.
      HashMap<String, Id> groupIds = new HashMap<String, Id>();
      ArrayList<NotificationItemRecipientView> views = new ArrayList<NotificationItemRecipientView>();
      // Recipients of the requested type across all the given notifications, in the order the
      // store manager returns them.
      List<NotificationItemRecipient> recipients = getRecipients(notificationIds, recipientType);

      //for security - filter by support course/member of mulitiple course eligibility filtering.
      if (recipients.size() > expectedCount) // then do individual eligibility filtering because we must have some recipients outside of course scope
      {
        // Eligibility is checked from the viewpoint of the current session user.
        Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();
        List<Id> validRecipIds = new ArrayList<Id>();
        NotificationItem item = null;
        for (long notifId : notificationIds)
        {
          // Each notification is loaded separately, and its selectively eligible recipient ids are
          // added to one combined list.
          item = NOTIFICATION_MGR.getNotification(Id.toId(NotificationItem.DATA_TYPE, notifId));
          List<Id> eudRecipIds = DiscoveryManagerFactory.getInstance().getSelectiveRecipients(userId, item);
          if (eudRecipIds != null && eudRecipIds.size() > 0)
          {
            validRecipIds.addAll(eudRecipIds);
          }
        }

        if (validRecipIds.size() > 0)
        {
          // An explicit Iterator is used so elements can be removed during the loop without a
          // ConcurrentModificationException.
          Iterator<NotificationItemRecipient> it = recipients.iterator();
          NotificationItemRecipient recip = null;
          while (it.hasNext())
          {
            recip = it.next();
            if (!validRecipIds.contains(recip.getId()))
            {
              it.remove();
            }

          }
        }
      }

      // Group recipients are collapsed per parent. Example: two recipients in group G under parent
      // P both map to "P::G", so only the first is added to the result.
      for (NotificationItemRecipient recipient : recipients)
     {
      Id groupId = recipient.getGroupId();
      if (recipient.getGroupId() != null)
      {
       // The notification is loaded to get its parent id, which forms part of the dedup key.
       NotificationItem item = NOTIFICATION_MGR.getNotification(recipient.getNotificationItemId());
       String parentGroupId = item.getParentId() + "::" + groupId.toExternalString();
       if (groupIds.get(parentGroupId) != null)
        continue;
       groupIds.put(parentGroupId, groupId);
      }
      views.add(new NotificationItemRecipientView(recipient));
     }
      // Copies into a new array, or returns the shared empty one if the list is empty.
      return views.toArray(EMPTY_ACTOR_VIEW);
    }
    catch (Exception e)
    {
      // The id array is written out with Arrays.toString so every id appears in the log line.
      NautilusToolbox.logError("Error getting notifications for notification " + Arrays.toString(notificationIds), e);
      throw new NautilusViewException(BundleUtil.
        getFormattedMessage(NAUTILUS_BUNDLE_NAME,
                            "nautilus.get.recipients.error",
                            new Object[] {Arrays.toString(notificationIds)}), e);
    }
  }

  public static String handleNotificationAction(final String sourceType,
                                        final NotificationItemRecipient.Type actorType,
                                        final String notificationId,
                                        final String actionKey) throws NautilusViewException
  {
    // Static entry point that routes through the singleton so the instance method can be replaced.
    return Factory.getInstance().mockableHandleNotificationAction(sourceType,
      actorType, notificationId, actionKey);
  }

  public String mockableHandleNotificationAction(final String sourceType,
                                        final NotificationItemRecipient.Type actorType,
                                        final String notificationId,
                                        final String actionKey) throws NautilusViewException
  {
    // Loaded before the try so the generic action-error message in the catch can use it.
    BbResourceBundle nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
    try
    {
      // Converts the client's string id and loads the notification. A missing notification comes
      // back as null and is checked in the private helper.
      Id id = Id.generateId(NotificationItem.DATA_TYPE, notificationId);
      NotificationItem item = NOTIFICATION_MGR.getNotification(id);

      // The bundle is passed on so the helper does not have to load it again.
      return handleNotificationAction(sourceType, actorType, actionKey, item, nautilusBundle);
    }
    catch(NautilusViewException nve)
    {
      // Rethrown as is, so the specific message, such as nonexistent notification, is not replaced
      // by the generic action error.
      throw nve;
    }
    catch(Exception e)
    {
      NautilusToolbox.logError("Error handling notification action [" + actionKey + "] for notification id [" +
                               notificationId + "]", e);
      // The action key and notification id fill the placeholders of the localized message.
      throw new NautilusViewException(nautilusBundle.getString("nautilus.handling.notification.action.error",
                                                               new String[] {actionKey, notificationId}), e);
    }
  }

  private String handleNotificationAction(final String sourceType,
                                        final NotificationItemRecipient.Type actorType,
                                        final String actionKey,
                                        final NotificationItem item,
                                        BbResourceBundle nautilusBundle)
  throws NautilusViewException
  {
    // Falls back to loading the bundle when a caller passes null.
    if (nautilusBundle == null)
    {
      nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
    }
    // A notification that cannot be found becomes a localized user-facing error rather than a
    // NullPointerException.
    if (item == null)
    {
        throw new NautilusViewException(nautilusBundle.getString("nautilus.nonexistentNotification"));
    }
    // Passing true always includes the source id, so the module can act on the exact item even
    // when it has a parent.
    NotificationEventInfo source = getNotificationEventInfo(item, true);
    return handleNotificationEventAction(sourceType, actorType, actionKey, source);
  }

  public String handleNotificationEventAction(final String sourceType,
                                        final NotificationItemRecipient.Type actorType,
                                        final String actionKey,
                                        final NotificationEventInfo source)
  {
    // The module is chosen by source type. An unknown type gives a null module and a
    // NullPointerException, which mockableHandleNotificationAction wraps as the generic action
    // error.
    return getDiscoverableModule(sourceType).handleNotificationAction(
      source, actorType, actionKey);
  }

  public static void handleExpansion(String expansionId, String context, boolean expand)
  {
    // Expansion state is grouped per tab key derived from the page URL. The key is empty when no
    // tab can be found.
    String tabId = getExpansionIdsContainerKey(context);
    UserDataService userData = UserDataServiceFactory.getInstance();
    // Starts from an empty map when this user has no stored expansion state.
    HashMap<String, HashSet<String>> expansionIdsContainer = userData.getObject(EXPANSION_CONTAINER, UserDataService.Scope.TEMPORARY, new HashMap<String, HashSet<String>>()).getImmutableObject();

    // The per-tab set is created on first use and placed in the container before it is changed.
    HashSet<String> expansionIds = expansionIdsContainer.get(tabId);
    if (expansionIds == null)
    {
      expansionIds = new HashSet<String>();
      expansionIdsContainer.put(tabId, expansionIds);
    }

    // Adding an id that is already present or removing one that is absent leaves the set
    // unchanged.
    if (expand){
      expansionIds.add(expansionId);
    }else
    {
      expansionIds.remove(expansionId);
    }

    // The whole container is written back after every change, so the stored state holds the latest
    // toggle.
    userData.setObjectIgnoreError(EXPANSION_CONTAINER, expansionIdsContainer, UserDataService.Scope.TEMPORARY, false);
  }

  /**
   * Attempts to determine the Tab ID from the context URL.
   * If that is not possible then empty string is returned.
   * @param requestUrl URL of the page that contains the call back URL, context.
   * @return Tab ID as identified from the context, empty string otherwise.
   */
  private static String getExpansionIdsContainerKey(String requestUrl)
  {
    // Shared by the error logs and the final warning below.
    String errorMsg = "Unable to identify Tab Id.  Expansion/contraction state of the module can not be maintained.";
    // Stays empty unless one of the URL lookups below succeeds.
    String result = "";

    // Check if there is tabId in the context, that will do the work.
    String strTabId = UrlUtil.getRequestParameter(requestUrl, TabPortalRequestContext.PortalUrlQueryKey.tabId.name());
    // A tabId parameter in the URL is used directly, with no database access.
    if (StringUtil.notEmpty(strTabId))
    {
      result = strTabId; // Aha! That's what we are looking for.
    }
    else
    {
      // Then check if there is tab_tab_group_id... it will require an extra DB call ...
      String strTabTabGroupId = UrlUtil.getRequestParameter(requestUrl, TabPortalRequestContext.PortalUrlQueryKey.tab_tab_group_id.name());
      // tab_tab_group_id requires loading the TabTabGroup record to read its tab id.
      if (StringUtil.notEmpty(strTabTabGroupId))
      {
        try
        {
          Id tabTabGroupId = Id.generateId(TabTabGroup.DATA_TYPE, strTabTabGroupId);
          TabTabGroup ttg = TabTabGroupDAO.get().loadById(tabTabGroupId);
          Id tabGroupId = ttg.getTabId();
          result = tabGroupId.toExternalString();
        }
        catch (PersistenceException e)
        {
          // A failed lookup only logs. The result stays empty, so the course_id branch below still
          // gets a chance.
          NautilusToolbox.logError(errorMsg, e);
        }
      }
    }

    // Finally check if there is course_id parameter in the context.
    if (StringUtil.isEmpty(result))
    {
      // Course pages are tried only when no tab was found yet: cmp_tab_id first, then the tab of
      // the group in group_id.
      String strCourseId = UrlUtil.getRequestParameter(requestUrl, TabPortalRequestContext.PortalUrlQueryKey.course_id.name());
      if (StringUtil.notEmpty(strCourseId))
      {
        // through the cmp_tab_id it might be the same value as tab_id
        strTabId = UrlUtil.getRequestParameter(requestUrl, TabPortalRequestContext.PortalUrlQueryKey.cmp_tab_id.name());
        if (StringUtil.notEmpty(strTabId))
        {
          result = strTabId; // Aha! That's what we are looking for.
        }
        else
        {
          // Or it might be that through the group we may find out tab_id...
          String strGroupId = UrlUtil.getRequestParameter(requestUrl, TabPortalRequestContext.PortalUrlQueryKey.group_id.name());
          if (StringUtil.notEmpty(strGroupId))
          {
            // We have the group id, we can figure out tab_id, but we still have to hit the DB...
            try
            {
              Id groupId = Id.generateId(Group.DATA_TYPE, strGroupId);
              // The group is loaded to read its tab id. For example, a URL with course_id and
              // group_id but no cmp_tab_id takes this path.
              Group group = GroupDAO.get().loadById(groupId);
              Id tabId = group.getTabId(); // Aha! That's what we are looking for.
              result = tabId.toExternalString();
            }
            catch (PersistenceException e)
            {
              NautilusToolbox.logError(errorMsg, e);
            }
          }
        }
      }
    }

    // If we can not figure out the tab will not be able to save the expansion/contraction state.
    // Worst case every module on this page will be using the "" key...
    if (StringUtil.isEmpty(result))
    {
      // The exception is built only to carry a stack trace into the warning log. It is not thrown,
      // and the empty key is still returned.
      NautilusViewException nautilusViewException = new NautilusViewException(errorMsg);
      NautilusToolbox.logWarning("NautilusViewDWRFacade:", nautilusViewException);
    }
    return result;
  }

  /**
   * Lookup in the discovered modules map by source type. It returns null for an unknown type.
   */
  private static DiscoverableModule getDiscoverableModule(String sourceType)
  {
    Map<String, DiscoverableModule> modulesMap =
    DiscoverableModuleFactory.Default.getModulesMap();
    return modulesMap.get(sourceType);
  }

  public static Object handleUpdateNotificationAction(final String sourceType, final NotificationItemRecipient.Type actorType,
                                                      final String notificationId, final String actionKey) throws NautilusViewException
  {
    // Loaded before the try so the catch can build the localized error message.
    BbResourceBundle nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
    try
    {
      Id id = Id.generateId(NotificationItem.DATA_TYPE, notificationId);
      NotificationItem item = NOTIFICATION_MGR.getNotification(id);
      // Same missing-notification check as handleNotificationAction, done here because this method
      // has no private helper.
      if (item == null)
      {
        throw new NautilusViewException(nautilusBundle.getString("nautilus.nonexistentNotification"));
      }

      // Includes the source id, as in the other notification action path.
      NotificationEventInfo source = getNotificationEventInfo(item, true);

      // The module decides what update object to return to the client.
      return getDiscoverableModule(sourceType).handleUpdateAction(source, actorType, actionKey);
    }
    catch(Exception e)
    {
      // A single catch handles both cases. The exception already built above is rethrown
      // unchanged, and only other exceptions are logged and wrapped.
      if (e instanceof NautilusViewException)
      {
        throw (NautilusViewException)e;
      }
      NautilusToolbox.logError("Error handling notification action [" + actionKey + "] for notification id [" +
                               notificationId + "]", e);
      throw new NautilusViewException(nautilusBundle.getString("nautilus.handling.notification.action.error",
                                                               new String[] {actionKey, notificationId}), e);
    }

  }

  public static String handleGeneralAction(final String sourceType,
                                           final String courseIdStr,
                                           final String targetItemId,
                                           final String actionKey)
  throws NautilusViewException
  {
    try
    {
      // Expects a numeric primary key rather than an external id string. Non-numeric input throws
      // NumberFormatException, which ends in the catch below.
      Id courseId = Id.generateId(Course.DATA_TYPE, Long.valueOf(courseIdStr).longValue());
      // The course context is set before the source type check, so it happens for every source
      // type.
      Factory.getInstance().initCourseContext(courseId);

      // Only the "EW" source type is handled; any other type returns null to the client.
      if (!sourceType.equals("EW"))
      {
        return null;
      }

      // Navigation for early-warning rules is handled by the rule helper with the course, target
      // item and action key.
      return NautilusEwsRuleDisplayHelper.handleNavigateAction(courseId, targetItemId, actionKey);
    }
    catch(Exception e)
    {
      NautilusToolbox.logError("Error handling general action [" + actionKey + "] for source type [" +
                               sourceType + "], and target item id [" + targetItemId + "]", e);
      throw new NautilusViewException(BundleUtil.getFormattedMessage(NAUTILUS_BUNDLE_NAME,
                                                                     "nautilus.handling.general.action.error",
                                                                     new Object[] {actionKey, sourceType, targetItemId}), e);
    }
  }

  // handle action for specific recipient
  public static String handleActorAction(final String sourceType,
                                         final String recipientId,
                                         final String actionKey)
  throws NautilusViewException
  {
    try
    {
      // Follows recipient to notification to module. A missing recipient or notification causes a
      // NullPointerException that is wrapped by the catch.
      Id id = Id.generateId(NotificationItemRecipient.DATA_TYPE, recipientId);
      NotificationItemRecipient recipient = NOTIFICATION_MGR.getNotificationRecipient(id);
      NotificationItem notification = NOTIFICATION_MGR.getNotification(recipient.getNotificationItemId());

      // The module receives the notification's source identifier and the recipient's user id, not
      // the notification object.
      return getDiscoverableModule(sourceType).
        handleActorAction(notification.getSourceIdentifier(), recipient.getUserId(), actionKey);
    }
    catch(Exception e)
    {
      NautilusToolbox.logError("Error handling recipient action [" + actionKey + "] for recipient id [" +
                               recipientId + "]", e);
      throw new NautilusViewException(BundleUtil.getFormattedMessage(NAUTILUS_BUNDLE_NAME,
                                                                     "nautilus.handling.recipient.action.error",
                                                                     new Object[] {actionKey, recipientId}), e);
    }
  }

  public static void removeRecipient(String recipientIdStr) throws NautilusViewException
  {
    // Loaded before the try for use in both catch blocks.
    BbResourceBundle nautilusBundle = BundleManagerFactory.getInstance().getBundle(NAUTILUS_BUNDLE_NAME);
    try
    {
      Id actorId = Id.generateId(NotificationItemRecipient.DATA_TYPE, recipientIdStr);
      NotificationItemRecipient recipient = NOTIFICATION_MGR.getNotificationRecipient(actorId);
      // A recipient that no longer exists is logged as a warning and the call returns normally.
      if (recipient == null)
      {
        String msg = "Attempt to delete nonexistent notification. Recipient id: " + recipientIdStr;
        NautilusToolbox.logWarning(msg, null);
      }
      else
      {
        // Only the recipient's own user may remove it. Anyone else causes an AccessException,
        // which the first catch maps to a permission message.
        if (!recipient.getUserId().equals(
          ContextManagerFactory.getInstance().getContext().getSessionUser().getId()))
          throw new AccessException("You do not have permission to remove this notification", "");
        // Removed from the store first, then from the cache, so the cache does not keep a
        // recipient that is gone from the store.
        NOTIFICATION_MGR.removeRecipient(actorId);
        NautilusCache.getInstance().removeRecipient(recipient);
      }
    }
    catch (AccessException ae)
    {
      // The permission failure is logged with its details, but the thrown exception carries only
      // the localized message and no cause.
      NautilusToolbox.logError(ae.getMessage(), ae);
      throw new NautilusViewException(nautilusBundle.getString("nautilus.dismissed.permission.error"));
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error removing actor + [" + recipientIdStr + "]", e);
      // The recipient id is passed as the format argument of the localized message.
      String msg = nautilusBundle.getString("nautilus.removing.recipient.error", recipientIdStr);
      throw new NautilusViewException(msg, e);
    }
  }

  /**
   * Clears the users session, thus forcing a recalculation of notifications.
   *
   * @param courseIdStr the course id of the dashboard tag is displayed on.
   * @throws NautilusViewException on error.
   */
  public void refreshNotifications(String courseIdStr) throws NautilusViewException
  {
    try
    {
      Id courseId = StringUtil.isEmpty(courseIdStr) ?
                    null :
                    Id.generateId(Course.DATA_TYPE, courseIdStr);
      // Sets the course context before reading the session user, as the view loader does.
      initCourseContext(courseId);
      Id userId = ContextManagerFactory.getInstance().getContext().getSessionUser().getId();
      // Clearing the cache makes the next view load recalculate this user's notifications.
      NautilusCache.getInstance().clearCache(userId);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Error clearing session", e);
      String msg = BundleUtil.getMessage(NAUTILUS_BUNDLE_NAME, "nautilus.clearing.session.error");
      throw new NautilusViewException(msg, e);
    }
  }

  private static HashMap<String, NautilusSourceInfo> getSourceInfo()
  {
    // The locale string is the cache key, so every locale builds its own source map once.
    String currentLocale = LocaleManagerFactory.getInstance().getLocale().getLocale();
    HashMap<String, NautilusSourceInfo> sourceInfo = _locale2sourceInfo.get(currentLocale);

    // On a miss, the map is built from all discovered modules and stored for later requests in
    // this locale.
    if (sourceInfo == null)
    {
      sourceInfo = getSourceInfoForCurrentLocale();
      _locale2sourceInfo.put(currentLocale, sourceInfo);
    }

    // The same cached map instance is handed to every caller for that locale.
    return sourceInfo;
  }

  private static NotificationEventInfo getNotificationEventInfo(NotificationItem item,
                                                                boolean includeSourceId)
  {
    // The key combines parent id, course, content item, source type and event type. The source id
    // is added only in the case below.
    NotificationEventInfo event = new NotificationEventInfo(item.getParentId(),
                                                            item.getCourseId(),
                                                            item.getCourseContentId(),
                                                            item.getSourceType(),
                                                            item.getEventType());
    // Do not set source id if we are grouping or its Update Notification as it will result in duplicate content
    if (StringUtil.isEmpty(item.getParentId()) || includeSourceId)
    {
      // Example: an item with a parent id and includeSourceId false gets no source id, so siblings
      // under that parent produce equal keys. Items without a parent always keep their source id.
      event.setSourceId(item.getSourceId());
    }

    return event;
  }


  private static HashMap<String, NautilusSourceInfo> getSourceInfoForCurrentLocale()
  {
    // Every discovered module is checked. Modules with no events are skipped.
    Collection<DiscoverableModule> modules = DiscoverableModuleFactory.Default.getModules();

    HashMap<String, NautilusSourceInfo> moduleSourceInfo = new HashMap<String, NautilusSourceInfo>();

    for (DiscoverableModule module : modules)
    {
      List<NautilusEvent> events = module.getEvents();

      if (events.isEmpty())
      {
        continue;
      }

      // Each map is keyed by the event key and holds display names, action lists or default
      // actions for that event.
      HashMap<String, String> eventsMap = new HashMap<String, String>();
      HashMap<String, NautilusActionView[]> senderActionsMap = new HashMap<String, NautilusActionView[]>();
      HashMap<String, NautilusActionView[]> receiverActionsMap = new HashMap<String, NautilusActionView[]>();
      HashMap<String, NautilusActionView[]> actorActionsMap = new HashMap<String, NautilusActionView[]>();
      HashMap<String, NautilusActionView> defaultActionMapForReceivers = new HashMap<String, NautilusActionView>();
      HashMap<String, NautilusActionView> defaultActionMapForSenders = new HashMap<String, NautilusActionView>();

      // Display names for a module come from that module's own message bundle.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle(module.getResourceBundleForNautilusMessages());

      for (NautilusEvent event : events)
      {
        // Each event key maps to its localized display name.
        eventsMap.put(event.getEventKey(), bundle.getString(event.getEventNameKey()));
        senderActionsMap.put(event.getEventKey(), convertActions(event.getSenderActions(), bundle));
        receiverActionsMap.put(event.getEventKey(), convertActions(event.getReceiverActions(),
                                                                   bundle));
        actorActionsMap.put(event.getEventKey(), convertActions(event.getActorActions(), bundle));

        // A default action is optional. Events without one for a recipient type get no entry in
        // that map.
        NautilusAction defaultActionForReceiver = event.getDefaultAction(NotificationItemRecipient.Type.RECEIVER);
        if (defaultActionForReceiver != null)
        {
          defaultActionMapForReceivers.put(event.getEventKey(), new NautilusActionView(defaultActionForReceiver,
                                                                                       bundle.getString(
                                                                                         defaultActionForReceiver.
                                                                                         getActionNameKey())));
        }

        NautilusAction defaultActionForSender = event.getDefaultAction(NotificationItemRecipient.Type.SENDER);
        if (defaultActionForSender != null)
        {
          defaultActionMapForSenders.put(event.getEventKey(), new NautilusActionView(defaultActionForSender,
                                                                                     bundle.getString(
                                                                                       defaultActionForSender.
                                                                                       getActionNameKey())));
        }
      }

      // Entries are keyed by source type. A later module with the same type replaces an earlier
      // one.
      NautilusSource sourceInfo = module.getSourceInfo();
      moduleSourceInfo.put(
        sourceInfo.getType(),
        new NautilusSourceInfo(
        sourceInfo.getType(),
        bundle.getString(sourceInfo.getNameKey()),
        eventsMap,
        senderActionsMap,
        receiverActionsMap,
        defaultActionMapForReceivers,
        defaultActionMapForSenders,
        actorActionsMap));

    }

    return moduleSourceInfo;
  }

  private static NautilusActionView[] convertActions(NautilusAction[] actions,
                                                     BbResourceBundle bundle)
  {
    // A null action list becomes the shared empty array, so the client always receives an array.
    if (actions == null)
    {
      return EMPTY_ACTION_VIEW;
    }

    // The output array has the same length and order as the input actions.
    NautilusActionView[] view = new NautilusActionView[actions.length];
    int index = 0;
    for (NautilusAction action : actions)
    {
      // Each action is paired with its localized name from the module's bundle.
      view[index++] =
      new NautilusActionView(action, bundle.getString(action.getActionNameKey()));
    }

    return view;
  }


  public static Object handleUpdateGeneralAction(final String sourceType,
                                          final String courseIdStr,
                                          final String targetItemId,
                                          final String actionKey,
                                          final String viewId)
                                          throws NautilusViewException
  {
    try
    {
      // Stays null for any source type other than "EW".
      Object object = null;
      // The course string must be a numeric key; Long.valueOf rejects anything else, and the catch
      // wraps the failure.
      Id courseId = Id.generateId(Course.DATA_TYPE, Long.valueOf(courseIdStr).longValue());
      // The course context is set for every source type before the type check.
      Factory.getInstance().initCourseContext(courseId);

      if (sourceType.equals("EW"))
      {
        // The update action also receives the client's view id.
        object = NautilusEwsRuleDisplayHelper.handleUpdateAction(courseId, targetItemId, actionKey, viewId);
      }

      return object;
    }
    catch(Exception e)
    {
      NautilusToolbox.logError("Error handling Update general action [" + actionKey + "] for source type [" +
                               sourceType + "], and target item id [" + targetItemId + "]", e);
      throw new NautilusViewException(BundleUtil.getFormattedMessage(NAUTILUS_BUNDLE_NAME,
                                                                     "nautilus.update.general.action.error",
                                                                     new Object[] {actionKey, sourceType, targetItemId}), e);
    }

  }

  private static List<NotificationItemRecipient> getRecipients(final long[] notificationIds,
                                                               final NotificationItemRecipient.Type actorType) throws Exception
  {
    // Converts each primitive id to a notification Id, keeping the input order.
    Id[] ids = new Id[notificationIds.length];
    int index = 0;
    for (long id : notificationIds)
    {
      ids[index++] = Id.generateId(NotificationItem.DATA_TYPE, id);
    }

    // A single store call loads the recipients of the given type for all the notifications.
    return NOTIFICATION_MGR.getNotificationRecipients(ids, actorType);
  }

  private static boolean addToCourseLinkMap(HashMap<Long, String> courseLinkMap, Id courseId)
  throws NautilusViewException
  {
    // A null or unset course id returns false, which drops the item from the view.
    if (courseId != null && courseId.getIsSet())
    {
      // Reads the numeric primary key, which is the key used in the link map.
      long courseIdLong = ((PkId) courseId).getKey();
      return addToCourseLinkMap(courseLinkMap, courseIdLong, courseId);
    }
    return false;
  }

  private static void addToCourseLinkMap(HashMap<Long, String> courseLinkMap, Set<Long> courseIds)
  throws NautilusViewException
  {
    // A null or empty set adds nothing.
    if (courseIds != null && courseIds.size() > 0)
    {
      for (Long courseId : courseIds)
      {
        // Passes a null Id so the method builds one from the key. The boolean result is not used
        // here.
        addToCourseLinkMap(courseLinkMap, courseId.longValue(), null);
      }
    }
  }

  private static boolean addToCourseLinkMap(HashMap<Long, String> courseLinkMap, long courseIdLong, Id courseId)
  throws NautilusViewException
  {
    try
    {
      // Keys that are zero or negative are skipped, and keys already in the map are not loaded
      // again. Both cases still return true.
      if (courseIdLong > 0 && !courseLinkMap.containsKey(courseIdLong))
      {
        // Builds the Id only when the caller did not supply one.
        if (courseId == null)
          courseId = Id.generateId(Course.DATA_TYPE, courseIdLong);
        Course course = CourseManagerFactory.getInstance().getCourse(courseId);
        CourseXO xoCourse = new CourseXO(course);
        // The link combines the course's tab-tab-group value with its launch URL.
        String url = FramesetUtil.getTabTabGroupIdUrl(xoCourse.getTabTabGroupStr(), xoCourse.getLaunchUrl());
        // Cached by key, so later items for the same course reuse the URL without another course
        // load.
        courseLinkMap.put(courseIdLong, url);
      }
      // if we get here we know we can load this course with permissions for the current user.
      return true;
    }
    catch (KeyNotFoundException knfe)
    {
      //Log any key not found exceptions, but keep going - the user probably does not have permissions to
      //load the course.
        NautilusToolbox.logError("could not load course:" + courseIdLong + " " + courseId, knfe);

      // A missing course returns false, so its item is left out of the view instead of failing the
      // whole request.
      return false;
    }
    catch (Exception e)
    {
      // Any other failure ends the caller's request with the generic localized error.
      NautilusToolbox.logError("Error getting notifications for view", e);
      throw new NautilusViewException(
        BundleUtil.getMessage(NAUTILUS_BUNDLE_NAME, ERROR_GETTING_NOTIFICATIONS_BUNDLE_KEY), e);
    }
  }
}
