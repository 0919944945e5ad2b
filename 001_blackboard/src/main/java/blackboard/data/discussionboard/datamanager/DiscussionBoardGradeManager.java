/*
 * Declares the public, prerelease contract for discussion-board grade data keyed by persistence
 * Ids. It covers points possible for a forum or thread, Long-keyed maps of string lists, and
 * deprecated OutcomeDefinition operations. Every method declares PersistenceException, so each
 * call site must handle storage failure.
 */
package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@PublicAPI
@Prerelease
public interface DiscussionBoardGradeManager {

	/**
	 * Deprecated float form; prefer getForumPointsPossibleBigDecimal with the same Id, since
	 * BigDecimal keeps decimal point values exact where float can round them.
	 */
	@Deprecated
	public float getForumPointsPossible(Id forumId) throws PersistenceException;

	public BigDecimal getForumPointsPossibleBigDecimal(Id forumId) throws PersistenceException;

	@Deprecated
	public float getThreadPointsPossible(Id threadId) throws PersistenceException;

	public BigDecimal getThreadPointsPossibleBigDecimal(Id threadId) throws PersistenceException;

	public Map<Long, List<String>> loadGradeHashByForumId(Id forumId) throws PersistenceException;

	/**
	 * Overload of the single-forum loader that takes a course Id and a user Id instead; both
	 * return the same Long-to-List<String> map shape.
	 */
	public Map<Long,List<String>> loadGradeHashByForumId(Id courseId, Id userId) throws PersistenceException;
	
	public Map<Long,List<String>> loadGradeHashByThreadId(Id threadId) throws PersistenceException;

	@Deprecated
	@Transaction
	public void createOutcome(OutcomeDefinition od, CourseMembership cm, String criteria)
			throws PersistenceException, ValidationException;
	
	@Deprecated
	public void deleteOutcome(OutcomeDefinition od, CourseMembership cm, Id forumId, Id courseId)
			throws PersistenceException;
	
	@Deprecated
	public OutcomeDefinition loadOutcomeDefinitionByForumIdAndCourseId(Id forumId, Id courseId) 
			throws PersistenceException;
	


}
