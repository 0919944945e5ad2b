package blackboard.data.message;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the course messages: user name lists as stored in messages and conversation
 * metadata, stored dates, message lookups and the messages tool's URLs.
 */
public final class MessagingUtil
{
  /**
   * Only static helpers; no instances are made.
   */
  private MessagingUtil()
  {
  }

  /**
   * @return the user names of the users joined by the delimiter, e.g. "amy/bob"; an empty string
   *         for no users
   */
  public static String getUserNamesString(List<User> users, String delimiter)
  {
    StringBuilder names = new StringBuilder();
    if (null != users)
    {
      for (User user : users)
      {
        // Null users and users without a user name are skipped. For example, [amy, null, bob]
        // gives "amy/bob", with no doubled delimiter.
        if (null == user || StringUtil.isEmpty(user.getUserName()))
        {
          continue;
        }
        if (names.length() > 0)
        {
          names.append(delimiter);
        }
        names.append(user.getUserName());
      }
    }
    return names.toString();
  }

  /**
   * @return the users named in the string (user names joined by the delimiter), in its order; names
   *         that no user has are left out
   */
  public static List<User> getUserListFromString(String userNames, String delimiter) throws PersistenceException
  {
    List<User> users = new ArrayList<>();
    if (StringUtil.isEmpty(userNames))
    {
      return users;
    }
    List<String> names = new ArrayList<>();
    // The delimiter is quoted so it matches literally, even when it is a regex character such as
    // "\" or "|".
    for (String name : userNames.split(java.util.regex.Pattern.quote(delimiter)))
    {
      // Names are trimmed, blanks are dropped and repeats are kept once. For example, " amy//
      // bob/amy" gives [amy, bob].
      if (StringUtil.notEmpty(name.trim()) && !names.contains(name.trim()))
      {
        names.add(name.trim());
      }
    }
    if (names.isEmpty())
    {
      return users;
    }
    Map<String, User> byName = new HashMap<>();
    try
    {
      // All names are loaded in one query. The loop below restores the order of the string, not
      // the loader's order.
      for (User user : UserDbLoaderEx.Default.getInstance().loadUsersList(names))
      {
        byName.put(user.getUserName(), user);
      }
    }
    catch (KeyNotFoundException e)
    {
      // When no user is found at all, the result is an empty list rather than an error.
      return users;
    }
    for (String name : names)
    {
      // Matching is exact, including case. A name that differs only in case from the user's is
      // left out.
      if (byName.containsKey(name))
      {
        users.add(byName.get(name));
      }
    }
    return users;
  }

  /**
   * @return the user of the user name, whatever its row status; null when there is none
   */
  static User loadUserByUserName(String userName)
  {
    try
    {
      return UserDbLoaderEx.Default.getInstance().loadByUserNameIgnoreRowStatus(userName, null);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceException e)
    {
      // Other persistence failures become unchecked, so callers such as Message.getFrom need not
      // declare them.
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Reads a stored date: milliseconds since the epoch (as written), or a date string in the
   * format of {@link Date#toString()}.
   */
  @SuppressWarnings("deprecation")
  public static Date getDateFromStringOrLongString(String value)
  {
    // The value must not be null.
    String trimmed = value.trim();
    try
    {
      // Example: "0" is the epoch, and " 1000 " after trimming is one second later.
      return new Date(Long.parseLong(trimmed));
    }
    catch (NumberFormatException e)
    {
      // Date.parse throws IllegalArgumentException for text it cannot read, and it is not caught
      // here.
      return new Date(Date.parse(trimmed));
    }
  }

  /**
   * @return "given-name family-name" of the user
   */
  public static String getFirstNameLastNameString(User user)
  {
    // Either part may be missing. The space is added only between two present parts, so a user
    // with neither part gives an empty string.
    StringBuilder name = new StringBuilder();
    if (StringUtil.notEmpty(user.getGivenName()))
    {
      name.append(user.getGivenName());
    }
    if (StringUtil.notEmpty(user.getFamilyName()))
    {
      if (name.length() > 0)
      {
        name.append(' ');
      }
      name.append(user.getFamilyName());
    }
    return name.toString();
  }

  /**
   * Looks a message up in the box of the user in the course, in any of its folders.
   *
   * @return the message, or empty when the box holds no message of that id
   */
  public static Optional<Message> loadMessageById(Id courseId, Id userId, String messageId)
      throws KeyNotFoundException, PersistenceException, MessageLoadingException
  {
    Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
    User user = blackboard.persist.user.UserDbLoader.Default.getInstance().loadById(userId);
    MessageBox box = MessageBox.initMessageBox(user, course, true);
    // Folders are searched in the box's order, and the first folder holding the id wins.
    for (MessageFolder folder : box.getFoldersList())
    {
      Map<String, Message> found = box.getNewCourseMessagePersistenceInstance().loadMessages(folder, messageId);
      if (found.containsKey(messageId))
      {
        return Optional.of(found.get(messageId));
      }
    }
    return Optional.absent();
  }

  /**
   * @param toolName the path name of the messages tool ("messages")
   * @return the URL of the messages tool of the course
   */
  public static String getMessageToolUrl(String toolName, Id courseId)
  {
    // The course id is written in its external form, and the tool name is inserted as given.
    return "/webapps/blackboard/execute/" + toolName + "?course_id=" + courseId.toExternalString();
  }

  /**
   * @return the URL that shows one message of a folder in the messages tool of the course
   */
  public static String getMessageDetailUrl(String messageId, String folderName, String toolName, Id courseId)
  {
    // The folder name and message id are appended as given, with no encoding.
    return getMessageToolUrl(toolName, courseId) + "&method=viewmessage&folder_id=" + folderName + "&message_id="
           + messageId;
  }
}
