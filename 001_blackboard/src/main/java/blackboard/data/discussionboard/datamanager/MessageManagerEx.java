package blackboard.data.discussionboard.datamanager;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * Extended message operations; unlike MessageManager, this interface does not extend the public
 * one.
 */
@Prerelease
public interface MessageManagerEx {

	public List<Message> loadThreads(Id forumId) throws PersistenceException, KeyNotFoundException;
	
	public List<Message> loadThreadsForEndUser(Id forumId) throws PersistenceException, KeyNotFoundException;
    
	/**
	 * The flags choose single discussion mode and an oldest-first sort.
	 */
	public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean singleDiscussion,
																 boolean sortOldestFirst)
			throws PersistenceException, KeyNotFoundException;

	public List<Message> loadMessageWithStatusByParentMessageAndUserIds(Id messageId, Id userId)
			throws PersistenceException, KeyNotFoundException;

    /**
     * Two saveAttachment overloads, one tied to a message and one taking the attachment alone.
     */
    public void saveAttachment(Message message, MessageAttachment attachment) throws ValidationException, PersistenceException, KeyNotFoundException;

	public List<Message> collectMessagesBySearch(Id forumId, String author, Calendar startDate, Calendar endDate,
												 String keywords, Id userId, boolean includePointsPossible)
			throws PersistenceException, KeyNotFoundException;

    public void saveAttachment(MessageAttachment attachment)  throws ValidationException, PersistenceException, KeyNotFoundException;

	public void saveLifeCycleAndThreadLock(Message message) throws ValidationException, PersistenceException, KeyNotFoundException;

	/**
	 * The returned explanation and return message methods work together: explanation messages are
	 * linked to return messages.
	 */
	public boolean isReturnedExplanation(Message message);

	public Message getExplanationMessage(Id messageId) throws PersistenceException;

	public void createReturnMessage(Message explanationMessage, FormattedText body, User admin)
			throws PersistenceException, ValidationException;

	public void removeAttachment(Id messageId, Id attachmentId) throws PersistenceException, ValidationException;

	/**
	 * Returns a TreeMap, so the messages come back ordered by their string keys.
	 */
	public TreeMap<String,Message> reorderTree(List<Message> messages);

	public List<Message> loadAllMessagesByForumIdAndUserId(Id forumId, Id userId) throws PersistenceException, KeyNotFoundException;

	/**
	 * The flag chooses whether the message tree is calculated.
	 */
	public List<Message> collectMessagesByUserIdAndForumId(Id userId, Id forumId, Id loggedInUser,
														   boolean calculateTree)
			throws PersistenceException, KeyNotFoundException;

	public List<Message> collectMessagesByUserIdAndThreadId(Id userId, Id threadId, Id loggedInUser, boolean calculateTree)
			throws PersistenceException, KeyNotFoundException;

	public void recordMessageView(Message message, Id userId);

	/**
	 * Declares a plain Exception, so callers must catch every checked exception.
	 */
	public Message recordMessageHitCount(Message thread) throws Exception;

	public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws Exception;

	public void addTagToMessage(Id messageId, String tag) throws PersistenceException, ValidationException;

	/**
	 * Adds one tag to each message in the list.
	 */
	public void addTagToMessages(List<Id> messageIds, String tag) throws PersistenceException , ValidationException;

    public void removeTagFromMessage(Id messageId, String tag) throws PersistenceException, ValidationException;

	/**
	 * Declares a plain Exception, like the other broad methods in this interface.
	 */
	public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id userId, Id loggedInUserId, boolean includePointsPossible) throws Exception ;
	
	public Message getReturnMsgByExplanationMsg(Message explanationMsg) throws PersistenceException;
	
    /**
	 * Find the Ids of the messages which are immediately before and after a given thread in a given forum excluding any in draft status, according to the
	 * current sort order for the forum and the message IDs of the returned messages.
	 * <p>
	 * This is the same ordering as would be seen in the list of threads in a forum on the user interface.
	 * 
	 * @param forumId
	 *            the ID of the containing forum (may not be null)
	 * @param threadID
	 *            the ID of the thread whose preceding and following threads are to be found (may not be null)
	 * @return the 2-element {@code Id} array. Element 0 is the ID of the thread preceding the given thread (if there is one, null otherwise); element 1 is the ID
	 *         of the following thread (if there is one, null otherwise)
	 * @throws PersistenceException If persistence of the discussion board fails.
	 */
	public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadID, Id userId) throws PersistenceException;

	public Id getCourseId(Id messageId) throws PersistenceException;

	public boolean hasDeAnonymizableThreads(Id forumId) throws PersistenceException;

	public void changeAuthorOfDeAnonymizableThreads(Id forumId, CourseMembership courseMembership)
			throws PersistenceException;

	public void clearDeAnonymizableThreadsFlag(Id forumId) throws PersistenceException;

	/**
	 * Both saveMessageAndAttachment overloads run the message and attachment save in one
	 * transaction.
	 */
	@Transaction
	public void saveMessageAndAttachment(Message message) throws PersistenceException, KeyNotFoundException, ValidationException;

	/**
	 * The flags choose whether the original message is included or appended, using the message
	 * given by originalId.
	 */
	@Transaction
	public void saveMessageAndAttachment(Message message, boolean includeOriginalMessage, boolean appendToMessage,
										 Id originalId) throws PersistenceException, KeyNotFoundException, ValidationException;

	/**
	 * Declares no checked exceptions, unlike most methods here.
	 */
	public void deleteFilesAttachedToPosts(Id forumId, List<Id> messageIds);

	public List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id userId, Id forumId)
			throws PersistenceException;

	public void fireMessageGradeUserActivity(Id messageId, Id userId) throws PersistenceException, KeyNotFoundException;

}
