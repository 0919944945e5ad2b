/*
 * Stores and reads flat-file course messages as properties header files, one per message per
 * folder, inside the directory that the folder's getFolderImpl returns. save gives a new message
 * an id and creation date, copies a pending attachment into place through the flat-file attachment
 * persistence, and writes the header. processSendMessage then writes a fresh unread header into
 * the inbox of each enrolled recipient and passes them to one pending event operation. Read state,
 * moves and deletes act on the single header file named from the conversation id and message id,
 * and loading parses headers back into Message objects, skipping unreadable ones when a whole
 * folder is listed.
 */
package blackboard.data.message.persistence.impl.flatfile;

import blackboard.base.FormattedText;
import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.message.CourseMessageEventHandler;
import blackboard.data.message.CourseMessageEventManager;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.user.User;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps each message of a flat-file folder as a properties file "[conversation id]_[message
 * id].header" (or "[message id].header" outside conversations) in the folder's directory. Every
 * box that holds the message has its own header file with its own read state.
 */
public class FlatFileCourseMessagePersistence implements CourseMessagePersistence
{
  /**
   * Only files ending in this suffix count as messages when a folder is listed, and the suffix is
   * cut off again to recover the ids from the file name.
   */
  public static final String HEADER_SUFFIX = ".header";
  /**
   * The constants from here on are the property keys of a header file; Date holds the creation
   * time in milliseconds since the epoch as a decimal string.
   */
  public static final String DATE = "Date";
  public static final String FROM = "From";
  public static final String TO = "To";
  public static final String CC = "Cc";
  public static final String BCC = "Bcc";
  public static final String SUBJECT = "Subject";
  public static final String BODY = "Body";
  public static final String READ = "Read";
  public static final String TYPE = "Type";
  public static final String ATTACHMENT = "Attachment";

  /**
   * @return the header file name of the message
   */
  static String getHeaderFileName(String conversationId, String messageId)
  {
    // Example: conversation c1 and message m7 give "c1_m7.header", while a null or empty
    // conversation id gives "m7.header"; loadMessages splits the name back at the first
    // underscore.
    return (StringUtil.isEmpty(conversationId) ? "" : conversationId + "_") + messageId + HEADER_SUFFIX;
  }

  /**
   * Reads the whole header, replaces only the Read property and rewrites the file, so every other
   * stored value stays as it was; the flag on the object changes only after the write succeeded.
   */
  @Override
  public void setHasBeenRead(Message message, boolean isRead, boolean doXloads) throws MessagePersistingException
  {
    File header = getHeaderFile(message.getFolder(), message.getConversationId(), message.getMessageId());
    try
    {
      Properties p = FileUtil.loadPropertiesFromFile(header);
      p.setProperty(READ, Boolean.toString(isRead));
      FileUtil.writePropertyFile(header, p);
      message.setHasBeenRead(isRead);
    }
    catch (IOException | InitializationException e)
    {
      throw new MessagePersistingException("Failed to store the read state", e);
    }
  }

  /**
   * Writes the header of the message into its folder; a new message gets its id here and a new
   * attachment is stored with it.
   */
  @Override
  public void save(Message message) throws MessagePersistingException
  {
    // An empty id marks a new message; the fresh UUID given here is also what processSendMessage
    // looks for to decide whether the message must be saved first.
    if (StringUtil.isEmpty(message.getMessageId()))
    {
      message.setMessageId(UuidFactory.createUuid());
    }
    if (null == message.getDateCreated())
    {
      message.setDateCreated(new Date());
    }
    try
    {
      // An attachment is stored only while the message has no attachment id and the attachment
      // still holds a temporary file; a message loaded from a header already has its attachment
      // id, so saving it again copies nothing.
      MessageAttachment attachment = message.getAttachmentId() == null ? message.getAttachment() : null;
      if (null != attachment && null != attachment.getTempFile())
      {
        // storeAttachment sets the attachment name on the message, which writeHeader reads into
        // the Attachment property, so it has to run before the header is written.
        new FlatFileCourseMessageAttachmentPersistence().storeAttachment(message, attachment);
      }
      writeHeader(message, message.getFolder(), message.getHasBeenRead());
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Failed to save the message", e);
    }
  }

  /**
   * Builds a new Properties object, so every key is rewritten; null addresses, subject and body
   * are stored as empty strings. The read flag is passed in rather than read from the message so a
   * recipient's copy can be written unread.
   */
  private void writeHeader(Message message, MessageFolder folder, boolean read) throws Exception
  {
    Properties p = new Properties();
    p.setProperty(DATE, String.valueOf(message.getDateCreated().getTime()));
    p.setProperty(FROM, StringUtil.notEmpty(message.getPersistedMessage().getStrFrom()) ? message.getPersistedMessage().getStrFrom() : "");
    p.setProperty(TO, nullToEmpty(message.getPersistedMessage().getStrTo()));
    p.setProperty(CC, nullToEmpty(message.getPersistedMessage().getStrCc()));
    p.setProperty(BCC, nullToEmpty(message.getPersistedMessage().getStrBcc()));
    p.setProperty(SUBJECT, nullToEmpty(message.getSubject()));
    FormattedText body = message.getPersistedMessage().getBody();
    p.setProperty(BODY, null == body ? "" : body.getText());
    p.setProperty(READ, Boolean.toString(read));
    p.setProperty(TYPE, message.getType().getName());
    // The Attachment key is written only when the message names a file; its absence is what
    // loadMessage takes to mean no attachment.
    if (StringUtil.notEmpty(message.getAttachmentName()))
    {
      p.setProperty(ATTACHMENT, message.getAttachmentName());
    }
    // The directory comes from the folder argument, not from the message's own folder, which lets
    // processSendMessage write the same message into each recipient's inbox.
    File header = new File((File) folder.getFolderImpl(), getHeaderFileName(message.getConversationId(), message.getMessageId()));
    FileUtil.writePropertyFile(header, p);
  }

  private static String nullToEmpty(String s)
  {
    return null == s ? "" : s;
  }

  /**
   * Writes an unread copy into the inbox of each recipient (to, cc and bcc, without the sender) who
   * has an available enrolment in the course, then tells the course message event handlers.
   */
  @Override
  public void processSendMessage(Message message) throws MessagePersistingException, MessageLoadingException
  {
    // An unsaved message is first saved into its current folder; this gives it the id and date
    // that every recipient's header reuses.
    if (StringUtil.isEmpty(message.getMessageId()))
    {
      save(message);
    }
    Course course = message.getBox().getCourse();
    // The LinkedHashSet keeps one entry for users that compare equal across to, cc and bcc, in
    // list order, so each gets a single copy; the sender is removed so no copy lands in their own
    // inbox.
    Set<User> recipients = new LinkedHashSet<>();
    recipients.addAll(message.getToList());
    recipients.addAll(message.getCcList());
    recipients.addAll(message.getBccList());
    recipients.remove(message.getFrom());

    // The message's folder is pointed at each recipient's inbox while delivering, so the event
    // operation sees the folder being delivered to; the finally block puts the original folder
    // back even when delivery fails.
    MessageFolder originalFolder = message.getFolder();
    CourseMessageEventHandler.PendingOperation operation = null;
    try
    {
      for (User user : recipients)
      {
        // A recipient without an available enrolment is logged and skipped instead of failing the
        // whole send.
        if (!CourseMembershipDbLoader.Default.getInstance().isCourseUserEnrollmentAvailable(course.getId(), user.getId()))
        {
          LogServiceFactory.getInstance().logWarning("Course message not delivered to " + user.getUserName()
                                                     + ": no available enrolment in " + course.getCourseId());
          continue;
        }
        // Each recipient's box is opened through the flat-file persistences, the same store the
        // message itself is written to.
        MessageBox box = MessageBox.initMessageBox(user, course, true, new FlatFilePersistenceFactory());
        MessageFolder inbox = box.getInboxFolder();
        // Every copy is written unread, whatever the sender's read flag is.
        writeHeader(message, inbox, false);
        message.setFolder(inbox);
        // The event operation is prepared once, for the first recipient who gets a copy, and each
        // recipient is appended; when nobody is delivered it stays null and no event is fired.
        operation = null == operation ? CourseMessageEventManager.Factory.getInstance().prepareToHandleMessageSent(message) : operation;
        operation.appendRecipient(user, inbox);
      }
    }
    catch (MessageLoadingException e)
    {
      // A box that failed to open is passed on as it is, so callers can tell it apart from a
      // failed write.
      throw e;
    }
    catch (Exception e)
    {
      throw new MessagePersistingException("Failed to deliver the message", e);
    }
    finally
    {
      message.setFolder(originalFolder);
    }
    // Handlers run only after every header was written and the folder restored; any exception
    // above leaves before this point, so no event fires for a partial delivery.
    if (null != operation)
    {
      operation.execute();
    }
  }

  /**
   * Moves the header of the message to the personal target folder.
   */
  @Override
  public void move(Message message, MessageFolder currentFolder, MessageFolder targetFolder) throws MessagePersistingException
  {
    // Only personal folders may be targets, so moving into inbox or sent is refused before any
    // file is touched.
    if (!targetFolder.getIsPersonalFolder())
    {
      throw new IllegalArgumentException("Can only move message to a personal folder.  Folder was " + targetFolder.getName());
    }
    File from = getHeaderFile(currentFolder, message.getConversationId(), message.getMessageId());
    // The file keeps its name, so the message id and conversation id stay the same after the move.
    File to = new File((File) targetFolder.getFolderImpl(), from.getName());
    // File.renameTo reports failure by returning false rather than throwing, so the result is
    // checked; the message's folder changes only after a successful rename.
    if (!from.renameTo(to))
    {
      throw new MessagePersistingException("Could not move message " + message.getMessageId());
    }
    message.setFolder(targetFolder);
  }

  @Override
  public void delete(Message message) throws MessagePersistingException
  {
    File header = getHeaderFile(message.getFolder(), message.getConversationId(), message.getMessageId());
    // A header that is already missing also counts as failure, so deleting the same message twice
    // throws the second time; only this box's header is removed.
    if (!FileUtil.exists(header) || !FileUtil.delete(header))
    {
      throw new MessagePersistingException("Could not delete message " + message.getMessageId());
    }
  }

  /**
   * The header holds the body, so a loaded message always carries it.
   */
  @Override
  public FormattedText loadBodyIfNull(Message message)
  {
    // A null body means none was set on this object; an empty one is set so callers never get null
    // back.
    if (null == message.getPersistedMessage().getBody())
    {
      message.setBody(FormattedText.toFormattedText(""));
    }
    return message.getPersistedMessage().getBody();
  }

  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, String singleMessageId)
  {
    // Keyed by message id; as a HashMap it has no defined order.
    Map<String, Message> messages = new HashMap<>();
    // listFiles returns null when the path is not a readable directory, which is handled below as
    // an empty folder.
    File[] headers = ((File) folder.getFolderImpl()).listFiles((dir, name) -> name.endsWith(HEADER_SUFFIX));
    if (null == headers)
    {
      return messages;
    }
    for (File header : headers)
    {
      // Example: "c1_m7.header" gives base "c1_m7", conversation id "c1" and message id "m7";
      // "m7.header" gives no conversation id and message id "m7".
      String base = header.getName().substring(0, header.getName().length() - HEADER_SUFFIX.length());
      int sep = base.indexOf('_');
      String conversationId = sep < 0 ? null : base.substring(0, sep);
      String messageId = sep < 0 ? base : base.substring(sep + 1);
      // With a single message id given, every other header is skipped before it is parsed; a null
      // or empty id loads the whole folder.
      if (StringUtil.notEmpty(singleMessageId) && !singleMessageId.equals(messageId))
      {
        continue;
      }
      try
      {
        messages.put(messageId, loadMessage(folder, messageId, conversationId, header));
      }
      catch (MessageLoadingException e)
      {
        // A header that cannot be parsed is logged and left out, so one bad file does not hide the
        // rest of the folder.
        LogServiceFactory.getInstance().logError("Corrupt header " + header, e);
      }
    }
    return messages;
  }

  @Override
  public Map<String, Message> loadMessages(MessageFolder folder, int numOfMsgsToReturn, int numOfToList, int numOfCcList,
                                           int numOfBccList, boolean orderDescending)
  {
    // Loads every message of the folder, then sorts in memory by creation date, oldest first
    // unless orderDescending is set.
    List<Message> list = new ArrayList<>(loadMessages(folder, null).values());
    Comparator<Message> byDate = Comparator.comparing(Message::getDateCreated);
    list.sort(orderDescending ? byDate.reversed() : byDate);
    Map<String, Message> result = new LinkedHashMap<>();
    for (Message message : list)
    {
      // A count of zero or less means no limit. Example: ten messages, numOfMsgsToReturn 3 and
      // descending order keep the three newest; the LinkedHashMap hands them back in sorted order.
      if (numOfMsgsToReturn > 0 && result.size() >= numOfMsgsToReturn)
      {
        break;
      }
      result.put(message.getMessageId(), message);
    }
    return result;
  }

  @Override
  public Message loadMessage(MessageFolder folder, String messageId, String conversationId) throws MessageLoadingException
  {
    File header = getHeaderFile(folder, conversationId, messageId);
    // Unlike the folder listing, a missing single message is reported to the caller as an error.
    if (!FileUtil.exists(header))
    {
      throw new MessageLoadingException("No message " + messageId + " in folder " + folder.getName());
    }
    return loadMessage(folder, messageId, conversationId, header);
  }

  /**
   * Reads a message from its header file.
   */
  public Message loadMessage(MessageFolder folder, String messageId, String conversationId, File header)
      throws MessageLoadingException
  {
    try
    {
      Properties p = FileUtil.loadPropertiesFromFile(header);
      Message message = new Message(folder.getMessageBox());
      message.setFolder(folder);
      // The ids come from the file name passed in, not from the properties, which store neither.
      message.setMessageId(messageId);
      message.setConversationId(conversationId);
      message.getPersistedMessage().setStrFrom(p.getProperty(FROM));
      message.getPersistedMessage().setStrTo(p.getProperty(TO));
      message.getPersistedMessage().setStrCc(p.getProperty(CC));
      message.getPersistedMessage().setStrBcc(p.getProperty(BCC));
      message.setSubject(p.getProperty(SUBJECT));
      message.setBody(FormattedText.toFormattedText(p.getProperty(BODY, "")));
      // A missing or non-numeric Date throws a NumberFormatException, which the catch below turns
      // into a loading failure.
      message.setDateCreated(new Date(Long.parseLong(p.getProperty(DATE))));
      // A missing Read property parses as false, so the message loads as unread.
      message.setHasBeenRead(Boolean.parseBoolean(p.getProperty(READ)));
      message.setType(Message.MessageType.fromString(p.getProperty(TYPE)));
      if (StringUtil.notEmpty(p.getProperty(ATTACHMENT)))
      {
        // The attachment id is the message id, the same directory name storeAttachment writes
        // into, so every box's header points at one stored file.
        message.setAttachmentId(messageId);
        message.setAttachmentName(p.getProperty(ATTACHMENT));
      }
      return message;
    }
    catch (InitializationException | RuntimeException e)
    {
      // Runtime failures while parsing are wrapped in the checked exception, which loadMessages
      // catches to log and skip the header.
      throw new MessageLoadingException("Failed to load the message header " + header, e);
    }
  }

  /**
   * Used by the read-state, move, delete and single-load paths so they all build the same path
   * that writeHeader writes to.
   */
  private static File getHeaderFile(MessageFolder folder, String conversationId, String messageId)
  {
    return new File((File) folder.getFolderImpl(), getHeaderFileName(conversationId, messageId));
  }
}
