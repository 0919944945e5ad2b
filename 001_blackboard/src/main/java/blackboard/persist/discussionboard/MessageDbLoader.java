/*
 * Declares the reads of discussion posts: single posts, thread tops and replies by id, by forum,
 * thread, conference, link ref id or search, and counts of posts, drafts and threads, many with
 * the user's read status. Most reads come in pairs, one form that also takes a JDBC Connection
 * from the caller. Many overloads are told apart only by how many positional boolean flags they
 * take, or by the type of one argument. The nested Default class returns the implementation that
 * the persistence manager registers under TYPE.
 */
package blackboard.persist.discussionboard;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership.RoleBucket;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.Message.MessageGroupCriteria;
import blackboard.data.discussionboard.Message.MessageLifecycle;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.data.discussionboard.MessageIndicator;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.rest.util.ISODate;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads discussion board messages (threads and replies) and the counts and states around them.
 */
public interface MessageDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "MessageDbLoader";

  /**
   * The first form of a chain of overloads that adds, in order, a Connection, then bHeavy, then
   * bDeep.
   */
  Message loadById(Id id) throws KeyNotFoundException, PersistenceException;

  Message loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  Message loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * The flags come as bHeavy then bDeep here, but loadByForumId with flags takes bDeep then
   * bHeavy; both are boolean, so a swapped call compiles and silently flips them.
   */
  Message loadById(Id id, Connection con, boolean bHeavy, boolean bDeep) throws KeyNotFoundException, PersistenceException;

  Message loadTopThreadById(Id id) throws KeyNotFoundException, PersistenceException;

  Message loadTopThreadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Only a form with a Connection is declared for this read.
   */
  BbList<Message> loadResponsesById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  BbList<Message> loadByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException;

  List<Message> loadImmediateChildrenByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException;

  List<Message> loadImmediateChildrenByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException;

  /**
   * Unlike the all-children read below, immediate children with user ids are only declared with a
   * Connection.
   */
  Map<Id, Id> loadImmediateChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException;

  Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException;

  Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con) throws PersistenceException, KeyNotFoundException;

  /**
   * Returns just the Id; the course-scoped loadThreadByLinkRefId below returns the whole Message.
   */
  Id loadThreadIdByLinkRefId(Id courseId, String linkRefId) throws PersistenceException;

  List<Message> loadAllPotentialMessageListByCourseId(Id courseId) throws PersistenceException;

  /**
   * The grade center util calls this form and reads a null result as "no thread for this link".
   */
  Message loadThreadByLinkRefId(Id courseId, String linkRefId) throws PersistenceException;

  /**
   * Takes no course id, unlike the overload above.
   */
  Message loadThreadByLinkRefId(String linkRefId) throws PersistenceException;

  BbList<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  BbList<Message> loadAllByForumId(Id forumId, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Flag order is bDeep then bHeavy, the reverse of loadById.
   */
  BbList<Message> loadByForumId(Id forumId, Connection con, boolean bDeep, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a boxed Integer, while the other plain counts here return int or long.
   */
  Integer loadModifiedSinceCountByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException;

  List<Message> loadModifiedSinceByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException;

  List<Message> loadTreeWithStatus(Id messageId, Id userId) throws PersistenceException;

  List<Message> loadTreeWithStatus(Id messageId, Id userId, Connection con) throws PersistenceException;

  Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws PersistenceException;

  /**
   * Returns an Id array; the form below is the same read with a Connection.
   */
  Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException;

  Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId, Connection con) throws PersistenceException;

  List<Message> loadWithStatusByIdsAndUserId(Id[] messageIds, Id userId, Connection con) throws PersistenceException;

  Message loadWithStatusByIdAndUserId(Id messageId, Id userId, Connection con) throws PersistenceException;

  /**
   * Takes the ids as one String, while loadMessagesByMsgIdsWithStatus takes a List of Id.
   */
  List<Message> collectMessagesByIds(String ids) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByIds(String ids, Connection con) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id, Connection con) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id, Connection con) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByThreadId(Id thread_id) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesByThreadId(Id thread_id, Connection con) throws PersistenceException, KeyNotFoundException;

  /**
   * Here the date bounds are Strings; the search with status further down also has a Calendar
   * form.
   */
  List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date, String scope_level, Id scope_pk1) throws PersistenceException, KeyNotFoundException;

  List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date, String scope_level, Id scope_pk1, Connection con) throws PersistenceException, KeyNotFoundException;

  /**
   * Declares List<?>, so the element type is not fixed by the signature and callers must cast.
   */
  List<?> loadThreadWithStatus(Id forumId, Id userId) throws PersistenceException;

  List<?> loadThreadWithStatus(Id forumId, Id userId, Connection con) throws PersistenceException;

  /**
   * The forum status reads differ only by count of booleans: four or five, with or without a
   * Connection. Adding or dropping one flag at a call site picks the other overload and shifts
   * every later flag by one, still compiling.
   */
  List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean unreadRepliesToMeOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean unreadRepliesToMeOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  /**
   * Same pattern as the forum reads: four booleans without repliesToMeOnly, five with it, each
   * with and without a Connection.
   */
  List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean repliesToMeOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean repliesToMeOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  /**
   * Takes a list of thread ids together with their forum id.
   */
  List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword, String startDate, String endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags) throws PersistenceException;

  List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword, String startDate, String endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  /**
   * The Calendar form exists only with a Connection. It has the same arity as the String form
   * above, so passing null literals for both dates is an ambiguous call and does not compile; cast
   * the nulls to choose one.
   */
  List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword, Calendar startDate, Calendar endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con) throws PersistenceException;

  /**
   * The form below adds a Connection.
   */
  List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments, boolean loadTags, boolean flagRollup) throws PersistenceException;

  List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments, boolean loadTags, boolean flagRollup, Connection con) throws PersistenceException;

  List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId) throws PersistenceException;

  List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId, Connection con) throws PersistenceException;

  /**
   * Same parameter list as loadImmediateChildrenWithStatusAndCounts below, under a different name.
   */
  List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId) throws PersistenceException;

  List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id forumId, Id userId) throws PersistenceException;

  List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId, Connection con) throws PersistenceException;

  List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic) throws PersistenceException;

  List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic, Connection con) throws PersistenceException;

  List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic) throws PersistenceException;

  List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody, boolean includeTopic, Connection con) throws PersistenceException;

  /**
   * Returns a single Message for a forum and link ref id.
   */
  Message loadByForumIdAndLinkRefId(Id forumId, String linkRefId) throws PersistenceException;

  List<Message> loadByForumIdAndGradeColumnDeletedStatus(Id forumId, boolean deleted) throws PersistenceException;

  /**
   * Takes the course id plus an array of post ids, unlike the forum-based read above.
   */
  List<Message> loadByMessageIdsAndGradeColumnDeletedStatus(Id courseId, Id[] messageIds, boolean deleted) throws PersistenceException;

  /**
   * Returns a primitive int.
   */
  int loadThreadCountsByForumId(Id forumId, Connection con) throws PersistenceException;

  int loadThreadCountsByForumId(Id forumId) throws PersistenceException;

  boolean hasDeAnonymizableThreads(Id courseId) throws PersistenceException;

  /**
   * Returns long, while the other primitive counts here return int.
   */
  long loadCountByMessageId(Id messageId) throws PersistenceException;

  List<Id> loadSubThreeLevelMessageIdsFromMessageId(Id messageId) throws PersistenceException;

  /**
   * Along with loadMessageChildrenStats, the only method here that declares no checked exception,
   * so callers need no handler for PersistenceException.
   */
  Id getCourseId(Id messageId);

  int loadCountByForumId(Id forumId, boolean excludeThreads) throws PersistenceException;

  int loadCountByContentIds(List<Id> contentIds, boolean excludeThreads) throws PersistenceException;

  /**
   * Returns nothing; it takes the Message and the user id.
   */
  void fillChildrenStats(Message message, Id userId) throws PersistenceException;

  /**
   * Returns a map keyed by Id, each value a map from String to Integer, for the given ids in the
   * forum.
   */
  Map<Id, Map<String, Integer>> loadMessageChildrenStats(Id forumId, List<Id> messageIds, Id userId);

  /**
   * Static accessor for the registered loader.
   */
  /** The forum's posts in the lifecycle. */
  BbList<Message> loadByForumIdAndLifeCycle( Id forumId, MessageLifecycle ml ) throws KeyNotFoundException,
    PersistenceException;

  /** The direct replies to the post in one of the lifecycles, with the user's read states. */
  List<Message> loadChildren( Id forumId, Id msgId, Id userId, Set<MessageLifecycle> lifecycles )
    throws KeyNotFoundException, PersistenceException;

  /** How many published posts the thread holds and how many of them the user has read. */
  MessageCounts loadMessageCountsByThreadId( Id threadId, Id userId ) throws PersistenceException;

  /** How many published posts the forum holds and how many of them the user has read. */
  MessageCounts loadMessageCountsByForumId( Id forumId, Id userId ) throws PersistenceException;

  /**
   * Counts by group id; the method below counts by user id with the same parameter types.
   */
  FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup( Id forumId, Id groupId )
    throws PersistenceException;

  /**
   * Both parameters are Id, so a call meant for the group form with a group id compiles here too;
   * the method name is what tells them apart.
   */
  FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId( Id forumId, Id userId )
    throws PersistenceException;

  /**
   * The per-author post counts of the posts whose groupByColumn (forum or thread column of
   * msg_main) equals the value, optionally filtered by a name search, a due date, users or a role
   * bucket of the course.
   */
  List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals( String groupByColumn,
                                                                                      Id groupByValue, String q,
                                                                                      ISODate dueDate,
                                                                                      List<Id> userList,
                                                                                      RoleBucket roleBucket,
                                                                                      Id courseId )
    throws KeyNotFoundException, PersistenceException;

  /** How many drafts the user has in the forum or thread, optionally only those before the date. */
  int loadDraftMessageCount( MessageGroupCriteria groupByColumn, Id groupByValue, ISODate dateBefore, Id userId )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Same lifecycle read with a Connection.
   */
  BbList<Message> loadByForumIdAndLifeCycle( Id forumId, MessageLifecycle ml, Connection con )
    throws KeyNotFoundException, PersistenceException;

  /**
   * The form without a lifecycle set.
   */
  List<Message> loadChildren( Id forumId, Id msgId, Id userId ) throws KeyNotFoundException, PersistenceException;

  /**
   * The conference-level counterpart of the forum and thread counts; the next form adds a
   * Connection.
   */
  MessageCounts loadMessageCountsByConferenceId( Id conferenceId, Id userId ) throws PersistenceException;

  MessageCounts loadMessageCountsByConferenceId( Id conferenceId, Id userId, Connection con )
    throws PersistenceException;

  /**
   * Connection form of the forum counts above.
   */
  MessageCounts loadMessageCountsByForumId( Id forumId, Id userId, Connection con ) throws PersistenceException;

  /**
   * Connection form of the thread counts above.
   */
  MessageCounts loadMessageCountsByThreadId( Id threadId, Id userId, Connection con ) throws PersistenceException;

  /** The counts over the posts whose ids the comma-separated list gives. */
  MessageCounts loadMessageCountsByMsgIds( String msgIds, Id userId ) throws PersistenceException;

  /**
   * String form with a Connection.
   */
  MessageCounts loadMessageCountsByMsgIds( String msgIds, Id userId, Connection con ) throws PersistenceException;

  /**
   * The List of Id forms sit beside the String forms; a null literal for msgIds matches both, so
   * the call is ambiguous and must be cast.
   */
  MessageCounts loadMessageCountsByMsgIds( List<Id> msgIds, Id userId ) throws PersistenceException;

  /**
   * List form with a Connection.
   */
  MessageCounts loadMessageCountsByMsgIds( List<Id> msgIds, Id userId, Connection con ) throws PersistenceException;

  /**
   * Connection form of the group-based reply counts.
   */
  FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup( Id forumId, Id groupId,
                                                                                          Connection con )
    throws PersistenceException;

  /**
   * Connection form of the user-based reply counts.
   */
  FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId( Id forumId, Id userId,
                                                                                  Connection con )
    throws PersistenceException;

  /** As the variant with a role bucket, without one. */
  List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals( String groupByColumn,
                                                                                      Id groupByValue, String q,
                                                                                      ISODate dueDate,
                                                                                      List<Id> userList,
                                                                                      Id courseId )
    throws KeyNotFoundException, PersistenceException;

  /** All posts of the forum, replies listed under their parents. */
  DataList<Message> loadMessageTreeByForumId( Id forumId, Connection con ) throws PersistenceException;

  /**
   * Only a form with a Connection is declared; it returns a DataList like the tree read above.
   */
  DataList<Message> loadTopThreadsByForumId( Id forumId, Connection con ) throws PersistenceException;

  /** The user's thread starts in the forum in one of the lifecycles. */
  List<Message> loadTopByForumIdAndUsrIdAndLifeCycle( Id forumId, Id userId, List<MessageLifecycle> mls )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Connection form; the lifecycles are a List here, while loadChildren takes a Set.
   */
  List<Message> loadTopByForumIdAndUsrIdAndLifeCycle( Id forumId, Id userId, List<MessageLifecycle> mls,
                                                      Connection con )
    throws KeyNotFoundException, PersistenceException;

  /**
   * Takes one lifecycle, unlike the List taken by the reads above, and returns an int.
   */
  int loadTopCountByForumIdAndUsrIdAndLifeCycle( Id forumId, Id userId, MessageLifecycle ml )
    throws KeyNotFoundException, PersistenceException;

  /** What is new or unread for the user in each forum of the course. */
  List<MessageIndicator> loadIndicatorsByCourseId( Id courseId, Id userId, boolean isDesigner )
    throws PersistenceException;

  /**
   * Holds only the static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Declares PersistenceException because the lookup through the persistence manager can throw
     * it.
     */
    public static MessageDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Casts whatever is registered under TYPE; anything that does not implement this interface
      // fails with ClassCastException.
      return (MessageDbLoader) pm.getLoader(MessageDbLoader.TYPE);
    }
  }
}
