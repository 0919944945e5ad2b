package blackboard.data.message;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessagePersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileMessageBoxPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageFolderPersistence;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessagePersistence;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user message box holds messages sent or received within the scope of a
 * given course.
 * 
 */
public final class MessageBox {

  /**
   * The kinds of message folders, each with its directory name.
   */
  public enum FolderType {
    /**
     * Custom has an empty directory name and is also the fallback for names that match no other
     * type.
     */
    Inbox("inbox"), Sent("sent"), Delete("delete"), Custom("");
    /**
     * directory name of folder.
     */
    private String _directoryName;

    private FolderType(String directoryName) {
      this._directoryName = directoryName;
    }

    /**
     * Returns folder name that is used for user messages.
     * 
     * @return folder name
     */
    public String getDirectoryName() {
      return _directoryName;
    }

    /**
     * Gets ft by directory name.
     * 
     * @param dirName
     *          directory name, asString
     * @return target ft or {@link #Custom}, if the param is invalid.
     */
    public static FolderType getByDirectoryName(String dirName) {
      // Checked in declaration order, so an empty name matches Custom through the loop.
      for (FolderType ft : FolderType.values()) {
        if (StringUtil.isEqual(dirName, ft.getDirectoryName())) {
          return ft;
        }
      }
      return FolderType.Custom;
    }
  }

  /**
   * the course and the owner of the message box.
   */
  private final Course _course;
  private final User   _user;

  private MessageFolder                         _inboxFolder;
  private MessageFolder                         _sentFolder;
  private Map<String, Conversation>             _conversations;
  private ConversationPersistence               _conversationPersistenceStrategy;
  private MessageBoxPersistence                 _messageBoxPersistence;
  private MessageBoxImplementationSpecificData  _implSpecificData;

  private final BbResourceBundle  _bundle;

  public MessageBox(User user, Course course) {
    // The persistence factory is chosen by course id.
    this(user, course, new PersistenceFactoryBuilder().getFactory(course.getId()));
  }

  public MessageBox(User user, Course course, PersistenceFactory persistenceFactory) {
    // Persistence strategies are fixed at construction; later calls never switch implementation.
    _conversationPersistenceStrategy = persistenceFactory.getConversationPersistence();
    _messageBoxPersistence = persistenceFactory.getMessageBoxPersistence();

    _user = user;
    _course = course;
    _bundle = BundleManagerFactory.getInstance().getBundle("messaging");
  }

  /**
   * Initializes the mailbox of the given user in the given course.
   * 
   * @param user
   *          All folder of one user constitute one messagebox
   * @param course
   *          The course (Course) the mailbox is to be created in.
   * @param skipMembershipValidation
   *          the flag indicating if to skip the initial membership validation.
   * @return The mailbox (MessageBox) that is created.
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course, boolean skipMembershipValidation) throws MessageLoadingException {
    return initMessageBox(user, course, skipMembershipValidation, new PersistenceFactoryBuilder().getFactory(course.getId()));
  }
  
  public static MessageBox initMessageBox(User user, Course course, boolean skipMembershipValidation, PersistenceFactoryBuilder persistenceFactoryBuilder) 
      throws MessageLoadingException {
    return initMessageBox(user, course, skipMembershipValidation, persistenceFactoryBuilder.getFactory(course.getId()));
  }

  /**
   * Initializes the MessageBox for the given User and Course, after checking that the
   * user is enrolled in the course unless the check is skipped.
   * 
   * @param user
   * @param course
   * @param skipMembershipValidation
   * @param persistenceFactory
   * @return The initialized mailbox.
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course, boolean skipMembershipValidation, PersistenceFactory persistenceFactory) 
      throws MessageLoadingException {
    // When not skipped, the user must have a membership row in the course; the loader ignores its
    // row status.
    if (!skipMembershipValidation) {
      try {
        CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseAndUserIdIgnoreRowStatus(course.getId(), user.getId());
      } catch (KeyNotFoundException e) {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
        throw new MessageLoadingException(bundle.getString("message.error.user.enrollment"));
      } catch (Exception e) {
        BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("messaging");
        throw new MessageLoadingException(bundle.getString("message.error.messagebox.load"), e);
      }
    }
    // Creation is delegated to the factory's box persistence, so the returned box uses that
    // factory's strategies.
    return persistenceFactory.getMessageBoxPersistence().initMessageBox(user, course);
  }

  /**
   * Initializes the mailbox of the given user in the given course, validating the
   * user's membership.
   * 
   * @param user
   *          All folder of one user constitute one messagebox
   * @param course
   *          The course (Course) the mailbox is to be created in.
   * @return The mailbox (MessageBox) that is created.
   * @throws MessageLoadingException
   */
  public static MessageBox initMessageBox(User user, Course course) throws MessageLoadingException {
    // Always validates membership.
    return initMessageBox(user, course, false);
  }

  /**
   * Generates a full path to the user's mailbox.
   * 
   * @param user
   * @param course
   * @return A full path created from course ID and user ID
   */
  public static String getMessageBoxWebPath(User user, Course course) throws FileSystemException {
    CourseFileManager cMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        Course.DATA_TYPE);
    // The result is the course web messaging directory followed by "users/" and the user's
    // external id.
    return cMgr.getWebMessagingDirectory(course.getId()) + MessageBox.getMessageBoxDirPathInCourse(user);
  }

  private static String getMessageBoxDirPathInCourse(User user) {
    return MessageBox.getMessageBoxDirPathInCourse(user.getId());
  }
  
  public static String getMessageBoxDirPathInCourse(Id userId) {
    return "users/" + userId.toExternalString();
  }

  private void generateConversationMap() throws MessageLoadingException, ValidationException {
    _conversations = _conversationPersistenceStrategy.loadAllConversationsForMessageBox(this);
  }

  /**
   * Get the course (Course) for which this mailbox is associated.
   * 
   * @return The course (Course) for which this mailbox is associated.
   */
  public Course getCourse() {
    return _course;
  }

  /**
   * Get the user (User) for which this mailbox is associated.
   * 
   * @return The user (User) for which this mailbox is associated.
   */
  public User getOwner() {
    return _user;
  }

  /**
   * Get the conversations saved in the mailbox (MessageBox), indexed by name.
   * 
   * @return The conversations saved in the mailbox (MessageBox).
   * @throws ValidationException
   * @throws MessageLoadingException
   */
  public Map<String, Conversation> getConversations() throws MessageLoadingException, ValidationException {
    // Conversations load lazily on first call and are cached afterwards, so later persistence
    // changes are not reflected.
    if (null == _conversations) {
      generateConversationMap();
    }
    return _conversations;
  }

  /**
   * Get all folders that belong to this MessageBox, indexed by name.
   * 
   * @return All folders.
   * @throws MessageLoadingException
   */
  public Map<String, MessageFolder> getFolders() throws MessageLoadingException {
    // Not cached; every call goes to persistence.
    return _messageBoxPersistence.getFolders(this);
  }

  /**
   * Get a list of all folders that belong to this MessageBox.
   * 
   * @return A list of all folders.
   * @throws MessageLoadingException
   */
  public List<MessageFolder> getFoldersList() throws MessageLoadingException {
    List<MessageFolder> folders = Lists.newArrayList();
    Map<String, MessageFolder> folderMap = getFolders();
    // A null map yields an empty list.
    if (null != folderMap) {
      folders.addAll(folderMap.values());
    }
    return folders;
  }

  /**
   * Returns a message folder that was identified as the given folder.
   * 
   * @param folderName
   *          name of folder
   * @return target message folder or null
   */
  public MessageFolder getFolder(String folderName) throws MessageLoadingException {
    try {
      MessageFolder folder = null;
      // A null or empty name returns null without loading any folders.
      if (StringUtil.notEmpty(folderName)) {
        Map<String, MessageFolder> folders = getFolders();
        // An unknown name yields null.
        folder = folders.get(folderName);
      }
      return folder;
    } catch (Exception e) {
      // The folder name is appended to the message to identify which lookup failed.
      throw new MessageLoadingException(_bundle.getString("message.error.folder.load") + ": " + folderName, e);
    }
  }

  /**
   * Get the inbox folder of the mailbox.
   * 
   * @return The inbox folder of the mailbox.
   */
  public MessageFolder getInboxFolder() {
    // Created lazily with a localized label and persistence matching this box's implementation.
    if (null == _inboxFolder) {
      _inboxFolder = new MessageFolder(this, FolderType.Inbox.getDirectoryName(), _bundle
          .getString("message.inbox"), getNewCourseMessageFolderPersistenceInstance());
    }
    return _inboxFolder;
  }

  /**
   * Set the inbox folder of the mailbox.
   * 
   * @param inboxFolder The inbox folder of the mailbox.
   */
  public void setInboxFolder(MessageFolder inboxFolder) {
    _inboxFolder = inboxFolder;
  }

  /**
   * Set the sent folder of the mailbox.
   * 
   * @param sentFolder The sent folder of the mailbox
   */
  public void setSentFolder(MessageFolder sentFolder) {
    _sentFolder = sentFolder;
  }

  /**
   * Get the sent folder of the mailbox.
   * 
   * @return The sent folder of the mailbox
   */
  public MessageFolder getSentFolder() {
    // Created lazily, the same way as the inbox.
    if (null == _sentFolder) {
      _sentFolder = new MessageFolder(this, FolderType.Sent.getDirectoryName(), _bundle
          .getString("message.sent"), getNewCourseMessageFolderPersistenceInstance());
    }
    return _sentFolder;
  }

  public CourseMessageFolderPersistence getNewCourseMessageFolderPersistenceInstance() {
    // A flat-file box persistence gets flat-file folder persistence; any other implementation gets
    // relational.
    return _messageBoxPersistence instanceof FlatFileMessageBoxPersistence ? new FlatFileCourseMessageFolderPersistence()
        : new RelationalCourseMessageFolderPersistence();
  }

  public CourseMessagePersistence getNewCourseMessagePersistenceInstance() {
    // The same rule as the folder persistence: flat-file for a flat-file box, relational for
    // anything else.
    return _messageBoxPersistence instanceof FlatFileMessageBoxPersistence ? new FlatFileCourseMessagePersistence()
        : new RelationalCourseMessagePersistence();
  }

  /**
   * Get all the mailbox's personal folders.
   * 
   * @return The mailbox's personal folders.
   */
  public List<MessageFolder> getPersonalFolderList() throws MessageLoadingException {
    return _messageBoxPersistence.loadPersonalFolders(this);
  }

  /**
   * Get all the mailbox's system folders
   * 
   * @return The mailbox's system folders.
   */
  public List<MessageFolder> getSystemFolderList() throws MessageLoadingException {
    try {
      List<MessageFolder> f = new ArrayList<MessageFolder>();

      // The list always holds the inbox first, then the sent folder.
      f.add(getInboxFolder());
      f.add(getSentFolder());
      return f;
    } catch (Exception e) {
      throw new MessageLoadingException(_bundle.getString("message.error.system.folder.load"), e);
    }
  }

  /**
   * Creates a personal folder, where a label is specified by User.
   * 
   * @param label
   *          name of folder
   * @return created folder
   */
  public MessageFolder createPersonalFolder(String label) throws MessagePersistingException {
    return _messageBoxPersistence.createPersonalFolder(this, label);
  }

  /**
   * Deletes the personal folder of given name.
   * 
   * @param name
   *          folder name
   */
  public void deletePersonalFolder(String name) throws MessagePersistingException {
    try {
      _messageBoxPersistence.deletePersonalFolder(this, name);
    } catch (Exception e) {
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
    }
  }

  /**
   * Deletes the personal folders of the given names.
   * 
   * @param names
   *          target folder names
   */
  public void deletePersonalFolders(Collection<String> names) throws MessagePersistingException {
    try {
      _messageBoxPersistence.deletePersonalFolders(this, names);
    } catch (Exception e) {
      throw new MessagePersistingException(_bundle.getString("message.error.personal.folder.delete"), e);
    }
  }

  /**
   * Gets the generic object that is able to hold implementation specific data.
   * 
   * @return generic implementation-specific data
   */
  public MessageBoxImplementationSpecificData getImplementationSpecificData() {
    return _implSpecificData;
  }

  /**
   * Sets the implementation specific data for this message box.
   * 
   * @param implData
   *          the implementation specific data
   */
  public void setImplementationSpecificData(MessageBoxImplementationSpecificData implData) {
    _implSpecificData = implData;
  }
  
  public ConversationPersistence getConversationPersistenceStrategy() {
    return _conversationPersistenceStrategy;
  }

}
