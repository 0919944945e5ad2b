/*
 * Abstract base for discoverable notification modules that turns a module's declared
 * characteristics into what the notification framework consumes. It derives source ids from
 * notification items, resolves message templates and setting names through the module's resource
 * bundle, and parses distributor and email digest message templates from the nautilus properties.
 * Subclasses supply the source info, the characteristics, the bundle name and the parent tool,
 * which this class calls but does not define. The remaining members are overridable defaults and
 * static helpers for error wrapping, tool availability, due-event actors and content URLs.
 */
package blackboard.platform.nautilus;

import blackboard.base.InitializationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentHandlerWrapper;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.ScoreProviderTool;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class BaseDiscoverableModule implements DiscoverableModule
{

  /**
   * Keys in the "nautilus" bundle, resolved by getLocalizedString when handleError or
   * checkToolAvailablity wraps a failure.
   */
  protected static final String BASE_UPDATE_NOTIFICATION_ERROR_MSG_KEY = "nautilus.update.notification.generic.error";
  protected static final String BASE_ADD_NOTIFICATION_ERROR_MSG_KEY = "nautilus.add.notification.generic.error";
  /**
   * Email digest property keys take the form prefix.distributorKey.eventType.
   */
  private static final String EMAIL_DIGEST_PREFIX = "nautilus.emailDigest";
  /**
   * Distributor property keys take the form prefix.typeID.event.distributor.attribute and are
   * split on dots by loadDistributorMessages.
   */
  private static final String DISTRIBUTOR_PREFIX = "nautilus.distribution";


  /**
   * An attempt with its gradable item takes precedence over a gradable item with content. Any
   * other combination, such as a gradable item alone, yields null, as does a null item or an unset
   * source id.
   */
  @Override
  public BaseSourceId getBaseSourceId(SimpleNotificationItem objNotification)
  {
    BaseSourceId baseSourceId = null;
    Id parentId = null;
    Id sourceId = null;
    Id contentId = null;

    String typeID = this.getSourceInfo().getType();

    if (null != objNotification)
    {
      if(objNotification.getAttemptId() != null && objNotification.getGradableItemId() != null)
      {
        //an attempt is identified under its gradable item
        parentId = objNotification.getGradableItemId();
        sourceId = objNotification.getAttemptId();
      }
      else if(objNotification.getGradableItemId() != null && objNotification.getContentId() != null)
      {
        // With no attempt, the gradable item becomes the source, the content id is carried
        // separately, and parentId stays null. For example, gradable item G with content C gives
        // (null, G, type, C).
        sourceId = objNotification.getGradableItemId();
        contentId = objNotification.getContentId();
      }


      // An Id object can exist without holding a value, so a non-null sourceId alone does not
      // produce a BaseSourceId.
      if (sourceId != null && sourceId.getIsSet())
      {
        baseSourceId = new BaseSourceId(parentId, sourceId, typeID, contentId);
      }

    }

    return baseSourceId;
  }


  /**
   * Returns a fresh two-level map keyed like the characteristics' message map, with every template
   * localized against the platform's default locale. Outer entries whose inner map is null or
   * empty are dropped.
   */
  @Override
  public Map<String, Map<String, SimpleMessage>> getAllMessageMap()
  {
    Map<String, Map<String, SimpleMessage>> messageKeyMap = this.getCharacteristics().getMessages();

    //get the resource bundle and locale objects
    final String bundleName = this.getResourceBundleForNautilusMessages();
    final String defaultLocale = LocaleManagerFactory.getInstance().getDefaultLocale().getLocale();
    final BbResourceBundle bbRB = BundleManagerFactory.getInstance().getBundle(bundleName, defaultLocale);

    Map<String, Map<String, SimpleMessage>> localizedMessageMap = new HashMap<String, Map<String, SimpleMessage>>();

    for( Map.Entry<String,Map<String,SimpleMessage>> messageEntry : messageKeyMap.entrySet() )
    {
      Map<String, SimpleMessage> eventMap = messageEntry.getValue();
      if(eventMap != null)
      {
        if(eventMap.size() <= 0)
            continue;

        Map<String, SimpleMessage> localizedEventMap = new HashMap<String, SimpleMessage>();
        // The inner map is registered before it is filled, so an outer key whose templates are all
        // null still appears, mapped to an empty map.
        localizedMessageMap.put(messageEntry.getKey(), localizedEventMap);

        for( Map.Entry<String,SimpleMessage> entry : eventMap.entrySet())
        {
          SimpleMessage templateMessage = entry.getValue();
          if(templateMessage != null)
          {
            SimpleMessage localizedMessage = localizeMessageProperties(templateMessage, bbRB);
            localizedEventMap.put(entry.getKey(), localizedMessage);
          }
        }
      }
    }
    return localizedMessageMap;
  }



  @Override
  public List<NautilusEvent> getEvents()
  {
    return this.getCharacteristics().getEvents();
  }


  @Override
  public Map<String, String> getEventTypeToSettingsEventTypeMap()
  {
    return this.getCharacteristics().getSettingsEvents();
  }


  /**
   * Unlike getAllMessageMap, the bundle is fetched without an explicit locale. A null or empty
   * digest map yields an empty map, never null.
   */
  @Override
  public Map<String, SimpleMessage> getAllDigestMessageMap()
  {
    Map<String, SimpleMessage> eventMap = this.getCharacteristics()
        .getEmailDigestMessages();

    final String bundleName = this.getResourceBundleForNautilusMessages();
    final BbResourceBundle bbRB = BundleManagerFactory.getInstance().getBundle(
      bundleName);

    Map<String, SimpleMessage> localizedMessageMap = new HashMap<String, SimpleMessage>();

    if(eventMap != null)
    {
      if (eventMap.size() <= 0)
        return localizedMessageMap;

      for (Map.Entry<String, SimpleMessage> entry : eventMap.entrySet())
      {
        SimpleMessage templateMessage = entry.getValue();
        if (templateMessage != null)
        {
          SimpleMessage localizedMessage = localizeMessageProperties(
              templateMessage, bbRB);
          localizedMessageMap.put(entry.getKey(), localizedMessage);
        }
      }
    }
    return localizedMessageMap;
  }


  /**
   * Builds a new message rather than editing the template, copying only attributes with non-null
   * values. A localizable attribute's value is treated as a bundle key: for attribute "subject"
   * holding key "k", "subject" gets the text for "k" and, when a lookup of "k.anon" returns
   * non-null, "subject.anon" gets that text. Other attributes are copied verbatim.
   */
  private SimpleMessage localizeMessageProperties(SimpleMessage templateMessage, BbResourceBundle bbRB)
  {
    SimpleMessage localizedMessage = new SimpleMessage();

    for( String s : templateMessage.getAttributeKeys() )
    {
      if(templateMessage.getAttribute(s) != null)
      {
        if(templateMessage.isLocalizable(s))
        {
          String localizedProperty = bbRB.getStringWithFallbackLocale(
              templateMessage.getAttribute(s), true, true);
          localizedMessage.setAttribute(s, localizedProperty);

          //localize the anon properties if they exist as well without validation
          String localizedAnonProperty = bbRB.getStringWithFallbackLocale(templateMessage.getAttribute(s) + ".anon", true, true);
          if(localizedAnonProperty != null)
            localizedMessage.setAttribute(s + ".anon", localizedAnonProperty);
        }
        else
          localizedMessage.setAttribute(s, templateMessage.getAttribute(s));
      }
    }
    return localizedMessage;
  }


  /**
   * Default does no update handling and returns null for every event and recipient type.
   */
  @Override
  public Object handleUpdateAction(NotificationEventInfo eventInfo, NotificationItemRecipient.Type recipientType, String jobKey)
  {
    return null;
  }


  /**
   * Maps each notification type to a setting event carrying its localized display name, the
   * module's parent tool and that type's applicable roles. Types whose name key is empty are left
   * out, and a null or empty name map gives an empty result.
   */
  @Override
  public Map<String, DiscoverableModuleSettingEvent> getNotificationTypeMap()
  {
    Map<String, String> nameKeyMap = this.getCharacteristics().getEventSettingNames();
    Map<String, Set<CourseMembership.Role>> applicableRolesMap = this.getCharacteristics().getSettingsRoles();

    Map<String, DiscoverableModuleSettingEvent> localizedNotificationTypeMap = new HashMap<String, DiscoverableModuleSettingEvent>();

    if (nameKeyMap != null)
    {
      if (nameKeyMap.size() <= 0)
        return localizedNotificationTypeMap;

      BbResourceBundle bbRB = BundleManagerFactory.getInstance().getBundle(this.getResourceBundleForNautilusMessages());

      CourseNavigationApplicationType parentTool = getParentTool();

      for (Map.Entry<String, String> entry : nameKeyMap.entrySet())
      {
        String notificationType = entry.getKey();

        String nameKey = entry.getValue();
        if (StringUtil.notEmpty(nameKey))
        {
          String localizedName = bbRB.getString(nameKey);

          // Roles are looked up by the same notification type; a type with no roles entry gets a
          // null role set.
          DiscoverableModuleSettingEvent event = new DiscoverableModuleSettingEvent(localizedName, parentTool, applicableRolesMap.get(notificationType));
          localizedNotificationTypeMap.put(notificationType, event);
        }
      }
    }

    return localizedNotificationTypeMap;
  }


  @Override
  public boolean isOutcomeDefinitionCategory(String gradableCategory)
  {
    return false;
  }


  /**
   * Always reads the shared "nautilus" bundle, not the module's own message bundle.
   */
  protected static String getLocalizedString(String key)
  {
    BbResourceBundle bbRB = BundleManagerFactory.getInstance().getBundle("nautilus");
    return bbRB.getString(key);
  }

  /**
   * Never returns normally. A NotificationException is rethrown as is, so it is not wrapped twice;
   * any other exception becomes the cause of a new NotificationException whose message is the
   * localized text for errKey.
   */
  protected static void handleError(Exception ex, String errKey) throws NotificationException
  {
    if (ex instanceof NotificationException)
    {
      throw (NotificationException) ex;
    }

    throw new NotificationException(getLocalizedString(errKey), ex);
  }


  /**
   * method to get id of the user who owns the notification
   * @return id
   */
  protected static Id getOwnerId()
  {
    // The owner is whoever the current request context identifies as the user.
    Context context = ContextManagerFactory.getInstance().getContext();
    return context.getUserId();
  }


  /**
   * Returns false for system-level courses without consulting navigation settings; otherwise
   * reports whether the tool's application is enabled in that course. Any failure, including the
   * course load, is logged and rethrown as a NotificationException carrying the generic
   * add-notification message.
   */
  protected static boolean checkToolAvailablity(CourseNavigationApplicationType tool, Id courseId)
  {
    try {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);

      //if the course is system course, then tool is not available
      if(course.getServiceLevelType() == Course.ServiceLevel.SYSTEM)
        return false;

      return NavigationApplicationUtil.isCourseAppEnabled(tool.getApplicationString(), courseId);
    }
    catch(Exception e)
    {
      NautilusToolbox.logError("Error in checking content tool availablity", e);
      throw new NotificationException(getLocalizedString(BASE_ADD_NOTIFICATION_ERROR_MSG_KEY), e);
    }
  }

  /**
   * For distributor key "email" and event type "DUE" the property read is
   * "nautilus.emailDigest.email.DUE". A missing property returns null; a properties load failure
   * becomes a NotificationException without the original cause.
   */
  protected static SimpleMessage getEmailDigestMessage(String emailDistributorKey,String eventType)
  {
    SimpleMessage message = null;
    try
    {
      Properties props = NautilusToolbox.getNautilusProperties();
      String messageResource = props.getProperty(EMAIL_DIGEST_PREFIX + "." + emailDistributorKey + "." + eventType);

      if (messageResource != null)
      {
        message = new SimpleMessage(null, messageResource);
      }
    }
    catch(InitializationException e)
    {
      String msg = "Could not load distribution messages for source: [" + emailDistributorKey + "]";
      NautilusToolbox.logError(msg, e);
      throw new NotificationException(msg);
    }

    return message;
  }

  /**
   * Groups templates by event, then by distributor, accumulating each attribute onto one message
   * per event and distributor pair. For key "nautilus.distribution.T.due.email.subject", parts[3]
   * is "due", parts[4] is "email" and parts[5] is "subject".
   */
  protected static HashMap<String, List<MessageBolus>> loadDistributorMessages(String typeID)
  {
      HashMap<String, List<MessageBolus>> messages = new HashMap<String, List<MessageBolus>>();

      try
      {
          Properties props = NautilusToolbox.getNautilusProperties();

          for (Object keyObj : props.keySet())
          {
              String key = (String) keyObj;

              // This is a plain prefix test on the joined string, so typeID is not checked as a
              // whole dot-separated segment.
              if (!key.startsWith(DISTRIBUTOR_PREFIX + "." + typeID))
              {
                  continue;
              }

              // A key with fewer than six segments makes the array access throw; it is logged and
              // skipped so the other keys still load. Segments beyond the sixth are ignored.
              try
              {
                  String[] parts = key.split("\\.");
                  String event = parts[3];
                  String distributor = parts[4];
                  String attribute = parts[5];
                  String resource = props.getProperty(key);

                  List<MessageBolus> bolusList = messages.get(event);

                  if(bolusList == null)
                  {
                    bolusList = new ArrayList<MessageBolus>();
                    messages.put(event, bolusList);
                  }

                  SimpleMessage message = null;
                  // A linear search keeps one bolus per distributor within an event, so later
                  // attributes for the same distributor land on the message already created. List
                  // order follows the properties' key iteration order.
                  for(MessageBolus currentBolus : bolusList)
                  {
                    if(currentBolus.getDistributorKey().equals(distributor))
                    {
                            message = currentBolus.getMessage();
                            break;
                    }
                  }

                  if(message == null)
                  {
                    message = new SimpleMessage();
                    bolusList.add(new MessageBolus(distributor, message));
                  }

                  message.setAttribute(attribute, resource);
              }
              catch (Exception e)
              {
                  NautilusToolbox.logError("Error parsing distribution property: " + key, e);
              }
          }
      }
      catch (InitializationException e)
      {
          String msg = "Could not load distribution messages for source: [" + typeID + "]";
          NautilusToolbox.logError(msg, e);
          throw new NotificationException(msg);
      }

      return messages;
  }


  /**
   * A due date strictly earlier than now selects defaultInstructors; a due date at or after now
   * selects defaultInstructorsNeuter.
   */
  protected static NotificationActors getSendersForDueEvent(Calendar dueDate)
  {
    return dueDate.before(Calendar.getInstance()) ?
      DiscoverableItem.defaultInstructors : DiscoverableItem.defaultInstructorsNeuter;
  }

  /**
   * gets receivers ( students ) for resend due notification event
   * @param courseId
   * @param gradebookColumnId
   */
  protected static NotificationActors getReceiversForDueEventDuringResend(Id courseId, Id gradebookColumnId)
  {
    return NotificationActors.createReceiversForResendingDueNotification(courseId, gradebookColumnId);
  }

  /**
   * gets receivers ( groups ) for resend due notification event
   * @param gradebookColumnId
   */
  protected static NotificationActors getGroupReceiversForDueEventDuringResend(Id gradebookColumnId)
  {
    return NotificationActors.createGroupReceiversForResendingDueNotification(gradebookColumnId);
  }


  /**
   * Default returns null for every link and course.
   */
  @Override
  public Id getGroupId(String linkId, Id courseId)
  {
    return null;
  }


  /**
   * Builds the view URL through the course's content handler wrapper. When the content launches in
   * a new window, "isLaunchInNewWindow=true" is appended with "&", joining any query the handler
   * URL already has.
   */
  protected String getContentViewUrl(Id courseId, Id courseContentId) throws PersistenceException {
      Course course = CourseManagerFactory.getInstance().getCourse(courseId);
      ContentHandlerWrapper contentHandlerWrapper = ContentHandlerWrapper.getInstance(course, null);
      Content courseContent = ContentDbLoader.Default.getInstance().loadById(courseContentId, null, false, false);
      String viewUrl = contentHandlerWrapper.getViewUrl(courseContent);

      if (courseContent.getLaunchInNewWindow()){
          viewUrl += "&isLaunchInNewWindow=true";
      }
      return viewUrl;
  }


  /**
   * Default accepts every user for every item; modules override to filter recipients.
   */
  @Override
  public boolean checkIfUserReallyCares(Id userId, ExtendedNotificationItem notificationItem)
  {
    return true;    
  }

/**
 * Default lets every user view every item.
 */
@Override
public boolean checkIfToolAllowsViewing(Id userId, ExtendedNotificationItem notificationItem) {
	return true;
}


    /**
     * Default implementation, derived classes override
     */
    @Override
    public List<Id> getSelectiveRecipients(Id id, NotificationItem notificationItem) {
        return null;
    }

    /**
     * Default reports that no linked tool is supported for any gradable item.
     */
    @Override
    public boolean supportsLinkedTool(ScoreProviderTool.GradableItemInfo gradableItem) {
        return false;
    }

    /**
     * Only a valid primary-key id of the OutcomeDefinition data type is converted, by reusing its
     * external string under the GradableItem data type. Any other id, including an invalid one or
     * one of another type, returns null.
     */
    protected Id convertToGradableItemId(Id outcomeDefinitionId) throws PersistenceException
    {
        Id gradableItemId = null;

        if (Id.isValidPkId(outcomeDefinitionId) && OutcomeDefinition.DATA_TYPE.equals(outcomeDefinitionId.getDataType()))
        {
            gradableItemId = Id.generateId(GradableItem.DATA_TYPE, outcomeDefinitionId.toExternalString());
        }
        return gradableItemId;
    }

    /**
     * This method is to get list of Group Ids by a given contentID.
     * @param contentId id
     * @return Set of group Ids
     */
    protected static Set<Id> getGroupIdsByContentId(Id contentId)
    {
        GroupAssignmentManager gaMgr = GroupAssignmentManagerFactory.getInstance();
        return gaMgr.getGroupIdsByContentId(contentId);
    }

}
