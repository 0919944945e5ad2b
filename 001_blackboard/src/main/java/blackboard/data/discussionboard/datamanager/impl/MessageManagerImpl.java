/*
 * Loads, saves, removes and reports on discussion board messages, mostly by handing each call to
 * the message loader or persister singletons and adding per-user read status, counts or tags where
 * asked. Saving goes through save(msg, suppressEvent): it stamps dates, persists, registers
 * embedded resource links for the context course, fires a created, updated or deleted event and
 * withdraws grade activity for deleted messages. Removal deletes the row, then the stored files
 * and content-system documents of the message and its descendants. Grade activity calls depend on
 * a grade handle taken from the forum properties or resolved from the thread's top-level message.
 * Events and activity read the course, user and group from the current context, and the only
 * shared state is the static tag DAO.
 */
package blackboard.data.discussionboard.datamanager.impl;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.ReplyCountPerUser;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.ForumProperties;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.data.discussionboard.MessageTag;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.ConferenceManager;
import blackboard.data.discussionboard.datamanager.ConferenceManagerFactory;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerEx;
import blackboard.data.discussionboard.datamanager.DiscussionBoardGradeManagerExFactory;
import blackboard.data.discussionboard.datamanager.DiscussionboardException;
import blackboard.data.discussionboard.datamanager.MessageManager;
import blackboard.data.discussionboard.datamanager.MessageManagerEx;
import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.data.discussionboard.datamanager.UserMsgStateManagerFactory;
import blackboard.data.user.User;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.LinkDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.MessageDbPersister;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.impl.MessageTagDAO;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.platform.BbServiceException;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.discussionboard.DiscussionScoreProviderTool;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.DiscussionBoardFileManager;
import blackboard.platform.gradebook2.InteractiveActivityManager;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.tagging.Tag;
import blackboard.platform.tagging.service.TagDbLoader;
import blackboard.platform.tagging.service.TagDbPersister;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Functions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no instance state: each call fetches its loaders, persisters, managers and context from
 * their factories, so one instance can serve any caller and call order between methods does not
 * matter.
 */
public class MessageManagerImpl implements MessageManager, MessageManagerEx {

  /**
   * Shared by every instance; addTagToMessages writes message-tag rows through it and
   * removeTagFromMessage deletes them.
   */
  private static final MessageTagDAO _msgTagDAO = new MessageTagDAO();

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.MessageManager#loadById(blackboard.persist.Id)
   */
  @Override
  public Message loadById(Id id) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadById(id);
  }

  /**
   * Loads the top thread for the given message id, from the database on every call.
   * @param message_id
   * @return
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  @Override
  public Message loadTopThreadById(Id message_id) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadTopThreadById(message_id);
  }

  
  @Override
  public Message loadTopThreadByMessage(Message message) throws PersistenceException, KeyNotFoundException {
    // A top-level message is its own thread root and is returned without a database call; any
    // other message has its root loaded by its own id.
    if (message.isTopLevelMessage()) return message;
    return loadTopThreadById(message.getId());
  }

  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.MessageManager#loadWithStatus(blackboard.persist.Id, blackboard.persist.Id)
   */
  @Override
  public Message loadWithStatus(Id msg_id, Id user_id) throws PersistenceException, KeyNotFoundException {
    // The message comes back with the user's read status; children statistics are added
    // afterwards, and only for a valid user id.
    Message message = MessageDbLoader.Default.getInstance().loadWithStatusByIdAndUserId(msg_id, user_id);
    return fillChildrenStats(message, user_id);
  }
  
  @Override
  public Message fillChildrenStats(Message message, Id userId) throws PersistenceException{
    // With an invalid or unset user id the message is returned exactly as passed in, so its
    // children statistics stay as they were loaded.
    if(Id.isValid(userId)){
      MessageDbLoader.Default.getInstance().fillChildrenStats(message, userId);
    }
    return message;
  }
  
  /* (non-Javadoc)
   * @see blackboard.data.discussionboard.datamanager.MessageManager#loadMessageChildrenStats(blackboard.persist.Id, java.util.List, blackboard.persist.Id)
   */
  @Override
  public Map<Id, Map<String, Integer>> loadMessageChildrenStats(Id forumId, List<Id> messageIds, Id userId) throws PersistenceException {
    return MessageDbLoader.Default.getInstance().loadMessageChildrenStats(forumId, messageIds, userId);
  }

  @Override
  public List<Message> loadByForumIdAndLifecycle(Id id, Message.MessageLifecycle ml) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadByForumIdAndLifeCycle(id, ml);
  }

  @Override
  public List<Message> loadUnreadByForum(Id forum_id, Id user_id) throws PersistenceException, KeyNotFoundException {
    // Unread is decided per message: one read-state lookup runs for each message in the forum, so
    // the cost grows with forum size.
    List<Message> list = MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
    List<Message> ls = new ArrayList<>();

    // A null or empty forum list is returned as is rather than replaced by a new list, so callers
    // can receive null here.
    if(list != null && list.size() > 0) {
      for(int i=0; i<list.size(); i++) {
        Message message = list.get(i);
        UserMsgState ums = UserMsgStateDbLoader.Default.getInstance().loadByMsgMainIdAndUserId(message.getId(), user_id);
        // A read count of zero marks a message unread; for example, messages with counts 0, 3 and
        // 0 give a two-element result in forum order.
        if(ums.getMsgReadCount() == 0) {
          ls.add(message);
        }
      }
      return ls;
    } else {
      return list;
    }
  }

  @Override
  public List<Message> loadAllByForum(Id forum_id) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadAllByForumId(forum_id);
  }

  @Override
  public List<Message> loadAllMessagesByForumIdAndUserId(Id forum_id, Id user_id) throws PersistenceException, KeyNotFoundException {
    // Filtering happens in memory over every forum message; Objects.equals means a null user id
    // matches only messages whose author id is also null.
    List<Message> list = MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
    List<Message> ls = new ArrayList<>();
    // As in loadUnreadByForum, a null or empty forum list is passed straight back instead of a
    // fresh empty list.
    if(list != null && list.size() > 0) {
      for(int i=0; i<list.size(); i++) {
        Message message = list.get(i);
        if(Objects.equals(message.getUserId(), user_id)) {
          ls.add(message);
        }
      }
      return ls;
    } else {
      return list;
    }
  }

  @Override
  public List<Message> loadThreads(Id forum_id) throws PersistenceException, KeyNotFoundException {
    List<Message> message = MessageDbLoader.Default.getInstance().loadByForumId(forum_id);

    return message;
  }

  @Override
  public List<Message> loadThreadsForEndUser(Id forum_id) throws PersistenceException, KeyNotFoundException {
    // The read event is fired before the load, using the course, user and group of the current
    // context, so it is recorded even if the load then fails.
    fireReadActivity(forum_id);

    return MessageDbLoader.Default.getInstance().loadByForumId(forum_id);
  }
  
  @Override
  public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean loadTags, boolean flagRollup) throws PersistenceException, KeyNotFoundException{
    return MessageDbLoader.Default.getInstance().loadTopThreadsWithStatusAndCountsByForumId(forumId, userId, false, loadTags, flagRollup);
  }

  @Override
  public List<Message> loadMessageWithStatusByParentMessageAndUserIds(Id messageId, Id userId) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessageThreadWithStatus(messageId, userId, false, false, false);
  }
  
  @Override
  public void save(Message message) throws ValidationException, PersistenceException, KeyNotFoundException {
    save(message, false);
  }

  @Override
  public void save(Message msg, boolean suppressEvent) throws ValidationException, PersistenceException, KeyNotFoundException {
    // A null message is rejected before any validation, dating or write takes place.
    if(null == msg) throw new PersistenceException("Cannot save a null message");
 
    // Anonymous-post validation runs before anything is written, so a message it rejects leaves
    // the database unchanged.
    msg.validatePostAnonymous();


    // Both flags are captured before persisting so they describe the message as it arrived; the
    // event type chosen later depends on them.
    boolean isAddAction = !Id.isValidPkId(msg.getId());
    boolean wasDraft = wasDraft(msg);

    // Dates are set when missing, and also reset when a draft is being published, so a draft
    // written earlier and published now carries the publishing time as both post and edit date.
    if (msg.getEditDate() == null || wasDraft)
    msg.setEditDate(Calendar.getInstance());

    if (msg.getPostDate() == null || wasDraft)
    msg.setPostDate(Calendar.getInstance());

    MessageDbPersister.Default.getInstance().persist(msg);
    
    // The course comes from the current context, not from the message; with no valid course in
    // context the embedded link registration is skipped entirely.
    Id courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    if(Id.isValid(courseId)) {
      ContentSystemServiceExFactory.getInstance()
        .getResourceLinkManager()
        .registerEmbeddedResourceLinks(courseId, msg.getId(), msg.getBody());
    }

    // A former draft counts as newly posted, so publishing a draft fires a created or reply-posted
    // event rather than an update.
    if (!suppressEvent)
    fireMessageEvent(msg, wasDraft || isAddAction);

    // Remove the author's grade activity when the message is marked as deleted
    if(Message.MessageLifecycle.DELETED.equals(msg.getLifecycle())){
      // The thread's grade handle may be null, in which case fireDeleteActivity does nothing; the
      // author's id is read from the message, not from the context.
      String gradeHandle = getThreadGradeHandleForMessage(msg);
      Id userId = msg.getUserId();
      fireDeleteActivity(gradeHandle, courseId, userId);
    }
  }

  @Override
  public void saveLifeCycleAndThreadLock(Message msg) throws ValidationException, PersistenceException, KeyNotFoundException {
      // Writes only the lifecycle and thread lock, so no dates are stamped, no links registered
      // and no events or grade activity fired.
      MessageDbPersister.Default.getInstance().saveMessageLifeCycleAndThreadLock(msg);
  }

  @Override
  public void saveAttachment(Message msg, MessageAttachment msgAttachment) throws ValidationException, PersistenceException, KeyNotFoundException {
    // A null attachment makes this a no-op; otherwise the message is persisted with the attachment
    // set before the attachment row itself is persisted.
    if(msgAttachment != null) {
      msg.setAttachment(msgAttachment);

      MessageDbPersister.Default.getInstance().persist(msg);
      MessageAttachmentDbPersister.Default.getInstance().persist(msgAttachment);
    }
  }

  @Override
  public List<Message> collectMessagesByIds(String ids) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().collectMessagesByIds(ids);
  }

  /**
   * Load the messages when messageStatus is needed (for example, when you need to load the reply count, or the read status of the message).
   * @param messageIds
   * @return
   * @throws PersistenceException 
   */
  @Override
  public List<Message> collectMessagesWithStatusByStringIds(String[] messageIds, Id currentUserInContext, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    // Each string is turned into a message-typed Id; a null array throws as soon as the loop
    // starts.
    List<Id> msgIds = new ArrayList<>();       
    for(String messageId : messageIds) {
      msgIds.add(Id.generateId(Message.DATA_TYPE, messageId));
    }
    return MessageDbLoader.Default.getInstance().loadMessagesByMsgIdsWithStatus(msgIds, currentUserInContext, true, true, loadTags);
  }

  @Override
  public List<Message> collectMessagesByUserIdAndForumId(Id authorId, Id userId, Id forumId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdAndAuthorIdWithStatus(forumId, userId, authorId, true, true, loadTags);
  }
  
  @Override
  public List<Message> collectMessagesByUserIdAndThreadId(Id authorId, Id userId, Id threadId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdAndAuthorIdWithStatus(threadId, userId, authorId, true, true, loadTags);
  }
  
  @Override
  public List<Message> collectMessagesWithStatusByThreadId(Id threadId, Id currentUserIdInContext, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(threadId, currentUserIdInContext, false, true, true, loadTags);
  }
  
  @Override
  public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIds, Id forumId, Id currentUserId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdsWithStatus(threadIds, forumId, currentUserId, true, true, loadTags);
  }
  
  @Override
  public List<Message> collectMessagesByThreadId(Id threadId) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().collectMessagesByThreadId(threadId);
  }

  @Override
  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndForumId(Id userId, Id forumId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdWithStatus(forumId, userId, false, true, true, true, loadTags); 
  }

  @Override
  public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdWithStatus(forumId, userId, true, true, true, loadTags);
  }

  @Override
  public List<Message> collectUnreadMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(threadId, userId, true, true, true, loadTags);
  }

  @Override
  public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesByThreadIdWithStatus(threadId, userId, true, true, true, true, loadTags); 
  }

  @Override
  public MessageAttachment loadAttachment(Id msgId) throws PersistenceException, KeyNotFoundException {
    return MessageAttachmentDbLoader.Default.getInstance().loadByMessageId(msgId);
  }
  
  @Override
  public List<MessageAttachment> loadAttachments (Id[] messageIds) throws PersistenceException, KeyNotFoundException {
    return MessageAttachmentDbLoader.Default.getInstance().loadByMessageIds(messageIds);
  }

  @Override
  public void saveAttachment(MessageAttachment msgAttach) throws ValidationException, PersistenceException, KeyNotFoundException {
    MessageAttachmentDbPersister.Default.getInstance().persist(msgAttach);
  }

  @Override
  public void removeAttachment(Id msgAttachId) throws PersistenceException, KeyNotFoundException {
    MessageAttachmentDbPersister.Default.getInstance().deleteById(msgAttachId);
  }

  @Override
  public List<Message> collectMessagesBySearch(Id userId, String keyword, Calendar startDate, Calendar endDate, String scopeLevel, Id scopeId, boolean loadTags) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadMessagesBySearchWithStatus(userId, scopeLevel, scopeId, keyword, startDate, endDate, true, true, loadTags, null);
  }

  @Override
  public TreeMap<String, Message> reorderTree(List<Message> msgs) {
    Map<String, Message> msgs_hash = new HashMap<>();
    LayerComparator comp = new LayerComparator();
    TreeMap<String, Message> result_hash = new TreeMap<>(comp);

    // The lookup map is filled completely before any key is built, because buildKey walks up
    // through parents that may appear later in the list.
    for(Message msg : msgs) {
      msgs_hash.put(msg.getId().toExternalString(), msg);
    }
    for(Message msg : msgs) {
      String key = buildKey(msgs_hash, msg);
      result_hash.put(key, msg);
    }

    return result_hash;
  }

  /**
   * Builds the key recursively from the root down; for example a root at position 2 gives
   * "layer_2", its reply at position 1 gives "layer_2_1" and that reply's reply at position 3
   * gives "layer_2_1_3". A message whose parent is absent from the list gets a key such as "_4",
   * with no layer prefix.
   */
  private String buildKey(Map<String, Message> msgs_hash, Message msg) {
    String key = "";
    Message parent = null;
    if(msg.getParentId() != null && msg.getParentId().isSet()) {
      parent = msgs_hash.get(msg.getParentId().toExternalString());
      if(parent != null) {
        key = key + buildKey(msgs_hash, parent);
      }
      return key + "_" + msg.getMessageStatus().getParentPosition();
    } else {
      return "layer_"+msg.getMessageStatus().getParentPosition();
    }
  }

  /**
   * Compares the numeric path segments, skipping segment zero (the "layer" prefix or an empty
   * string), so "layer_2_5" sorts before "layer_10" because 2 is less than 10, where plain string
   * order would put it after.
   */
  private static class LayerComparator implements Comparator<String>, Serializable {
    /**
     * Fixed serial version so a TreeMap holding this comparator can be serialized.
     */
    private static final long serialVersionUID = -8093456028392027828L;
    @Override
    public int compare(String key1, String key2) {
      String[] keys1 = key1.split("_");
      String[] keys2 = key2.split("_");
      int length = Math.min(keys1.length, keys2.length);

      for(int i=1; i<length; i++) {
        int value1 = Integer.parseInt(keys1[i]);
        int value2 = Integer.parseInt(keys2[i]);
        if(value1 != value2) { 
          return value1 - value2;
        }
      }
      // When all shared segments match, the shorter key wins: "layer_2" against "layer_2_1" gives
      // 2 - 3 = -1, so a parent sorts just before its own replies; equal keys return 0 and the
      // TreeMap treats them as one entry.
      return keys1.length - keys2.length;
    }
  }

  @Override
  public void recordMessageView(Message message, Id userId) {
    // The hit count is raised in memory and only that column is saved, then the user's read state
    // and read count are recorded; any failure is logged and swallowed, so the hit count may
    // already be saved when the read-state step fails.
    try {     
      //increase hit count       
      int hitCount = message.getHitCount()+1;
      message.setHitCount(hitCount);
      MessageDbPersister.Default.getInstance().saveMessageHitCount(message);    

      UserMsgStateManager userMsgMgr = UserMsgStateManagerFactory.getInstance();
      userMsgMgr.recordMessageReadStateAndReadCount(message.getId(), userId);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error recording message view state", e);
    }
  }

  @Override
  public Message recordMessageHitCount(Message message) throws Exception {
    int hitCount = message.getHitCount()+1;
    message.setHitCount(hitCount);
    save(message);   
    return message;
  }

  @Override
  public String getParentBody(Message message) {
    // Returns null when the message has no parent and an empty string when anything fails,
    // including a null parent id or a parent that cannot be loaded.
    String parentBody = null;
    try {
      if (message.getParentId().isSet()) {
        Message pMsg = loadById(message.getParentId());
        parentBody = pMsg.getBody().getText();
      }
    } catch (Exception e) {
      parentBody = "";
    }
    return parentBody;
  }
  
  /**
   * Gets the Returned message by the explanation message
   * @param explanationMsg
   * @return
   * @throws PersistenceException
   */
  @Override
  public Message getReturnMsgByExplanationMsg(Message explanationMsg) throws PersistenceException {
    // Returns null for a null message or an unset parent id; otherwise the parent, which is the
    // message that was returned.
    if (null != explanationMsg) {
      Id returnedMsgId = explanationMsg.getParentId();
      if (null != returnedMsgId && returnedMsgId.isSet()) {
        return loadById(returnedMsgId);
      }
    }
    
    return null;
  }
  
  /**
   * Returns true if the message is an Returned explanation message
   * @param msg
   * @return
   */
  @Override
  public boolean isReturnedExplanation(Message msg) {
    // The lifecycle check runs first; the subject comparison covers explanation messages that do
    // not carry the explanation lifecycle.
    return null != msg && (msg.getLifecycle().equals(Message.MessageLifecycle.REJECTED_EXPLANATION)
                          || isReturnedExplanationLegacyCheck(msg));
  }
  
  /**
   * Returns true if the message's subject is the localized explanation subject
   * @param msg
   * @return
   */
  private boolean isReturnedExplanationLegacyCheck(Message msg) {
    BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
    
    // The subject must equal the bundle's explanation string exactly, so any change to that string
    // stops older explanations from matching.
    return null != msg && msg.getSubject().equals(dbBundle.getString("moderation.explanation"));
  }
  
  /**
   * Gets the explanation message for a returned message
   * @param messageId
   * @return
   * @throws PersistenceException
   */
  @Override
  public Message getExplanationMessage(Id messageId) throws PersistenceException {
    // Only immediate children are checked, and the first one that qualifies is returned; null
    // means no explanation exists.
    List<Message> childMessageList = MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(messageId);
    for (Message msg : childMessageList) {
      if (isReturnedExplanation(msg)) {
        return msg;
      }
    }
    return null;
  }
  
  /**
   * Creates a child explanation message for the returned message, posted under the short name
   * of the user who is doing the returning.
   * @param parentMessage the rejected/returned message
   * @param explanation the reason why the message was returned
   * @param user the user who is doing the returning.
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void createReturnMessage(Message parentMessage, FormattedText explanation, User user) throws PersistenceException, ValidationException {
 
    // The explanation gets both the bundle subject and the explanation lifecycle, so either check
    // in isReturnedExplanation matches it; it is placed in the parent's forum and thread.
    BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    String postname = locale.formatName(user, BbLocale.Name.SHORT);
    
    Message msg = new Message();
    msg.setForumId(parentMessage.getForumId());
    msg.setParentId(parentMessage.getId());
    msg.setThreadId(parentMessage.getThreadId());
    msg.setBody(explanation);
    msg.setSubject(dbBundle.getString("moderation.explanation"));
    msg.setLifecycle(Message.MessageLifecycle.REJECTED_EXPLANATION);
    msg.setPostedName(postname);
    msg.setUserId(user.getId());
    // Saved through the full save, so it gets current dates and, being a reply, fires a
    // reply-posted event.
    save(msg);
  }
  
  @Override
  public void removeAttachment(Id course_id, Id msgAttach_id) {

    // Deletes the stored file under the message's root directory, then keeps the attachment row
    // but clears its file reference by saving an empty file of size zero; any error is logged and
    // not thrown.
    try {
      MessageAttachment msgAttach = MessageAttachmentDbLoader.Default.getInstance().loadById(msgAttach_id);
      Id messageId = msgAttach.getParentMsgId();
      DiscussionBoardFileManager dMgr = (DiscussionBoardFileManager)FileSystemServiceFactory.getInstance().getFileManager(Message.DATA_TYPE);
      File dbDir = dMgr.getRootDirectory(course_id, messageId);
      File attachDir = new File(dbDir, msgAttach.getFile().getPath());
      FileUtil.delete(attachDir);

      // delete the attachment reference in msgAttach, and in the database
      msgAttach.setFile(new BbFile("", 0L));
      saveAttachment(msgAttach);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Error removing attachment", e);
    }
  }

  @Override
  public MessageCounts loadMessageCountsByThreadId(Id msgId, Id userId) throws Exception {
    return MessageDbLoader.Default.getInstance().loadMessageCountsByThreadId(msgId, userId);
  }

  /**
   * Adds a tag to this message
   *
   * @param messageId message to add tag to
   * @param tag the tag value
   * @throws blackboard.persist.PersistenceException
   * @throws ValidationException
   */
  @Override
  public void addTagToMessage(Id messageId, String tag) throws
          PersistenceException, ValidationException {
    // Wraps the single id so the one-message case shares the savepoint handling of
    // addTagToMessages.
    List<Id> ids = new ArrayList<>();
    ids.add(messageId);
    addTagToMessages(ids, tag);
  }
  
  /**
   * Adds a tag to the list of messages
   *
   * @param messageIds list of messages to add tag to
   * @param tag the tag value
   * @throws blackboard.persist.PersistenceException
   * @throws ValidationException
   */
  @Override
  public void addTagToMessages(List<Id> messageIds, String tag) throws
          PersistenceException, ValidationException {
    // The tag is resolved or created once, before the loop, and reused for every message.
    Tag t = getOrCreateTag(tag);

    for (Id messageId : messageIds) {
      try { 
        // Each insert runs under its own savepoint, so a failing insert rolls back only that row
        // and the remaining messages still get tagged; the failure is logged as an existing tag.
        DbUtil.callWithSavepointRollback(() -> {
          _msgTagDAO.persist(new MessageTag(messageId, t.getId()));
          return null;
        });
      }
      catch (PersistenceRuntimeException ex)
      {
        LogService logger = LogServiceFactory.getInstance();
        logger.logError("Message "+messageId.toExternalString()+" already has tag "+tag, ex);
      }
    }
  }

  /**
   * Removes a tag from this message.
   *
   * @param messageId message to remove tag from
   * @param tag the tag value
   * @throws PersistenceException
   * @throws ValidationException
   */
  @Override
  public void removeTagFromMessage(Id messageId, String tag) throws PersistenceException, ValidationException {
    // The tag is resolved through getOrCreateTag, so removing a tag value that does not exist yet
    // inserts it before the delete, which then matches no row.
    Tag t = getOrCreateTag(tag);
    _msgTagDAO.deleteByMessageIdAndTagId(messageId, t.getId());
  }

  @Override
  public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id userId, Id tagId, boolean loadTags) throws Exception {
    return MessageDbLoader.Default.getInstance().loadMessagesByForumIdAndTagIdWithStatus(forumId, userId, tagId, true, true, loadTags); 
  }

  /**
   * Gets the tag and if it doesn't exist, creates it.
   */
  private Tag getOrCreateTag(String tag) throws
          PersistenceException, ValidationException {
    // A KeyNotFoundException from the loader is the signal that the tag value is unknown, and the
    // new tag is persisted before being returned.
    Tag t = null;
    try {
      t = TagDbLoader.Default.getInstance().loadByTagValue(tag);
    } catch (KeyNotFoundException e) {
      t = new Tag(tag);
      TagDbPersister.Default.getInstance().persist(t);
    }
    return t;
  }

  @Override
  public boolean containsOnlyCalculatedUserNames(Collection<Message> messages) {
    // The flag is never changed, so the result is true unless some message lacks a calculated
    // name; an empty collection gives true.
    boolean isAnyUncalculated = true;
    for (Message msg : messages) {
      if (!msg.getIsCalculatedName()) {
        return false;
      }
    }
    return isAnyUncalculated;
  }
  
  @Override
  public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException{
    return MessageDbLoader.Default.getInstance().findPreviousAndNextThreadIdsInForum(forumId, threadId, userId);
  }
  
  @Override
  public Id getCourseId(Id messageId) throws PersistenceException {
    return MessageDbLoader.Default.getInstance().getCourseId(messageId);
  }

  @Override
  public boolean hasDeAnonymizableThreads( Id courseId ) throws PersistenceException {
    return MessageDbLoader.Default.getInstance().hasDeAnonymizableThreads( courseId );
  }

  @Override
  public void changeAuthorOfDeAnonymizableThreads( Id courseId, CourseMembership courseMembership ) throws PersistenceException {
    // The membership must belong to the given course, otherwise an IllegalArgumentException is
    // thrown before any author change is written.
    if ( !courseId.equals( courseMembership.getCourseId() ) ){
      final String message = "Course Member %s is not a member of the Course %s";
      throw new IllegalArgumentException( String.format( message, courseMembership.getId().toExternalString(),
                                                                  courseId.toExternalString() ) );
    }
    MessageDbPersister.Default.getInstance().changeAuthorOfDeAnonymizableThreads( courseMembership.getUser(), courseId );
  }

  @Override
  public void clearDeAnonymizableThreadsFlag( Id courseId ) throws PersistenceException {
    MessageDbPersister.Default.getInstance().clearDeAnonymizedThreadsFlag( courseId );
  }

  
  @Override
  public void saveEx(Course course, Message message, boolean allowForumGrading, boolean allowThreadGrading, Forum forum, boolean postUserActivity)
      throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, FileSystemException, IOException {
   
    // Delegates with events enabled.
    saveEx(course, message, allowForumGrading, allowThreadGrading, forum, postUserActivity, false);
    
  }
  
  @Override
  public void saveEx(Course course, Message message, boolean allowForumGrading, boolean allowThreadGrading, Forum forum, boolean postUserActivity, boolean suppressEvent)
      throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, IOException {
    // The message is saved first; user activity follows only if postUserActivity is set, and forum
    // must then be non-null because its properties are read.
    save(message, suppressEvent);
    
    if(postUserActivity) {
      String gradeHandle = null;
      ForumProperties fp = forum.getProperties();
      // Forum grading takes precedence over thread grading; with neither enabled the handle stays
      // null and firePostActivity does nothing.
      if (allowForumGrading) {
        // fire user activity
        gradeHandle = fp.getForumGradeLineitemPk();
      } else if (allowThreadGrading) {
        // fire user activity
        gradeHandle = getThreadGradeHandleForMessage(message);
      }

      // A null course skips the activity even when a grade handle was found.
      if (null != course) {
        firePostActivity(gradeHandle, course.getId());
      }
    }
  }
  
  /**
   * Fires the message read event for the forum, using the user, course and group of the current context.
   */
  public void fireReadActivity(Id forumId){
    Context context = ContextManagerFactory.getInstance().getContext();

    Id courseId = context.getCourseId();
    Id userId = context.getUserId();
    Id groupId = context.getGroupId();  
    
    // No message or thread is passed, only the forum, so the read event is forum-wide.
    MessageEventManager.Factory.getInstance().processMessageRead(userId, courseId, groupId, null, null, forumId);
    
  } 
  
  private void firePostActivity(String gradeHandle, Id courseId){

    // A null or empty handle means the message belongs to no graded item, so no activity is
    // posted.
    if (StringUtil.notEmpty(gradeHandle)) {
      InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      mgr.postUserActivity(courseId, gradeHandle, "post");
    }
  }

  private void firePostActivity(String gradeHandle, Id courseId, CourseMembership user){

    if (StringUtil.notEmpty(gradeHandle)) {
      InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      // Same as the other overload, but passes the given course membership, which may be null,
      // along to the activity manager.
      mgr.postUserActivity(courseId, gradeHandle, "post", user);
    }
  }
  

  private void fireDeleteActivity(String gradeHandle, Id courseId, 
      Id userId){

    // Withdraws the "post" activity for the given user; does nothing without a grade handle.
    if (StringUtil.notEmpty(gradeHandle)) {
      InteractiveActivityManager mgr = InteractiveActivityManagerFactory.getInstance();
      mgr.deleteUserActivity(courseId, gradeHandle, "post", userId, null);
    }
  }

  /**
   * Resolves the grade handle of the message's thread root; if the root has none, it follows the
   * root forum's conference group to its first group assignment, that content's link and, when the
   * link points at a forum, uses the handle of the first thread of that forum. Returns null when
   * nothing is found.
   */
  private String getThreadGradeHandleForMessage(Message message) throws KeyNotFoundException, PersistenceException {
    DiscussionBoardGradeManagerEx dbGgradeManager = DiscussionBoardGradeManagerExFactory.getInstance();
    Message top = getTopLevelMessage(message);
    // getTopLevelMessage returns null only for a null message, so a null message yields a null
    // handle here.
    if (top == null) {
      return null;
    }

    String uuid = dbGgradeManager.getThreadGradeHandle(top.getId());
    if (uuid == null) {
      // try to find gradebook item using content system
      Conference conference = ConferenceManagerFactory.getInstance().loadByForumId(top.getForumId());
      List<GroupAssignment> groupAssignments = GroupAssignmentManagerFactory.getInstance().getGroupAssignmentsByGroupIds(conference.getGroupId());
      // Only the first group assignment is considered, and only the first thread of the linked
      // forum.
      if (groupAssignments.size() > 0) {
        Content content = CourseContentManagerFactory.getInstance().getContent(groupAssignments.get(0).getContentId());
        if (content != null) {
          Link link = LinkDbLoader.Default.getInstance().loadByReferrerIdAndType(content.getId(), Link.ReferrerType.CONTENT);
          if (link.getReferredToType().equals(Link.ReferredToType.FORUM)) {
            List<Message> threads = MessageDbLoader.Default.getInstance().loadByForumId(link.getReferredToId());
            if (threads.size() > 0) {
              uuid = dbGgradeManager.getThreadGradeHandle(threads.get(0).getId());
            }
          }
        }
      }
    }
    return uuid;
  }
  
  /**
   * Loads the top level message by following the parent ids up to the first message without a parent.
   *
   * @param message
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  private Message getTopLevelMessage(Message message) throws KeyNotFoundException, PersistenceException {
    // Walks up one parent per database load, so a reply nested three levels deep costs three
    // loads; a null message returns null.
    Message top = message;
    while (top != null && top.getParentId() != null && top.getParentId().isSet()) {
      top = loadById(top.getParentId());
    }
    return top;
  }
  
  /**
   * Counts the messages per user, grouped by the given criteria.
   *
   * @param messageType the criteria whose column is grouped on
   * @param groupByValue the value the grouped column must equal, for example a forum id
   * @param queryParam filter on the participants, like first name, last name or user name
   * @param dateBefore to only count the replies before a certain date(optional,null to ignore)
   * @param userIds the users to count for
   * @param includeUnavailableParticipant whether unavailable group members are included
   * @param courseId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */

  @Override
  public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(Message.MessageGroupCriteria messageType,
                                                                                  Id groupByValue, String queryParam,
                                                                                  ISODate dateBefore,
                                                                                  List<Id> userIds,
                                                                                  boolean includeUnavailableParticipant, Id courseId)
      throws KeyNotFoundException, PersistenceException {
    // Passes a null role bucket, leaving role filtering to whatever the loader does with null.
    return loadMessageGroupByUserIdWhereColumnEquals(messageType, groupByValue, queryParam, dateBefore, userIds, null, includeUnavailableParticipant, courseId);
  }

  @Override
  public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(Message.MessageGroupCriteria messageType,
      Id groupByValue, String queryParam,
      ISODate dateBefore,
      List<Id> userIds,
      CourseMembership.RoleBucket roleBucket,
      boolean includeUnavailableParticipant, Id courseId)
          throws KeyNotFoundException, PersistenceException {
    // The criteria supply the column to group on; the loader returns one raw row of counts per
    // user, and the users are then loaded in a single batch and keyed by id.
    String groupByColumn = messageType.getGroupByColumnOnMsgMain();
    List<MessageGroupByUserIdWhereColumnEquals> rawDataList =
        MessageDbLoader.Default.getInstance().loadMessageGroupByUserIdWhereColumnEquals(groupByColumn, groupByValue,
            queryParam, dateBefore, userIds, roleBucket, courseId);

    List<Id> ids = rawDataList.stream().map(r -> r.getUserPk1()).collect(Collectors.toList());

    Map<Id, User> userMap =
        UserDbLoaderEx.Default.getInstance().loadUsersByIdList(ids).stream().collect(Collectors.toMap(BbObject::getId,
            Function.identity()));

    List<ReplyCountPerUser<User>> countUnits = new ArrayList<>();

    for (final MessageGroupByUserIdWhereColumnEquals tmp : rawDataList) {
      final Id userId = tmp.getUserPk1();
      // Each result row reads its user lazily from the batch map and refuses setData; if the batch
      // lacked that user, getData throws a PersistenceRuntimeException.
      ReplyCountPerUser<User> countUnit = new ReplyCountPerUser<User>(userId) {
        @Override
        public User getData() {
          return Optional.ofNullable(userMap.get(userId)).orElseThrow(() -> new PersistenceRuntimeException("Could not find user with id " + userId));
        }

        @Override
        public void setData(User user) {
          throw new java.lang.UnsupportedOperationException("Modification on read-only property \"data\"");
        }
      };
      // Null counts from the raw rows become zero, so every count field of a result row is set.
      countUnit.setCount(tmp.getCount() == null ? 0L : tmp.getCount().longValue());
      countUnit.setInitialPostCount(tmp.getInitialPostCount() == null ? 0L : tmp.getInitialPostCount().longValue());
      countUnit.setTopLevelReplyCount(tmp.getTopLevelReplyCount() == null ? 0L : tmp.getTopLevelReplyCount().longValue());
      countUnit
          .setSecondLevelReplyCount(tmp.getSecondLevelReplyCount() == null ? 0L : tmp.getSecondLevelReplyCount().longValue());
      countUnits.add(countUnit);
    }
    // Always include all students as long as they're in the discussion group, if group by forum
    if (messageType.equals(Message.MessageGroupCriteria.Forum)) {
      includeAllUsersIfInGroup(groupByValue, countUnits, queryParam, includeUnavailableParticipant, courseId);
    }
    return countUnits;
  }
  
  /**
   * Inject all the students who are members of the group associated with the forum.
   * 
   * @param forumId
   * @param countUnits
   * @param queryParam
   * @throws PersistenceException
   */
  private void includeAllUsersIfInGroup(Id forumId,
                                        List<ReplyCountPerUser<User>> countUnits,
                                        String queryParam,
                                        boolean includeUnavailableParticipant, Id courseId)
      throws PersistenceException {
    
    // Adjusts the caller's list in place: with a forum group, participants outside the group are
    // removed unless they are available instructors, and group students without posts are added
    // with zero counts. Without a conference or group the list is left as it is.
    ConferenceManager conferenceManager = ConferenceManagerFactory.getInstance();
    Conference conference = conferenceManager.loadByForumId(forumId);
    
    if (null != conference && null != conference.getGroupId()) {
      // Keeps only student memberships, and of those only available ones unless unavailable
      // participants are requested.
      List<CourseMembership> courseMembershipsInGroup = conferenceManager.loadUsersByGroupIdAndUserFilter(conference.getGroupId(), queryParam);
      // only keep students, and only available ones unless unavailable participants are included
      courseMembershipsInGroup = courseMembershipsInGroup.stream().filter(
                                     cm -> (cm.getIsAvailable() || includeUnavailableParticipant )
                                        && cm.getRole().equals(CourseMembership.Role.STUDENT))
                                     .collect( Collectors.toList());
     
      // collect a set of all users in the discussion board group
      Set<User> usersInGroup = courseMembershipsInGroup.stream().map(cm -> cm.getUser()).collect( Collectors.toCollection( LinkedHashSet::new )) ;
      //collect a set of users to make the diff easier
      Set<User> usersAsParticipants = countUnits.stream().map(cu -> cu.getData()).collect( Collectors.toCollection( LinkedHashSet::new ));
      // participants who are not in the group
      Set<User> excludedParticipants = Sets.difference(usersAsParticipants, usersInGroup);
      // group members who are not participants
      Set<User> nonParticipants =  Sets.difference(usersInGroup, usersAsParticipants) ;

      // get all instructor;
      Set<Id> instructUsers = getInstuctorUsers( courseId );
      
      // The iterator removes rows in place because the list is the one the caller returns.
      Iterator<ReplyCountPerUser<User>> iter = countUnits.iterator(); 
      while ( iter.hasNext()) {
        User replyCountUser = iter.next().getData();
        if (excludedParticipants.contains(replyCountUser) &&
            !instructUsers.contains( replyCountUser.getId() )){
          iter.remove();
        }
      }
      
      for(User user : nonParticipants ) {
        
        // Rows for non-participants carry the User directly and start every count at zero.
        ReplyCountPerUser<User> countUnit = new ReplyCountPerUser<>(user.getId());
        countUnit.setData( user );
        countUnit.setCount(0L);
        countUnit.setInitialPostCount(0L);
        countUnit.setSecondLevelReplyCount(0L);
        countUnit.setTopLevelReplyCount(0L);
        countUnits.add(countUnit);
      }
    }
  }

  /**
   * Collects user ids of available course members with the instructor flag; unavailable
   * instructors are not protected from removal.
   */
  private Set<Id> getInstuctorUsers(Id courseId) throws KeyNotFoundException, PersistenceException {
    return CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndInstructorFlag( courseId )
                                                          .stream()
                                                          .filter(CourseMembership::getIsAvailable)
                                                          .map(CourseMembership::getUserId)
                                                          .collect( Collectors.toSet());
  }

  @Override
  public List<Message> loadImmediateChildrenByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadImmediateChildrenByMessageId(parentId);
  }
  
  @Override
  public void saveMessageAndAttachment(Message message) throws PersistenceException, KeyNotFoundException, ValidationException {
    // Defaults: no user activity, events enabled, no course.
    saveMessageAndAttachment(message, false, false, null);
  }
  
  @Override
  public void saveMessageAndAttachment(Message message, boolean fireUserActivity, boolean suppressEvent,
      final Id courseId) throws PersistenceException, KeyNotFoundException, ValidationException {
    
    // Captured before saving, since saving can change the id and starting lifecycle this tests.
    final boolean isNewlyPosted = !Id.isValidPkId( message.getId() ) || wasDraft( message);
    // Saved with events suppressed so the single event below fires only after the attachment is
    // linked and stored.
    save( message, true );
    
    if (message.getAttachment() != null) {
      // Links the attachment to the message id, which a new message only has after the save above.
      message.getAttachment().setParentMsgId(message.getId());
      saveAttachment(message.getAttachment());
    }
    if (!suppressEvent)
     fireMessageEvent( message, isNewlyPosted );
    
    if (fireUserActivity) {
      String gradeHandle = getThreadGradeHandleForMessage(message);
      // Uses the courseId argument, which the one-argument overload passes as null.
      firePostActivity(gradeHandle, courseId);
    }
    
  }
  
  /**
   * Enters an event in the database based on the action just done with a message.
   * @param message
   * @param isNewlyPosted - true if the message was just posted for the first time
   */
  @Override
  public void fireMessageEvent( final Message message, boolean isNewlyPosted ) {
      // Picks one event: a draft always gives a draft-saved event, otherwise newly posted gives
      // created or posted, a deleted lifecycle gives deleted, and anything else gives updated,
      // with top-level messages and replies using separate event types. For example, a published
      // former draft reply with isNewlyPosted true gives a reply-posted event.
      boolean isDraft = message.getLifecycle().equals( Message.MessageLifecycle.DRAFT );
      // The event actor and location come from the current context, not from the message's author.
      Context context = ContextManagerFactory.getInstance().getContext();
      Id courseId = context.getCourseId();
      Id userId = context.getUserId();
      Id groupId = context.getGroupId();
      
      if ( message.isTopLevelMessage() )
      {
        if ( isDraft )
        {
          MessageEventManager.Factory.getInstance().processMessageDraftSaved( userId, courseId, groupId, message, null );
        }
        // Is a new post and the message is not a draft.
        else if ( isNewlyPosted )
        {
          MessageEventManager.Factory.getInstance().processMessageCreated( userId, courseId, groupId, message, null );
        }
        else if (message.getLifecycle() == Message.MessageLifecycle.DELETED) { 
          MessageEventManager.Factory.getInstance().processMessageDeleted( userId, courseId, groupId, message, null );
        } else
        {
          MessageEventManager.Factory.getInstance().processMessageUpdated( userId, courseId, groupId, message, null );
        }
      }
      else
      {
        if ( isDraft )
        {
          MessageEventManager.Factory.getInstance().processReplyDraftSaved( userId, courseId, groupId, message, null );
        }
        // Is a new post   
        else if ( isNewlyPosted )
        {
          MessageEventManager.Factory.getInstance().processReplyPosted( userId, courseId, groupId, message, null );
        }
        else if (message.getLifecycle() == Message.MessageLifecycle.DELETED ) { 
          MessageEventManager.Factory.getInstance().processReplyDeleted( userId, courseId, groupId, message, null );
        } else
        {
          MessageEventManager.Factory.getInstance().processReplyUpdated( userId, courseId, groupId, message, null );
        }
      }
  }
  
  
  /**
   * A message counts as a former draft only if its starting lifecycle was DRAFT; a null starting
   * lifecycle gives false.
   */
  private boolean wasDraft(final Message message) {
    boolean wasDraft = false;

    Message.MessageLifecycle starting = message.getStartingLifecycle();
    if (starting != null) {
      wasDraft = starting.equals(Message.MessageLifecycle.DRAFT);
    }

    return wasDraft;
  }
  
  @Override
  public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId)
      throws PersistenceException, KeyNotFoundException {
    return MessageDbLoader.Default.getInstance().loadAllChildrenIdsWithUserIdsByMessageId(parentId);
  }
  
  @Override
  public long loadCountByMessageId(Id messageId)
      throws PersistenceException{
    return MessageDbLoader.Default.getInstance().loadCountByMessageId(messageId);
  }

  @Override
  public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id msgId, Id userId)
          throws KeyNotFoundException, PersistenceException {
    // Restricts the children to published and deleted messages, leaving out other lifecycles such
    // as drafts.
    Set<Message.MessageLifecycle> lifecycles = Stream.of(Message.MessageLifecycle.PUBLISHED, Message.MessageLifecycle.DELETED).collect(Collectors.toSet());
    return loadChildren(forumId, msgId, userId, lifecycles);
  }

  @Override
  public List<Message> loadChildren(Id forumId, Id msgId, Id userId, Set<Message.MessageLifecycle> lifecycles)
          throws KeyNotFoundException, PersistenceException {
    return MessageDbLoader.Default.getInstance().loadChildren(forumId, msgId, userId, lifecycles);
  }

  @Override
  public List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id forumId, Id userId)
      throws PersistenceException {
   return MessageDbLoader.Default.getInstance().loadImmediateChildrenWithStatusAndCounts(messageId, forumId, userId);
  }

  @Override
  public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException {
    return MessageDbLoader.Default.getInstance().loadMessageCountsByForumId(forumId, userId);

  }
  
  @Override
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId)
      throws PersistenceException {

    return MessageDbLoader.Default.getInstance()
        .loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(forumId, groupId);
  }
  
  @Override
  public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId)
      throws PersistenceException {

    return MessageDbLoader.Default.getInstance()
        .loadFirstAndOtherLevelReplyMessageCountsByForumId(forumId, userId);

  }
  
   
  @Override
  public boolean truncateThread(Id messageId) throws PersistenceException, ValidationException {
    // Each id from the loader is removed separately without deleting gradable items; the result is
    // true when at least one id was returned.
    List<Id> messageIdList = MessageDbLoader.Default.getInstance().loadSubThreeLevelMessageIdsFromMessageId(messageId);
    for (Id msgId : messageIdList) {
      removeMessageById(msgId);
    }
    return !messageIdList.isEmpty();
  }
  
  
  @Override
  public void deleteFilesAttachedToPosts(Id crsId, List<Id> msgIds) {
    // Files are removed message by message; an exception from one message stops the loop, leaving
    // later messages' files in place.
    for(Id msgId : msgIds) {
      deleteSinglePostAttachedFiles(crsId,msgId);
    }
  }
  
  @Override
  @SuppressWarnings({"PMD.UncommentedEmptyConstructor", "unused"})
  public void removeMessage(Message message, boolean  fireUserActivity, boolean deleteGradableItem, Id courseId)
      throws PersistenceException, ValidationException {
    
    // The grade handle and immediate replies are gathered before the delete, because they have to
    // be loaded while the message still exists.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    String gradeHandle = this.getThreadGradeHandleForMessage(message);
    Id userId = message.getUserId();

    List<Message> replies = loadImmediateChildrenByMessageId(message.getId());
    
    this.removeMessageById(message.getId(), deleteGradableItem);
    
    MessageEventManager messageEventManager = MessageEventManager.Factory.getInstance();
    // Deleted events go to the message and its immediate replies only, not to deeper replies, with
    // the context user as actor.
    messageEventManager.processMessageDeleted(ctx.getUserId(), courseId, ctx.getGroupId(), message, null);
    for (Message reply : replies) {
      messageEventManager.processMessageDeleted(ctx.getUserId(), courseId, ctx.getGroupId(), reply, null);
    }
    
    if (fireUserActivity) {
      // Withdraws the post activity for the author and for each immediate reply author, all under
      // the thread's grade handle.
      fireDeleteActivity(gradeHandle, courseId, userId);
      for (Message reply : replies) {
        fireDeleteActivity(gradeHandle, courseId, reply.getUserId());
      }
    }
  }


  @Override
  public void removeMessageById(Id id, boolean deleteGradableItem) throws PersistenceException {
    try {
      
      // Update the user activity for the removed message.
      DiscussionScoreProviderTool.updateUserActivityForSingleMessageRemoval(id);
      
      // Collects every descendant id plus the message's own id so their stored files can be
      // cleaned up after the row is deleted.
      Set<Id> childMessageIds = loadAllChildrenIdsWithUserIdsByMessageId(id).keySet();
      List<Id> childMsgIdList = new ArrayList<>(childMessageIds);
      childMsgIdList.add(id);

      // Find the course of the message for deleteById, falling back to the system course.
      Id courseId = getCourseId(id);
      // A message with no course falls back to the system course, so the delete and file cleanup
      // still get a course id.
      if (courseId == null) {
        
        courseId = CourseDbLoader.Default.getInstance().
            loadSystemCourse().getId();
      }
      

      // Gradable items are removed only for top-level messages; for a reply the flag is cleared,
      // and the message is loaded only when the flag was set.
      if (deleteGradableItem && Id.isValid(loadById(id).getParentId())) {
        deleteGradableItem = false;
      }
      if (deleteGradableItem) {
        DiscussionBoardGradeManagerExFactory.getInstance().deleteGradableItemByThreadId(id);
      }    

      // The row is deleted before file cleanup, so a file-system failure in cleanup throws after
      // the row is already gone.
      MessageDbPersister.Default.getInstance().deleteById(id, courseId);
      deleteFilesAttachedToPosts(courseId, childMsgIdList);
    } catch (KeyNotFoundException e) {
      //If post got deleted that means no need to delete the record
    }

  }
  
  
  @Override
  @SuppressWarnings({"PMD.UncommentedEmptyConstructor", "unused"})
  public void removeMessageById(Id id) throws PersistenceException {

    // Removes without touching gradable items.
    removeMessageById(id, false);
  }
  
  /**
   * Deletes the message's root directory on disk, then the course private document stored under
   * "db/" plus the message's external id; a missing document is ignored, while file-system and
   * persistence failures are rethrown as unchecked DiscussionboardException.
   */
  private void deleteSinglePostAttachedFiles(Id crsId, Id msgId) {
    try {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      DiscussionBoardFileManager dMgr= 
        (DiscussionBoardFileManager) fss.getFileManager(Message.DATA_TYPE);
      File dbDir = dMgr.getRootDirectory(crsId, msgId);
      FileUtil.delete(dbDir);
      
      //Delete the corresponding course document and its content system references.
      
      Course crs = CourseDbLoader.Default.getInstance().loadById(crsId);
      try{
        String location = "db/" + msgId.getExternalString();
        ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().removeResource(crs, location);
      }catch(KeyNotFoundException e){
        // no resource to remove
      }

      
    } catch (FileSystemException e) {
      throw new DiscussionboardException("error in singlePostRemove",e);
    } catch (PersistenceException e) {
      throw new DiscussionboardException("error in removing post's attached file's reference in the content system",e);
    } 
  }

  @Override
  public int loadCountByForumId(final Id forumId, final boolean excludeThreads) throws PersistenceException {
    return MessageDbLoader.Default.getInstance().loadCountByForumId(forumId, excludeThreads);
  }

  @Override
  public int loadDraftMessageCount(Id userId, Message.MessageGroupCriteria messageType, Id groupByValue,
      ISODate dateBefore) throws KeyNotFoundException,
      PersistenceException {
    return MessageDbLoader.Default.getInstance().loadDraftMessageCount(messageType, groupByValue, dateBefore, userId);
  }

  @Override
  public void fireMessageGradeUserActivity(Id courseId, Id msgId) throws PersistenceException, KeyNotFoundException {
    // Course memberships are keyed by user id so each reply author can be looked up quickly.
    List<CourseMembership> memberships = ConferenceManagerFactory.getInstance().loadUsersByCourseId(courseId); 
    Map<Id, CourseMembership> msMap = 
        memberships.stream().collect(Collectors.toMap(cm -> cm.getUser().getId(), Functions.<CourseMembership>identity()));

    // Only the ids returned for the children are used; unlike removeMessageById, msgId itself is
    // not added to this list.
    Set<Id> childMsgIds = loadAllChildrenIdsWithUserIdsByMessageId(msgId).keySet();
    
    List<Id> childMsgIdList = new ArrayList<>(childMsgIds);

    List<Message> childMessages = MessageDbLoader.Default.getInstance().loadMessagesByMsgIdsWithStatus(childMsgIdList, ContextManagerFactory.getInstance().getContext().getUserId(), false, false, false);
    // All reply activity is posted under the grade handle of msgId's thread.
    String gradeHandle = DiscussionBoardGradeManagerExFactory.getInstance()
      .getThreadGradeHandle(msgId);
    
    childMessages.forEach(m -> {
      // Authors with no membership in the map get a null membership passed to the activity call.
      CourseMembership cm =  msMap.containsKey(m.getUserId()) ? msMap.get(m.getUserId()) : null;
      firePostActivity(gradeHandle, courseId, cm);
    });
    
  }

}
