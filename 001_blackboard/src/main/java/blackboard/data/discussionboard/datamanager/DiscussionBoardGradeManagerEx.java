/*
 * Extends DiscussionBoardGradeManager with a prerelease contract for GradableItem records linked
 * to forums and threads. Items are loaded by forum, thread, Message or forum and course, and
 * created through six createGradableItem overloads that each return an Id. Other methods delete
 * them singly or per course and ask which forums and threads are gradable. Unlike the interface it
 * extends, this one is not marked @PublicAPI.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.lang.Prerelease;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

@Prerelease
public interface DiscussionBoardGradeManagerEx extends DiscussionBoardGradeManager {

	/**
	 * Deprecated OutcomeDefinition loaders; loadGradableItemByForumId and
	 * loadGradableItemByThreadId take the same Ids and return GradableItem instead.
	 */
	@Deprecated
	public OutcomeDefinition loadOutcomeDefinitionByForumId(Id forumId) throws PersistenceException;

	@Deprecated
	public OutcomeDefinition loadOutcomeDefinitionByThreadId( Id threadId ) throws PersistenceException;

	public GradableItem loadGradableItemByForumId(Id forumId) throws PersistenceException;

	public GradableItem loadGradableItemByThreadId(Id threadId) throws PersistenceException;

	/**
	 * Takes an already-loaded thread Message rather than its Id.
	 */
	public GradableItem loadGradableItemForThread(Message thread) throws PersistenceException;

    public GradableItem loadGradableItemByForumIdAndCourseId(Id forumId, Id courseId) throws PersistenceException;
	
	public String getForumGradeHandle(Id forumId) throws PersistenceException;

	public String getThreadGradeHandle(Id threadId) throws PersistenceException;

	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, BigDecimal pointsPossible,
								 Id externalGradeId);
	
	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, BigDecimal pointsPossible,
								 Id externalGradeId, List<ActivityCountColumnDef> activityCountColumnDefs);
	
	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, BigDecimal pointsPossible,
								 Id externalGradeId, List<ActivityCountColumnDef> activityCountColumnDefs, 
								 Id result_msg_id);

	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, BigDecimal pointsPossible,
								 Id externalGradeId, boolean availableToStudents, Calendar dueDate, Id columnId,
								 Id updatedByUserId, List<ActivityCountColumnDef> activityCountColumnDefs)
				throws PersistenceRuntimeException, BbSecurityException;
	
	/**
	 * Deprecated double form of the overload that follows; the next declaration takes the same
	 * eleven parameters with BigDecimal points possible, which avoids binary rounding of values
	 * such as 0.1.
	 */
	@Deprecated
	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, double pointsPossible,
								 Id externalGradeId, boolean availableToStudents, Calendar dueDate, Id columnId,
								 Id updatedByUserId, List<ActivityCountColumnDef> activityCountColumnDefs, Id result_msg_id)
				throws PersistenceRuntimeException, BbSecurityException;
	
	@Transaction
	public Id createGradableItem(Id courseId, String title, String criteria, BigDecimal pointsPossible,
								 Id externalGradeId, boolean availableToStudents, Calendar dueDate, Id columnId,
								 Id updatedByUserId, List<ActivityCountColumnDef> activityCountColumnDefs, Id result_msg_id)
				throws PersistenceRuntimeException, BbSecurityException;

	public void deleteGradableItemByForumId(Id forumId) throws PersistenceException;

	public void deleteGradableItemExternalReferencesByForumId(Id forumId) throws PersistenceException;

	public void deleteGradableItemByThreadId(Id threadId) throws PersistenceException;

	public void deleteAllGradableItems(Id courseId) throws PersistenceException;

	@Transaction
	public void deleteAllOutcomes(Id courseId) throws PersistenceException;

	@Transaction
	public void deleteForum(Id forumId, boolean deleteOutcome) throws PersistenceException;

	public List<Message> loadMessagesByForumIdAndGradableItemDeletedStatus(Id forumId, boolean deletedStatus)
			throws PersistenceException;

    public List<Forum> loadGradableForumsByGroupId(Id courseId, Id userId) throws PersistenceException;

    public List<Forum> loadGradableThreadsByGroupId( Id courseId, Id userId) throws PersistenceException;

	public boolean isForumGradable(Id forumId) throws PersistenceException;

	/**
	 * Both isThreadGradable overloads declare no checked exception, unlike isForumGradable, so
	 * callers need no try block for them.
	 */
	public boolean isThreadGradable(Id threadId);

	public boolean isThreadGradable(Message threadMessage);

    public List<Forum> getGradableForums(Id courseId, Id[] forumIds) throws PersistenceException;

	/**
	 * Has no public modifier, but interface methods are implicitly public, so it is callable like
	 * its neighbours.
	 */
	boolean doesForumHaveGradableThreads(Id forumId) throws PersistenceException;

	public List<Forum> getForumsWithGradableThreads(Id[] courseId) throws PersistenceException;

	public List<Message> getGradableThreads(Id forumId, Id[] courseIds) throws PersistenceException;
}
