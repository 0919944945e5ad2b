package blackboard.platform.nautilus;

import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indicates the dependencies and filtering rules to apply for tools.
 */
public interface DiscoverableModule
{

  /**
   * Tells generateStartupNotifications whether it can add everything or must account for
   * notifications already present.
   */
  enum StartupType {
    VIRGIN,     // no notifications exist
    /**
     * Under MIDSTREAM the implementing module decides which notifications are still missing.
     */
    MIDSTREAM   // some but not all of the generated notifications exist in the Discoverable service,
                // implementor class is responsible for determining that.
  }
  
  public static final String OVERDUE_EVENT = "OVERDUE";
  public static final String DUE_EVENT = "DUE";
  /**
   * Suffix appended to mark the anonymous form of an event or source.
   */
  public static final String ANONYMOUS_SUFFIX = ".anon";
  /**
   * Joins a source type and an event type into one settings key, for example a source type and the
   * event "DUE" become "type__DUE".
   */
  public static final String SETTINGS_SOURCETYPE_EVENTTYPE_SEPARATOR = "__";

  /**
   * @return characteristics of the tool or portlet that has requested nautilus access.
   */
  DiscoverableModuleCharacteristics getCharacteristics();

  /**
   * @return source info to register with nautilus..
   */
  NautilusSource getSourceInfo();

  /**
   * check whether the category name represents a gradable item category that is associated
   * with this InteractiveTool
   * @param categoryName
   * @return true if categoryName is a category name for an outcome definition handled by this module
   */
  public boolean isOutcomeDefinitionCategory(String categoryName);

  /**
   * Update the notification. Generally, implementers will know what part of the new notification
   * they should be reacting to. No compare of the old and new value is required. They can check for
   * different changes (i.e., date due now versus any date due) that is specific to their needs.
   *
   * @param oldNotification notification to be replaced.
   * @param newNotification to be used.
   */
  public void updateNotification(SimpleNotificationItem oldNotification, SimpleNotificationItem newNotification);

  /**
   * NautilusEventHandler extension to manage inbound and outbound messages.
   *
   * @return map of messages: map.get("notification").get("Assignment.submitted"); map.get("notification").get("Assignment.due");
   *         etc.
   */
  Map<String, Map<String, SimpleMessage>> getAllMessageMap();

  /**
   * NautilusEventHandler extension to generate consistent bundles for digest messages for things
   * that group multiple items together, like grades released.
   *
   * @return a map that contains the event name and simple message.
   */
  Map<String, SimpleMessage> getAllDigestMessageMap();

  /**
   * getBaseSourceId Given a notificationItem, return the base source id that can be
   * used to query for given info (like gradable items) and for display.
   * 
   * @param notification
   * @return the base source id of the notification
   */
  public BaseSourceId getBaseSourceId(SimpleNotificationItem notification);

  /**
   * default resource bundle for nautilus messages. Does not have trailing "_loc.xml" etc.
   *
   * @return string representing the resource bundle to use as a parent for nautilus messages.
   */
  String getResourceBundleForNautilusMessages();

  /**
   * Allow tools to adjust actors, dates, etc when a new notification is sent. No compare of the old
   * and new value is required. They can check for different changes (i.e., date due now versus any
   * date due) that is specific to their needs.
   *
   * @param notification actual objects. Can't be modified.
   * @param actors actual actors (can't be modified)
   * @param updateItem (can be modified as desired)
   */
  public void resendNewNotification(SimpleNotificationItem notification, NotificationActors actors, NotificationActors updateItem);

  /**
   * check nautilus events for the given consumer
   *
   * @return a list of nautilus events, could return null
   */
  List<NautilusEvent> getEvents();

  /**
   * Notify consumer that NautilusEvent with GroupId has been triggered.
   *
   * @param notificationInfo info from the notification
   * @param actorType
   * @param spAction item action.
   */
  String handleNotificationAction(NotificationEventInfo notificationInfo, NotificationItemRecipient.Type actorType, String spAction);

  /**
   * Notify consumer that NautilusEvent with GroupId has been triggered.
   *
   * @param sourceId from the notification event
   * @param userId user to have the action taken upon
   * @param action custom action.
   */
  String handleActorAction(SourceId sourceId, Id userId, String action);

  /**
   * generate a list of notifications for the given course
   *
   * @param courseId the course to investigate
   * @param startupType of startup regisration
   * @param extraFields optional vector of required fields to populate for each notification
   * @return a list of the notifications (source id, actor relationships, field settings.
   */
  List<NotificationRegistrationInfo> generateStartupNotifications(Id courseId, StartupType startupType, Set<String> extraFields);

  /**
   * NautilusEventHandler extension to manage inbound and outbound messages. Slightly different
   * than handleActorAction.
   *
   * @param notificationInfo info from the notification
   * @param spActor type of the actor
   * @param update custom update.
   * @return an object representing a response to the update.
   *
   */
  Object handleUpdateAction(NotificationEventInfo notificationInfo, NotificationItemRecipient.Type spActor, String update);

  /**
   * We have to map a notification that has a single event type to N event types. That mapping allows us to
   * pull those N events and correctly set them as on or off through a settings screen.
   *
   * @return a map where the key is the notification event type, and the value is the settings event for that event type
   */
  Map<String, DiscoverableModuleSettingEvent> getNotificationTypeMap();

  /**
   * Names the parent course navigation tool that hosts the content presented by this module.
   *
   * @return the generic CourseNavigationApplicationType of the course navigation link to the content presented by this module.
   */
  CourseNavigationApplicationType getParentTool();

  /**
   * Provide a mapping between event types as known by the discoverable module, and the event types exposed to the
   * discovery item settings.
   *
   * @return map from discoverable module event names to settings event types
   */
  Map<String, String> getEventTypeToSettingsEventTypeMap();

  /**
   * getSourceUrl
   * return the url for the given source id (and optional event)
   * 
   * @param sourceId
   * @param courseId
   * @param userId
   * @return the url of the source
   * @throws NotificationException
   */
  String getSourceUrl(SourceId sourceId, Id courseId, Id userId) throws NotificationException;


  /**
   * @return the group Id for the group identified with linkId, and in the given course.
   */
  Id getGroupId(String linkId, Id courseId);

  /**
   * attempt to see if notifications should really be added for the given user.
   * 
   * @param userId could be student, instructor, admin notification is for.
   * @param item the notification
   * @return true if the module is willing to add an info notification. False otherwise
   */
  boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem item);

  /**
   * attempt to see if notifications should really be added for the given user and given notification.
   *
   * @param userId potential user
   * @param item the notification
   * @return true if the module is willing to add an info notification. False otherwise
   */
  boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem item);

  /**
   * Get a list of recipients of the given notification.
   * 
   * @param sourceId
   * @param notification
   * @return the ids of the recipients
   */
  List<Id> getSelectiveRecipients(Id sourceId, NotificationItem notification);

  /**
   *
   * Check to see if the module handles linked tool results; in other words, this gradable item represents
   * a tool inside this tool.
   *
   * @param linkedGradableItem the sub tool
   * @return true if modules supports the wrapper tool, false otherwise.
   */
  boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo linkedGradableItem);

  /**
   * @return true if the module is only active in Ultra; false by default
   */
  default boolean isUltraOnly()
  {
    // Modules are active in every course view unless they override this.
    return false;
  }
}
