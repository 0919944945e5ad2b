/*
 * Declares the public, prerelease contract for discussion-board messages. It loads single
 * messages, threads, children and unread sets with per-user status, saves messages with or without
 * notification, and removes messages and attachments. It also fires message events and counts
 * replies and drafts by forum, thread, group or user. Most methods key on persistence Ids and
 * declare PersistenceException; getParentBody, containsOnlyCalculatedUserNames and
 * fireMessageEvent declare none.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.ReplyCountPerUser;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.rest.util.ISODate;
import blackboard.util.lang.Prerelease;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@PublicAPI
@Prerelease
public interface MessageManager {

    public Message loadById(Id messageId) throws PersistenceException, KeyNotFoundException;

    public Message loadTopThreadById(Id messageId) throws PersistenceException, KeyNotFoundException;

    /**
     * Takes an already-loaded Message instead of an Id; both top-thread loaders may throw
     * KeyNotFoundException.
     */
    public Message loadTopThreadByMessage(Message message) throws PersistenceException, KeyNotFoundException;

    public Message loadWithStatus(Id messageId, Id userId) throws PersistenceException, KeyNotFoundException;

    public Message fillChildrenStats(Message message, Id userId) throws PersistenceException;

    /**
     * Returns a nested map whose outer key is an Id and whose inner map goes from String keys to
     * Integer values, for the given forum, list of thread Ids and user.
     */
    public Map<Id,Map<String,Integer>> loadMessageChildrenStats(Id forumId, List<Id> threadIds, Id userId) throws PersistenceException;

    public List<Message> loadByForumIdAndLifecycle(Id forumId, Message.MessageLifecycle lifecycle) throws PersistenceException, KeyNotFoundException;

    public void save(Message message) throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * Same as save(Message) plus a flag named updateHierarchyLevel; the one-argument form does not
     * expose that choice.
     */
    public void save(Message message, boolean updateHierarchyLevel)
        throws ValidationException, PersistenceException, KeyNotFoundException;

    public void saveEx(Course course, Message message, boolean includeOriginalMessage,
                       boolean appendToMessage, Forum forum, boolean sendNotification)
        throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException,
               FileSystemException, IOException;

    /**
     * Adds headerPlacementCorrected just before sendNotification; with four boolean parameters, a
     * swapped argument compiles silently, so check positions against these signatures.
     */
    public void saveEx(Course course, Message message, boolean includeOriginalMessage,
                       boolean appendToMessage, Forum forum, boolean headerPlacementCorrected,
                       boolean sendNotification)
        throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException,
               FileSystemException, IOException;

    /**
     * This overload declares KeyNotFoundException; the two-argument removeMessageById further down
     * declares only PersistenceException.
     */
    public void removeMessageById(Id id) throws PersistenceException, KeyNotFoundException;

    /**
     * Deprecated; takes all Ids in one String, while collectMessagesWithStatusByStringIds takes a
     * String array plus a user Id and a sort flag.
     */
    @Deprecated
    public List<Message> collectMessagesByIds(String messageIds) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectMessagesWithStatusByStringIds(String[] threadIds, Id userId, boolean sortForExport) throws PersistenceException, KeyNotFoundException;

    public MessageAttachment loadAttachment(Id attachmentId) throws PersistenceException, KeyNotFoundException;

    public List<MessageAttachment> loadAttachments(Id[] attachmentIds) throws PersistenceException, KeyNotFoundException;

    public void removeAttachment(Id attachmentId) throws PersistenceException, KeyNotFoundException;

    /**
     * Declares no checked exception and returns a String rather than a Message.
     */
    public String getParentBody(Message message);

    public List<Message> collectMessagesWithStatusByThreadId(Id threadId, Id userId, boolean removeNewFirst) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIDs, Id forumId, Id userId, boolean sortForExport) throws PersistenceException, KeyNotFoundException;

    public List<Message> loadImmediateChildrenByMessageId(Id messageId) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectMessagesByThreadId(Id threadId) throws PersistenceException, KeyNotFoundException;

    public List<Message> loadUnreadByForum(Id forumId, Id userId) throws PersistenceException, KeyNotFoundException;

    public List<Message> loadAllByForum(Id forumId) throws PersistenceException, KeyNotFoundException;
    
    /**
     * These four collectors take the user Id first and the forum or thread Id second, the reverse
     * of loadUnreadByForum; swapping two Id arguments still compiles.
     */
    public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndForumId(Id userId, Id forumId, boolean includeHierarchy) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, boolean includeHierarchy) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectUnreadMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean includeHierarchy) throws PersistenceException, KeyNotFoundException;

    public List<Message> collectUnreadRepliesToMeMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean includeHierarchy) throws PersistenceException, KeyNotFoundException;

    /**
     * Takes any Collection of messages, not only a List, and declares no checked exception.
     */
    public boolean containsOnlyCalculatedUserNames( Collection<Message> messageItr);

	/**
	 * Deprecated overload without the CourseMembership.RoleBucket parameter; the replacement
	 * inserts role between userIds and singleDiscussions.
	 */
	@Deprecated
	public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(
			Message.MessageGroupCriteria hasAttachment, Id courseId, String columnName, ISODate isoDate,
			List<Id> userIds, boolean singleDiscussions, Id excludeGroupId)
			throws KeyNotFoundException, PersistenceException;

    public List<ReplyCountPerUser<User>> loadMessageGroupByUserIdWhereColumnEquals(
			Message.MessageGroupCriteria hasAttachment, Id courseId, String columnName, ISODate isoDate,
			List<Id> userIds, CourseMembership.RoleBucket role, boolean singleDiscussions, Id excludeGroupId)
			throws KeyNotFoundException, PersistenceException;

    /**
     * Returns nothing and declares no checked exception, so a caller gets no failure signal
     * through this signature.
     */
    public void fireMessageEvent(Message message, boolean fireAsynchronously);

    public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id messageId) throws PersistenceException, KeyNotFoundException;

    /**
     * Returns a long, while loadCountByForumId returns an int.
     */
    public long loadCountByMessageId(Id id) throws PersistenceException;

    public List<Message> loadChildrenByForumIdMessageIdAndUserId(Id forumId, Id messageId, Id userId) throws KeyNotFoundException, PersistenceException;

    /**
     * Same first three parameters as the previous loader, plus a Set of Message.MessageLifecycle
     * values.
     */
    public List<Message> loadChildren(Id forumId, Id messageId, Id userId, Set<Message.MessageLifecycle> lifecycles) throws KeyNotFoundException, PersistenceException;

    public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException;

    /**
     * Returns a boolean and may throw ValidationException as well as PersistenceException.
     */
    public boolean truncateThread(Id messageId)throws PersistenceException, ValidationException;

    /**
     * Removes a message and its aggregate associations.
     */
    public void removeMessageById(Id messageId, boolean cleanAssociations) throws PersistenceException;

    public int loadCountByForumId(Id forumId, boolean fetchTotalMessageCount) throws PersistenceException;

    /**
     * Both first-and-other-level count methods return FirstAndOtherLevelReplyCounts for a forum;
     * one narrows by group Id, the other by user Id.
     */
    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId) throws PersistenceException;

    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException;

    /**
     * Unlike removeMessageById, takes the loaded Message plus two flags and a moderator Id, and
     * may throw ValidationException.
     */
    public void removeMessage(Message message, boolean updateForumStats, boolean validateModeratorAdmin, Id moderatorId) throws PersistenceException, ValidationException;

    /**
     * Argument order differs from loadMessageGroupByUserIdWhereColumnEquals: the criteria comes
     * second here and the ISODate comes last.
     */
    public int loadDraftMessageCount(Id forumId, Message.MessageGroupCriteria hasAttachment, Id excludeGroupID,
            ISODate isoDate) throws KeyNotFoundException, PersistenceException;

}
