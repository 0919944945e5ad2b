package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;

/**
 * Util class to perform operations required for conversations.
 */
public class ConversationUtil
{
  public static final String USERNAME_STRING_DELIMITER = "/";

  /**
   * To provide the necessary utility methods to populate conversation level data into a data holder.
   *
   * @param messageBox
   *         The current message box context
   * @param conversationDataHolder
   *         The message data holder for a single conversation
   * @param rdbmsCourseMessages
   *         The list of Course Messages read from relational db
   * @throws PersistenceException
   */
  public static void populateConversationDataHolder(final MessageBox messageBox,
                                                    final ConversationDataHolder conversationDataHolder,
                                                    final List<CourseMessage> rdbmsCourseMessages) throws PersistenceException
  {
    final Map<String, Message> messageIdStrToMessageMap = new HashMap<>();
    if (CollectionUtils.notEmpty(rdbmsCourseMessages))
    {
      // The list is taken to be in send order: the first entry gives the creation date and
      // creator, the last the update date.
      CourseMessage lastMessage = rdbmsCourseMessages.get(rdbmsCourseMessages.size() - 1);
      CourseMessage firstMessage = rdbmsCourseMessages.get(0);

      conversationDataHolder.setDateCreated(new Date(firstMessage.getSentDate().getTimeInMillis()));
      conversationDataHolder.setDateUpdated(new Date(lastMessage.getSentDate().getTimeInMillis()));

      User senderOfFirstMessage = firstMessage.getSenderUser();
      // A missing sender is shown as a placeholder user rather than left null.
      conversationDataHolder.setCreator(senderOfFirstMessage == null ? getUnknownUser() : senderOfFirstMessage);
    }

    // Conversion is deferred until getMessages() is first called, and the memoizing setter keeps
    // it to one run.
    conversationDataHolder.setMessages(() -> {
      if (CollectionUtils.isEmpty(rdbmsCourseMessages))
      {
        return messageIdStrToMessageMap;
      }

      try
      {
        for (CourseMessage rdbmsCourseMessage : rdbmsCourseMessages)
        {
          // Checked PersistenceException cannot escape the supplier, so it is rethrown below as
          // PersistenceRuntimeException at the point of first access.
          final Message message = CourseMessage.toMessage(messageBox, null, rdbmsCourseMessage);
          messageIdStrToMessageMap.put(rdbmsCourseMessage.getId().getExternalString(), message);

          // Only messages with a valid conversation metadata id get a conversation id; others keep
          // whatever toMessage set.
          if (PkId.isValid(rdbmsCourseMessage.getConversationMetadataId()))
          {
            message.setConversationId(rdbmsCourseMessage.getConversationMetadataId().getExternalString());
          }
        }
      }
      catch (PersistenceException pe)
      {
        throw new PersistenceRuntimeException(pe);
      }
      return messageIdStrToMessageMap;
    });
  }

  /**
   * Get a placeholder {@link User} object.
   *
   * @return
   *    An unknown {@link User} object
   */
  public static User getUnknownUser()
  {
    final BundleManager bundleMgr = BundleManagerFactory.getInstance();
    final BbResourceBundle bundle = bundleMgr.getBundle("messaging");

    // The placeholder has only a localized given name and no id.
    final User unknownUser = new User();
    unknownUser.setGivenName(bundle.getString("message.error.user.unknown"));

    return unknownUser;
  }


  /**
   * Appends the contents of a message to the conversation holder.
   *
   * @param dataHolder
   *     The holder for the conversation level data.
   * @param message
   *     The {@link Message} to append onto the conversation data holder.
   */
  public static void populateConversationDataHolderFromMessage(ConversationDataHolder dataHolder, Message message)
      throws MessageLoadingException
  {
    // Counters start from null and are created at zero on first use, so one holder can absorb
    // messages one at a time.
    updateParticipants(dataHolder, message);
    updateUnreadCount(dataHolder, message);
    updateDateCreated(dataHolder, message);
    updateDateUpdated(dataHolder, message);
    updateTotalCount(dataHolder);

    // An empty map is also replaced with a fresh HashMap, so put below never writes into a
    // supplied read-only empty map.
    if (MapUtils.isEmpty(dataHolder.getMessages()))
    {
      dataHolder.setMessages(new HashMap<String, Message>());
    }

    dataHolder.getMessages().put(message.getMessageId(), message);
  }

  /**
   * Keeps the earliest date seen; a null message date leaves the current value alone, unless the
   * holder has none yet.
   */
  private static void updateDateCreated(ConversationDataHolder dataHolder, Message message)
  {
    Date newMessageDate = message.getDateCreated();

    if (null == dataHolder.getDateCreated())
    {
      dataHolder.setDateCreated(newMessageDate);
    }

    if (null != newMessageDate && dataHolder.getDateCreated().after(newMessageDate))
    {
      dataHolder.setDateCreated(newMessageDate);
    }
  }

  private static void updateParticipants(ConversationDataHolder dataHolder, Message message)
      throws MessageLoadingException
  {
    // The Users involved in this message, which can be either received or sent by the user.
    User from = message.getFrom();
    List<User> toList = message.getToListWithDelimiter(USERNAME_STRING_DELIMITER);
    List<User> ccList = message.getCcList();
    List<User> bccList = message.getBccList();

    // An empty set is replaced as well, so a read-only empty set passed in is never modified.
    if (CollectionUtils.isEmpty(dataHolder.getParticipants()))
    {
      dataHolder.setParticipants(new HashSet<User>());
    }

    // A null sender is added as-is; duplicates across to, cc and bcc fold together in the set.
    dataHolder.getParticipants().add(from);
    dataHolder.getParticipants().addAll(toList);
    dataHolder.getParticipants().addAll(ccList);
    dataHolder.getParticipants().addAll(bccList);
  }

  /**
   * Keeps the latest date seen; the message's creation date is used for both bounds.
   */
  private static void updateDateUpdated(ConversationDataHolder dataHolder, Message message)
  {
    Date newMessageDate = message.getDateCreated();

    if (null == dataHolder.getDateUpdated())
    {
      dataHolder.setDateUpdated(newMessageDate);
    }

    if (null != newMessageDate && dataHolder.getDateUpdated().before(newMessageDate))
    {
      dataHolder.setDateUpdated(newMessageDate);
    }
  }

  private static void updateUnreadCount(ConversationDataHolder dataHolder, Message message)
  {
    if (null == dataHolder.getUnreadCount())
    {
      dataHolder.setUnreadCount(0);
    }
    if (!message.getHasBeenRead())
    {
      dataHolder.setUnreadCount(dataHolder.getUnreadCount() + 1);
    }
  }

  /**
   * Counts every appended message, read or not; e.g. three messages with one unread give total 3,
   * unread 1.
   */
  private static void updateTotalCount(ConversationDataHolder dataHolder)
  {
    if (null == dataHolder.getTotalCount())
    {
      dataHolder.setTotalCount(0);
    }
    dataHolder.setTotalCount(dataHolder.getTotalCount() + 1);
  }

  /**
   * Validates whether a set of {@link User}s is sufficient for a {@link Course} or not.
   *
   * @param dataHolder The holder for the conversation level data.
   * @param participants {@link ConversationDataHolder#_participants}
   * @return true if a set of {@link Course} users does not contain additional user(s) which are not part of the set 
   *         return false otherwise. Since a conversation can have non-participants, this value is used to check if a 
   *         conversation can be flagged as a broadcast message or not.
   * @throws MessageLoadingException
   */
  public static boolean validateIfIsBroadcast(ConversationDataHolder dataHolder,
                                              Set<User> participants)
      throws MessageLoadingException
  {
    return validateIfUserSetContainsAllUser(dataHolder.getCourse(), participants);
  }

  /**
   * Return true if the current user set for a user already includes all the user in a course.
   *
   * @param course
   *     The current {@link Course}.
   * @param users
   *     The {@link User}s currently got for a conversation.
   * @return true if the given users are exactly the users available in the {@code Course} and false otherwise.
   */
  private static boolean validateIfUserSetContainsAllUser(final Course course, final Set<User> users)
      throws MessageLoadingException
  {
    // Without a course there is no member list to compare against, so the conversation is never a
    // broadcast.
    if (null == course)
    {
      return false;
    }

    try
    {
      int numOfUsersInSet = users.size();
      Set<User> allAvailableUsers = new HashSet<User>();

      // Pre-check to query the number of members linked to current course.
      Set<Id> idsOfAllUsers = CourseEnrollmentManagerFactory.getInstance().loadAllUserIdsByCourseId(course.getId());
      // Cheap exit: fewer enrolled ids than participants means the sets cannot be equal.
      if (idsOfAllUsers != null && idsOfAllUsers.size() < numOfUsersInSet)
      {
        return false;
      }

      UserDbLoader loader = UserDbLoader.Default.getInstance();
      if (CollectionUtils.notEmpty(idsOfAllUsers))
      {
        // Loads users ignoring row status; availability is then filtered per user below.
        List<User> allCourseUsers = ((UserDbLoaderEx)loader).loadUsersByIdListIgnoreRowStatus(Lists.newArrayList(idsOfAllUsers));
        for (User user : allCourseUsers)
        {
          // Only filtering users with availability.
          if (SecurityUtil.checkUsersAvailabilityInCourse(user, course, null))
          {
            allAvailableUsers.add(user);
          }

          // Optimizing the usage of comparison.
          if (allAvailableUsers.size() > numOfUsersInSet)
          {
            return false;
          }
        }
      }

      // When the course has no users at all, this compares against an empty set.
      return users.equals(allAvailableUsers);
    }
    catch (PersistenceException e)
    {
      throw new MessageLoadingException("Failed to load a participant.", e);
    }
  }

  /**
   * Builds a JSON payload stored as HTML text; for a broadcast the participant id list is left
   * out.
   */
  public static FormattedText getAddParticipantsSystemMessageText(List<User> users, User sender, boolean isBroadcast)
  {
    JSONArray idList = new JSONArray();
    if (CollectionUtils.notEmpty(users))
    {
      for (User user : users)
      {
        String userId = user.getId().toExternalString();
        idList.add(userId);
      }
    }
    JSONObject json = new JSONObject();
    json.put("sender", sender.getId().getExternalString());
    if (!isBroadcast)
    {
      json.put("participants", idList);
    }
    json.put("isBroadcast", isBroadcast);
    return new FormattedText(json.toString(), FormattedText.Type.HTML);
  }
}
