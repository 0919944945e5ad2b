/*
 * Plugs course and organization messages into the Nautilus notification framework as a
 * discoverable module with source type "CM" and a single received event. When a message is sent,
 * messageSent returns a pending operation that collects recipient ids and, on execute, registers
 * one available notification for all of them. messageDeleted removes the item by the source id
 * that getSourceId derives the same way at send time. Clicking a notification or asking for its
 * source URL loads the message and builds a detail URL, falling back to the messages tool URL.
 * Module characteristics are built lazily once and shared by all instances through a static field.
 */
package blackboard.persist.message.impl;

import blackboard.data.message.CourseMessageEventHandler;
import blackboard.data.message.Message;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagingUtil;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.migration.CourseMessageMigrationRegistration;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.BaseDiscoverableModule;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DiscoverableModuleCharacteristics;
import blackboard.platform.nautilus.MessageBolus;
import blackboard.platform.nautilus.NotificationEventInfo;
import blackboard.platform.nautilus.NotificationException;
import blackboard.platform.nautilus.NotificationRegistrationInfo;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.ExtendedNotificationItem;
import blackboard.platform.nautilus.internal.NautilusAction;
import blackboard.platform.nautilus.internal.NautilusEvent;
import blackboard.platform.nautilus.internal.NautilusSource;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.DiscoveryManager;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NautilusUtils;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the course and organization messages discoverable module for
 * Nautilus
 */

public class NautilusCourseMessageModule extends BaseDiscoverableModule
        implements CourseMessageEventHandler
{

    /**
     * This is the context attribute key under which checkIfToolAllowsViewing caches the ids of
     * courses being migrated, so the lookup is not repeated within the same context.
     */
    private static final String COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED = "courseIdsOfCourseCurrentlyBeingMigrated";

    public static final String COURSE_MESSAGE_SOURCE_TYPE = "CM";

    public static final String BUNDLE_NAME = "messaging";

    private static final String TITLE_KEY = "module.name";

    public static final CourseNavigationApplicationType PARENT_TOOL = CourseNavigationApplicationType.MESSAGES;

    /**
     * This fixed source description combines the "CM" type, the title bundle key and the messages
     * parent tool, and getSourceInfo returns it as is.
     */
    private static final NautilusSource SOURCE_INFO = new NautilusSource(
            NautilusCourseMessageModule.COURSE_MESSAGE_SOURCE_TYPE,
            NautilusCourseMessageModule.TITLE_KEY,
            NautilusCourseMessageModule.PARENT_TOOL);

    public static final String COURSE_MESSAGE_RECEIVED_EVENT = "CM_RCVD";

    /**
     * This is the only action the module defines. loadEvents uses it as the default action and in
     * both action arrays, and handleNotificationAction compares incoming keys against it.
     */
    private static final NautilusAction VIEW_MESSAGE_ACTION = new NautilusAction(
            "VA", "action.viewCourseMessage",
            NautilusAction.ActionKind.NAVIGATE);

    /**
     * Stays null until the first getCharacteristics call, then holds the value shared by every
     * instance.
     */
    private static DiscoverableModuleCharacteristics _characteristics = null;

    @Override
    public DiscoverableModuleCharacteristics getCharacteristics()
    {
        // This check is not synchronized; the synchronized initializer checks again, so concurrent
        // first callers do not build the characteristics twice.
        if (NautilusCourseMessageModule._characteristics == null)
        {
            NautilusCourseMessageModule.initializeCharacteristics();
        }

        return NautilusCourseMessageModule._characteristics;
    }

    /**
     * set characteristics for the course message source
     */
    private static synchronized void initializeCharacteristics()
    {
        // A thread that waited for the lock while another thread initialized finds the field
        // already set and skips rebuilding.
        if (NautilusCourseMessageModule._characteristics == null)
        {
            NautilusCourseMessageModule._characteristics = new DiscoverableModuleCharacteristics(
                    NautilusCourseMessageModule.loadEvents());
        }
    }
    
    @Override
    public NautilusSource getSourceInfo()
    {
        return NautilusCourseMessageModule.SOURCE_INFO;
    }

    @Override
    public void updateNotification(SimpleNotificationItem oldNote,
            SimpleNotificationItem newNote)
    {
        // no-op
    }

    @Override
    public String getResourceBundleForNautilusMessages()
    {
        return NautilusCourseMessageModule.BUNDLE_NAME;
    }

    @Override
    public void resendNewNotification(SimpleNotificationItem oldItem,
            NotificationActors oldCreators, NotificationActors oldRecipients)
    {
        // no-op
    }

    /**
     * onClick handler for a course message notification
     */
    @Override
    public String handleNotificationAction(NotificationEventInfo eventInfo,
            NotificationItemRecipient.Type recipientType, String actionKey)
    {
        // Stays null for any action key other than the view action, and also when building the URL
        // fails, so the caller gets null in both cases.
        String targetUrl = null;

        if (actionKey.equals(NautilusCourseMessageModule.VIEW_MESSAGE_ACTION
                .getActionKey()))
        {
            String messageId = eventInfo.getSourceId();
            Id courseId = eventInfo.getCourseId();
            // Declared outside the try so the error message can include it; it stays null if the
            // context lookup itself throws.
            Id currUserId = null;
            try
            {
                // The user is taken from the current request context rather than from the event,
                // so the URL is built for whoever triggered the action.
                currUserId = ContextManagerFactory.getInstance().getContext()
                        .getUserId();
                targetUrl = getMessageUrl(messageId, courseId, currUserId);
            }
            catch (Exception exp)
            {
                // The failure is only logged and not rethrown, so the method returns null.
                NautilusToolbox
                        .logError(
                                "Error loading message URL for viewing: " + errorMsgDetails(
                                        messageId, courseId, currUserId),
                                exp);
            }
        }

        return targetUrl;
    }

    @Override
    public String handleActorAction(SourceId sourceId, Id userId, String action)
    {
        // no-op
        return null;
    }

    @Override
    public List<NotificationRegistrationInfo> generateStartupNotifications(
            Id courseId, DiscoverableModule.StartupType startupType,
            Set<String> availableCourseToolIds)
    {
        // No notifications are created at startup for this source; they come only from
        // messageSent.
        return Collections.emptyList();
    }

    @Override
    public CourseNavigationApplicationType getParentTool()
    {
        return PARENT_TOOL;
    }

    @Override
    public String getSourceUrl(SourceId sourceId, Id courseId, Id userId)
            throws NotificationException
    {
        String messageId = sourceId.getSourceIdString();
        try
        {
            return getMessageUrl(messageId, courseId, userId);
        }
        catch (Exception exp)
        {
            // Unlike handleNotificationAction, this method logs the failure and then rethrows it
            // wrapped in a NotificationException.
            String errorMsg = "Error getting source url for course message notification: "
                    + (errorMsgDetails(messageId, courseId, userId));
            NautilusToolbox.logError(errorMsg, exp);
            throw new NotificationException(errorMsg, exp);
        }
    }

    /**
     * Builds text such as "message with id M in course C for user U" from external id strings. A
     * null course or user id shows up as "null" rather than throwing.
     */
    private String errorMsgDetails(String messageId, Id courseId, Id userId)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("message with id ");
        builder.append(messageId);
        builder.append(" in course ");
        builder.append(courseId == null ? null : courseId.toExternalString());
        builder.append(" for user ");
        builder.append(userId == null ? null : userId.toExternalString());
        return builder.toString();
    }

    /**
     * Returns the detail url of the message; if the message cannot be loaded,
     * an error receipt is added and the message tool url is returned instead.
     * @throws PersistenceException 
     * @throws KeyNotFoundException 
     * @throws MessageLoadingException 
     */
    private String getMessageUrl(String messageId, Id courseId, Id userId)
            throws KeyNotFoundException, PersistenceException, MessageLoadingException
    {
        // relational mode needs the PK1 form of the id
        messageId = new PersistenceFactoryBuilder().isRelationalMode(courseId) ?
                BaseSourceId.getPk1ExternalString(messageId) : messageId;
        // The lookup uses the id after any PK1 conversion, and the same converted id goes into the
        // detail URL below.
        Optional<Message> opMessage = MessagingUtil.loadMessageById(courseId, userId, messageId);
        
        if (opMessage.isPresent())
        {
            // The detail URL needs the name of the folder holding the message, taken from the
            // loaded message.
            String folderName = opMessage.get().getFolder().getName();
            return MessagingUtil.getMessageDetailUrl(messageId,folderName,"messages",courseId);
        }
        else
        {
            String limitedMessageUrl =  MessagingUtil.getMessageToolUrl("messages",courseId);
            // When the message is absent no exception is thrown; the localized error is attached
            // as a receipt on the current request.
            String errorMessage = LocalizationUtil.getBundleString(BUNDLE_NAME, "message.error.message.not.found");
            InlineReceiptUtil.addErrorReceiptToRequest(errorMessage);
            return limitedMessageUrl;
        }
    }



    /**
     * Add notification for course/org message when it is sent
     */
    @Override
    public CourseMessageEventHandler.PendingOperation messageSent(final Message message)
    {
        try
        {
            // Any exception from here on, including a missing box or course, is caught below,
            // logged, and turned into a null return.
            Id courseId = message.getBox().getCourse().getId();
            // If the tool is not available for the course, for example,
            // deleted, the notification is filtered
            if (!checkToolAvailablity(
                    NautilusCourseMessageModule.PARENT_TOOL, courseId))
            {
                // Returning null gives the caller no pending operation, so no recipients are
                // collected and no notification is stored.
                return null;
            }

            User senderUser = message.getFrom();
            String senderName = MessagingUtil
                    .getFirstNameLastNameString(senderUser);

            BbResourceBundle bundle = BundleManagerFactory.getInstance()
                    .getBundle(NautilusCourseMessageModule.BUNDLE_NAME);
            String title;
            // Two title templates are used. With an empty subject only the sender name is
            // substituted; otherwise the subject and then the sender name are filled in.
            if (StringUtil.isEmpty(message.getSubject()))
            {
                title = bundle.getString(
                        "course.msg.notification.title.no.subject",
                        senderName);
            }
            else
            {
                title = bundle.getString("course.msg.notification.title",
                        message.getSubject(), senderName);
            }
            // The pending operation below captures this notification. Its source id comes from
            // getSourceId, the same derivation messageDeleted uses to remove it.
            final AvailableItem notification = new AvailableItem(
                    this.getSourceId(message));
            notification.setCourseId(courseId);
            notification.setTitle(title);
            notification.setOriginatorUserId(senderUser.getId());

            // The sender is recorded with NEUTER status, while recipients receive UNPROCESSED
            // status in execute.
            final NotificationActors sender = NotificationActors.createUser(
                    senderUser.getId(), NotificationItemRecipient.Status.NEUTER);

            // Immutable readers configured to avoid shuffling order
            final ImmutableSet.Builder<Id> immutableUserIdSet = ImmutableSet
                    .builder();

            // Nothing is stored until execute runs, so execute must come after every
            // appendRecipient call. The set builder drops duplicate user ids and keeps
            // first-insertion order.
            return new CourseMessageEventHandler.PendingOperation()
            {
                @Override
                public void appendRecipient(final User receiver,
                        final MessageFolder messageBox)
                {
                    // The message folder argument is ignored; only the receiver's id is collected.
                    immutableUserIdSet.add(receiver.getId());
                }

                @Override
                public void execute()
                {
                    // The set is built at execute time, so executing with no appended recipients
                    // passes an empty set of users.
                    NotificationActors receiver = NotificationActors
                            .createUsers(immutableUserIdSet.build());
                    receiver.setInitialStatus(NotificationItemRecipient.Status.UNPROCESSED);
                    // A single call registers the notification for all collected recipients at
                    // once.
                    DiscoveryManagerFactory.getInstance()
                            .addAvailableNotification(notification, sender,
                                    receiver,
                                    DiscoverableItem.RecipientDeletionPolicy.NONE);
                }
            };
        }
        catch (Exception exp)
        {
            // The message is rendered through its toString in the logged text.
            NautilusToolbox
                    .logError(
                            String.format(
                                    "Error adding notification for course/org message sent: [message: %s]",
                                    message),
                            exp);
            return null;
        }
    }
    
    private SourceId getSourceId (Message message)
    {
        String parentId = null;
        // Only Ultra courses get a parent id, namely the conversation id; for other courses
        // parentId stays null.
        if (message.getBox().getCourse().getUltraStatus().isUltra())
        {
            parentId = message.getConversationId();
        }
        boolean isRelationalMode = message.isRelationalMode();
        SourceId sourceId = null;
        // In relational mode the source id also carries the course message data type name. Both
        // forms use the "CM" source type and the "CM_RCVD" event.
        if (isRelationalMode)
        {
            sourceId = new SourceId(parentId, message.getMessageId(), CourseMessage.DATA_TYPE.getName(), COURSE_MESSAGE_SOURCE_TYPE,
                    COURSE_MESSAGE_RECEIVED_EVENT);
        }
        else
        {
            sourceId = new SourceId(parentId, message.getMessageId(), COURSE_MESSAGE_SOURCE_TYPE, COURSE_MESSAGE_RECEIVED_EVENT);
        }
        
        return sourceId;
    }

    /**
     * Remove notification for course/org message when it is deleted
     */
    @Override
    public void messageDeleted(Message message)
    {
        try
        {
            DiscoveryManager discoveryManager = DiscoveryManagerFactory
                    .getInstance();
            // Removal only finds the notification if getSourceId yields the same id it produced
            // when the message was sent. Errors are logged and not passed to the caller.
            discoveryManager.removeItem(getSourceId(message));
        }
        catch (Exception exp)
        {
            NautilusToolbox
                    .logError(
                            String.format(
                                    "Error deleting notification for course/org message deleted: [message: %s]",
                                    message),
                            exp);
        }
    }

    @Override
    public boolean checkIfToolAllowsViewing(Id userId,
            ExtendedNotificationItem notificationItem)
    {
        // The first call in a context stores the migrating course ids as a context attribute, and
        // later calls in that context reuse them while the stored value is non-null.
        Context context = ContextManagerFactory.getInstance().getContext();
        @SuppressWarnings("unchecked")
        Set<Id> courseIdsOfCourseCurrentlyBeingMigrated = (Set<Id>) context
                .getAttribute(COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED);
        if (courseIdsOfCourseCurrentlyBeingMigrated == null)
        {
            courseIdsOfCourseCurrentlyBeingMigrated = CourseMessageMigrationRegistration
                    .getIdsOfCoursesCurrentlyBeingMigrated();
            context.setAttribute(
                    COURSE_IDS_OF_COURSE_CURRENTLY_BEING_MIGRATED,
                    courseIdsOfCourseCurrentlyBeingMigrated);

        }
        // Viewing is refused for notifications whose course is currently being migrated. For
        // example, if course C is in the set, any notification for C returns false.
        return !courseIdsOfCourseCurrentlyBeingMigrated
                .contains(notificationItem.getCourseId());
    }

    /**
     * Make events for the characteristic
     * 
     * @return a list of NautilusEvent
     */
    private static List<NautilusEvent> loadEvents()
    {
        // The distributor messages are keyed by event id. Only the entry for CM_RCVD is used, and
        // Map.get yields null if that key is missing.
        Map<String, List<MessageBolus>> messages = loadDistributorMessages(
                        NautilusCourseMessageModule.COURSE_MESSAGE_SOURCE_TYPE);

        // Describes the single received event. It carries its name and description bundle keys,
        // its messages and digest message, and instructor and student roles; the view action
        // serves as the default and fills both action arrays.
        final NautilusEvent event = new NautilusEvent(
                NautilusCourseMessageModule.COURSE_MESSAGE_RECEIVED_EVENT,
                "event.CM_RCVD",
                "event.description.CM_RCVD",
                messages.get(NautilusCourseMessageModule.COURSE_MESSAGE_RECEIVED_EVENT),
                getEmailDigestMessage(
                        NautilusCourseMessageModule.COURSE_MESSAGE_SOURCE_TYPE,
                        NautilusCourseMessageModule.COURSE_MESSAGE_RECEIVED_EVENT),
                NautilusUtils.getInstructorAndStudentRoles(),
                null,
                NautilusCourseMessageModule.VIEW_MESSAGE_ACTION, false,
                new NautilusAction[] {
                        NautilusCourseMessageModule.VIEW_MESSAGE_ACTION },
                new NautilusAction[] {
                        NautilusCourseMessageModule.VIEW_MESSAGE_ACTION },
                null);

        // Returns a one-element mutable list holding the received event.
        return Lists.newArrayList(event);
    }
}
