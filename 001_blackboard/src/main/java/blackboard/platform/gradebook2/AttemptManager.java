package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/** Manager for management of the Attempt object in the gradebook.
 */
public interface AttemptManager {

    /** Add a bonus attempt to a GradableItem.
     *  <p/>
     *  A bonus attempt is an attempt that uses NULL for group
     *  attempt ID. This attempt is then treated as a bonus
     *  attempt. Bonus attempts are treated specially in
     *  registration and grade calculations. One can have
     *  as many bonus attempts as they wish.
     *  <p/>
     *  This method will not add any bonus attempts when the
     *  GradableItem has Attempts Allowed > 1 
     * @param item The item for which to add a bonus attempt.
     * @return true if bonus attempts added.
     * @see GradableItem#getAttemptsAllowed()
     */
    public boolean addBonusAttempt(Id item);
    
    /**
     * Adjust an attempt's grade without worrying about rubric items
     * @param to_update
     * @param new_grade
     * @param message
     * @param send_notification
     * @deprecated use {@link #adjustAttemptGrade(Id, BigDecimal, String, boolean)}
     */
    @Deprecated
    @Transaction
    public void adjustAttemptGrade(Id to_update, float new_grade, String message, boolean send_notification);
    
    /**
     * Adjust an attempt's grade without worrying about rubric items
     * @param to_update
     * @param new_grade
     * @param message
     * @param send_notification
     */
    @Transaction
    public void adjustAttemptGrade(Id to_update, BigDecimal new_grade, String message, boolean send_notification);
    
    /**
     * Adjusts the grade of each member of the group attempt
     * @param att_id
     * @param new_grade
     */
    @Transaction
    public void adjustGroupAttemptGrade(Id att_id, BigDecimal new_grade);
    
    /** Create an attempt for the specified grade and user.
     *  This does NOT persist the created attempt to the database. In order to save,
     *  implements must call {@link #updateAttempt(AttemptDetail)}.
     * @param gradeId User's grade Id
     * @param userId User's Id.
     * @return created attempt.
     * @throws UnsupportedOperationException if attempts are not allowed to be tracked for the gradable item
     */
    @Transaction
    public AttemptDetail createAttempt(Id gradeId, Id userId);
    
    /** Prepare an attempt for the specified grade and user.
     *  This does NOT persist the created attempt to the database. In order to save,
     *  implements must call {@link #updateAttempt(AttemptDetail)}.
     * @param gradeId User's grade Id
     * @param userId User's Id.
     * @return created attempt.
     * @throws UnsupportedOperationException if attempts are not allowed to be tracked for the gradable item
     */
    @Transaction
    public AttemptDetail prepareNewAttempt(Id gradeId, Id userId);
    
    /**
     * Given the ID of a gradable item, fetch the information about all of the attempts for that gradable item
     * that have the given status.  An "attempt info" object contains a summary of the basic information
     * about the attempt.  Any attempts in a group will be represented as separate given AttemptInfo objects.
     * @param gradable_item_id
     * @param status
     * @return
     */
    public List<AttemptInfo> getAttemptInfos(Id gradable_item_id, AttemptStatus status);
    
    
    /** Get the list of attempts associated with the specified gradable item and user id.
     * @param gradableItemId Unique identifier for gradable item
     * @param userId Unique identifier for the user.
     * @return List of ordered Attempt information objects.
     */
	List<AttemptDetail> getAttempts(Id gradableItemId, Id userId);

	/**
	 * Does attempts exist for gradable content and user
	 * 
	 * @param courseUserId
	 * @return
	 */
	Boolean hasAttempts(Id courseUserId);
	
	/**
	 * Does attempts exist for gradable content and user with current status
	 * 
	 * @param courseUserId
	 * @return
	 */
	Boolean hasAttempts(Id courseUserId, AttemptStatus status);

	/**
	 * Get count of attempts in group attempt
	 * 
	 * @param groupAttemptId
	 * @return number of attempts within group attempt id
	 */
	Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId);

    /**
     * Get the attempt details for the attempt with the specified id.
     * @param id Unique identifier.
     * @return AttemptDetail object or null if not found.
     */
    AttemptDetail getAttempt(Id id);
    
    /**
     * Get the attempt details for the attempt with the specified id. Throws exception if attempt doesn't exist.
     * @param id Unique identifier.
     * @return AttemptDetail object.
     * @throws KeyNotFoundException
     */
    AttemptDetail getAttemptWithException(Id id) throws KeyNotFoundException;
    
    /**
     * Returns a list of attempt ids that match the selection option provided
     * 
     * @param attemptOption
     * @return List - list of attempt ids that match the selection option
     * 
     * This method does not return attempts for student previewers
     * 
     */
    public List<Id> getAttemptIds( final Id gradableItemId, final AttemptSelectionOption attemptOption,
                                   final Calendar startPeriod, final Calendar endPeriod ) throws BbSecurityException;

    /**
     * Returns a list of student attempt ids that match the selection option provided
     * 
     * @param attemptOption
     * @param courseUserId
     * @return List - list of attempt ids that match the selection option
     * 
     * This method returns attempts for student previewers
     */
    List<Id> getStudentAttemptIds(Id gradableItemId, AttemptSelectionOption attemptOption, Id courseUserId)
            throws BbSecurityException;

    /**
     * Like getStudentAttemptIds but, as its name says, without previewer attempts; its last
     * argument is named userId rather than courseUserId.
     */
    List<Id> getStudentAttemptIdsExcludePreviewer(
			Id gradableItemId,
			AttemptSelectionOption attemptOption, Id userId) throws BbSecurityException;

	/**
	 * Find all attempts by attempt status, gradable item ID, and user. Excludes
	 * attempts in groups.
	 * 
	 * <p>
	 * If a course ID is provided and submissionFromAnySection is "true", this
	 * method will return all submissions for the user for the gradable item.
	 * 
	 * <p>
	 * If a course ID is provided and submissionFromAnySection is NOT set, this
	 * method will only return matching submissions within the course ID section.
	 * 
	 * @param status
	 * @param gradableItemId
	 * @param userId
	 * @param courseId
	 * @return
	 */
    List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id gradableItemId,
														Id userId, Id courseId);

    /**
     * Given a grade is there an associated attempt. This helper method deals with turning on/off the
     * group feature. If the information isn't found it will return Id.UNSET_ID. This will return the
     * attempt id for the associated grade(specified by the grade detail) for the gradable item.
     * This assumes the logic of associating grades with attempts. Some attempts won't be associated
     * to grades depending on the group features. If grader is true this can never be a non-student
     * care must be taken to account for this.
     * @param gradableItem
     * @param gradeDetail
     * @return
     */
    public Id getGradeAttemptId(final GradableItem gradableItem, final GradeDetail gradeDetail);
    
    /** Remove an attempt. This is called when a submission is removed from the gradebook. 
	 * Grade transaction already fired when grade is updated with inline grading. Flag 
	 * attempt status grade_transaction_fired. This method should use the ID of the gradable
	 * item protected by the Course id protection.
     * @param to_remove Unique identifier for the attempt to remove.
     * @exception BbSecurityException If the user does not have permission to remove attempts associated
     * with the referenced gradable item.
     */
    @Transaction
    public void removeAttempt(Id to_remove) throws BbSecurityException;
    
    /**
     * Remove an attempt. This is called when a submission is removed from the gradebook. 
	 * Grade transaction already fired when grade is updated with inline grading. Flag 
	 * attempt status grade_transaction_fired. This method should use the ID of the gradable
	 * item protected by the Course id protection.
     * @param to_remove Unique identifier for the attempt to remove.
     * @param cleanup_files Cleanup the 'files' that were submitted for this attempt, if true, of course!
     * @exception BbSecurityException If the user does not have permission to remove attempts associated
     * with the referenced gradable item.
     */
   	@Transaction
   	public void removeAttempt(Id to_remove, boolean cleanup_files) throws BbSecurityException;
   	
   	/**
   	 * Remove an attempt. This is called when a submission is removed from the gradebook. 
	 * Grade transaction already fired when grade is updated with inline grading. Flag 
	 * attempt status grade_transaction_fired. This method should use the ID of the gradable
	 * item protected by the Course id protection.
     * @param attempt attempt to remove
     * @exception BbSecurityException If the user does not have permission to remove attempts associated
     * with the referenced gradable item.
     */
	@Transaction
	public void removeAttempt(AttemptDetail attempt) throws BbSecurityException;
	
	
	/**
	 * Delete files associated with an attempt.
	 * @param toRemove the attempt Id for which to remove any attached files
	 * @throws BbSecurityException if the caller does not have permission to 
	 * delete these files (does not have permission to access GradableItem
	 * associated with the attempt).
	 */
	@Transaction
	public void removeAttemptFiles(Id toRemove) throws BbSecurityException;

    /**
     * Flags all attempts associated with the gradable item and not the student as incomplete.
     * It is just removing the gradable item flag. Those attempts will remain for a period of time
     * as they will still be viewable on the never submitted page. Deleting the attempts is a much
     * more difficult operation. The difficulty arises from the gradebook saving the information
     * for a lot of time and we don't want to delete something when the details could still be needed.
     * All errors will be logged.
     * @param gradableItemId
     */
    public void removeNonStudentAttempts(Id gradableItemId) throws IllegalArgumentException;

	/** Update an attempt's grade
     * @param attempt_id Unique identifier for the attempt to update
     * @param newNeedsGradingStatus true if needs grading, false if not.
     */
    public void setAttemptToNeedsGrading(Id attempt_id, String comments, 
    		boolean newNeedsGradingStatus);
    
	/** Update a group attempt's contained attempt grades
     * @param group_attempt_id Unique identifier for the group attempt whose grades to update
     * The group attempt is checked for a score, and if not null, that score
     * is associated with all of the contained attempt members
     */
    public void setGroupAttemptToNeedsGrading(Id group_attempt_id);

    /** Set the grade for a specified attempt.
     * This method will set the score based on the grade value, if possible. It might not be possible
     * if the GradableItem associated with this attempt is equation based or text based.
     * <p/>
     * If the attempt is a member of a group attempt, the group attempt instance will also
     * be updated with the score, and the group attempt status will also be updated
     * to indicate that the group itself has been graded.
     * 
     * @param attemptId Unique identifier for the attempt.
     * @param newGradeScore New attempt grade score
     * @param feedbackMessage Optional message to send to student
     * @param notifyStudent true if student should be notified of grade change.
     * @deprecated use {@link #setAttemptGrade(Id, BigDecimal, String, boolean)}
     */
    @Deprecated
    public void setAttemptGrade(Id attemptId, double newGradeScore, 
    		String feedbackMessage, boolean notifyStudent);

    /** Set the grade for a specified attempt.
     * This method will set the score as provided. It will not perform any calculations.
     * <p/>
     * If the attempt is a member of a group attempt, the group attempt instance will also
     * be updated with the score, and the group attempt status will also be updated
     * to indicate that the group itself has been graded.
     * 
     * @param attemptId Unique identifier for the attempt.
     * @param newGradeScore The new grade score.
     * @param feedbackMessage Optional message to send to student
     * @param notifyStudent true if student should be notified of grade change.
     */
    public void setAttemptGrade( final Id attemptId, final BigDecimal newGradeScore, final String feedbackMessage,
    		final boolean notifyStudent );

    /** Set the grade for a specified group attempt.
     * This method will set the score as provided. It will not perform any calculations.
     * <p/>
     * @param groupAttemptId Unique identifier for the group attempt.
     * @param newGradeScore The new grade score.
     */
    public void setGroupAttemptGrade( final Id groupAttemptId, final BigDecimal newGradeScore );
    
    /**
     * Set ignored attempt on grade and notify grade observer
     * 
     * @param gradableItemId
     * @param courseUserId ID of the user represented by the attempt
     * @see GradeObservers
     */
    public void setAttemptIgnored(Id gradableItemId, Id courseUserId, boolean status);

	/**
	 * Update grade and attempt grade with grade details. This also updates the
	 * score for the grade detail object.
	 * 
	 * <p>
	 * If your operation requires that the observers are updated then you must
	 * pass in a non-null value for courseUserId. The gradableItemId is still passed
	 * in for use in validation.
	 * 
	 * @param grade
	 *            Current grade/attempt to update.
	 * @param gradableItemId
	 *            Gradable item of the attempt.
	 * @param userId
	 *            User associated with attempt.
	 * @param rubricRequest
	 *            request necessary for rubric grading
	 * @return Id of the generated transaction.
	 * @throws BbSecurityException if the caller doesn't have permission to update the grade.
	 */
    @Transaction
	public long updateAttemptGrade(AttemptDetail grade, Id gradableItemId, Id userId,
			CoreGradedRubricRequest rubricRequest) throws BbSecurityException ;

    /**
     * Update the grade of an attempt with the given score and grade text.
     * @deprecated use {@link #updateAttemptGrade(Id, Id, Id, BigDecimal, String)}
     */
    @Deprecated
    @Transaction
    public long updateAttemptGrade(Id attemptId, Id gradableItemId, Id userId, double newScore, String newGrade)
            throws BbSecurityException;

    /**
     * Update the grade of an attempt with the given score and grade text.
     * @return Id of the generated transaction.
     * @throws BbSecurityException if the caller doesn't have permission to update the grade.
     */
    @Transaction
    public long updateAttemptGrade(Id attemptId, Id gradableItemId, Id userId, BigDecimal newScore, String newGrade)
            throws BbSecurityException;

    /**
	 * Update grade and attempt grade with grade details. This also updates the
	 * score for the grade detail object.
	 * <p/>
	 * This method will not attempt to validate the grade value. Instead it will
	 * attempt to use the score.
	 * 
	 * <p>
	 * If your operation requires that the observers are updated then you must
	 * pass in a non-null value for courseUserId. The gradableItemId is still passed
	 * in for use in validation.
	 * 
	 * @param grade
	 *            Current grade/attempt to update.
	 * @param gradableItemId
	 *            Gradable item of the attempt.
	 * @param userId
	 *            User associated with attempt.
	 * @param rubricRequest
	 *            request necessary for rubric grading
	 * @param overrideFeedback
	 *            true if the feedback to user field is being overridden.
	 * @param notifyUser
	 *            true if we should notify course observers that grade has been
	 *            modified.
	 * @param recalculate
	 *            if true then recalculate the grade.
	 * @return Id of the generated transaction.
	 * @throws BbSecurityException if the caller doesn't have permission to update the grade.
	 */
    @Transaction
	public long updateAttemptGrade(AttemptDetail grade, Id gradableItemId, Id userId,
			CoreGradedRubricRequest rubricRequest, boolean overrideFeedback,
			boolean notifyUser, boolean recalculate) throws BbSecurityException;
    
    /**
     * Writes feedback and instructor notes on the attempt and returns a long, as the
     * updateAttemptGrade variants return a transaction id. Throws BbSecurityException when the
     * caller lacks permission.
     */
    public long setComments(AttemptDetail grade,
			FormattedText feedbackToUser,
			FormattedText instructorNotes, 
			boolean notifyUser, 
			boolean adjustGrade) throws BbSecurityException;

    /**
     * Same as the overload above with an explicit overrideFeedback flag.
     */
    public long setComments(AttemptDetail grade,
			FormattedText feedbackToUser,
			FormattedText instructorNotes, 
			boolean notifyUser, 
			boolean adjustGrade,
			boolean overrideFeedback) throws BbSecurityException;
        
    /**
     * Update an attempt. Only modify fields that are in the current list of allowed fields to be modified
     * and persist to the database
     * @param to_update The attempt to update.
     */
   	@Transaction
	public void updateAttempt(AttemptDetail to_update) throws BbSecurityException, KeyNotFoundException;

    /** Update an attempt.
     * @param to_update The attempt to update (persist)
     * @param notify Notify the gradebook that we just committed a change to the student table.
     */
   	@Transaction
	public void updateAttempt(AttemptDetail to_update, boolean notify) throws BbSecurityException, KeyNotFoundException;
   	
    /** Update an attempt.
     * @param to_update The attempt to update (persist)
     * @param notify Notify the gradebook that we just committed a change to the student table.
     * @param rubricRequest so the attempt can be updated with evaluation and associated grade. This accessed rubric attempt to get the evaluation info.
     * @exception BbSecurityException if the current user does not have permission to update
     * @exception KeyNotFoundException if the attempt has not been persisted
     */
   	@Transaction
    public void updateAttempt(AttemptDetail to_update, boolean notify, CoreGradedRubricRequest rubricRequest) throws BbSecurityException, KeyNotFoundException ;
    
    /** Update an attempt.
     * @param to_update The attempt to update (persist)
     * @param notify Notify the gradebook that we just committed a change to the student table.
     * @param rubricRequest so the attempt can be updated with evaluation and associated grade. This accessed rubric attempt to get the evaluation info.
     * @param recalculate true indicates that we should recalculate the grade instead of using the latest transaction.
     * @exception BbSecurityException if the current user does not have permission to update
     * @exception KeyNotFoundException if the attempt has not been persisted
     */
   	@Transaction
    public void updateAttempt(AttemptDetail to_update, boolean notify, CoreGradedRubricRequest rubricRequest, boolean recalculate) throws BbSecurityException, KeyNotFoundException ;
    
    /**
     * Creates attempts in the gradebook for delegated graders from the given gradableItem.
     * This call will NOT call updateAttempt for deletion of extra.
     * 
     * @param gradableItem
     */
    @Transaction
    public void createDelegatedAttempts(GradableItem gradableItem);
    
    /**
     * This creates an InProgress attempt. A number of preconditions must exist in order
     * for the attempt to be created. If something goes wrong an exception is thrown.
     * The preconditions are
     * 1. gbi type(atoz,sf,self,survey) has support for in progress
     * Additionally we must check for permissions
     * 1. CFW has self enrollment on
     * 2. is the examType set up
     * 3. is the user in a group
     * 4. has this user started an attempt already
     * @param attempt
     */
    public void persistAttemptInProgress(AttemptDetail attempt);
       
    /**
     * Deletes extraneous ('staged') attempt, user for delegated grading from the given gradableItem.
     * This does NOT delete ('null grade') attempts for delegated graders with incremental grading.
     * This is to be used in the event that the delegated grader count has changed, and the
     * old attempts should be cleaned up.
     * 
     * @param gradableItem 
     * @param delegatedGraders List of delegated graders that are to be active. Any other ones
     *                         will be deleted.
     */
    @Transaction
    public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem gradableItem, Set<DelegatedGrader> delegatedGraders);
    
    /**
     * Removes needs-grading staged attempts for one gradable item, scoped by course id.
     * Persistence failures surface as the checked PersistenceException.
     */
    public void deleteAllNeedsGradingStagedAttempts(Id gradableItemId, Id courseId) throws PersistenceException;

    /**
     * Loads Reconcile Grades View
     * 
     * @param gradeId
     *            ID of the grade to reconcile
     * @return ReconcileGradesView
     * @throws KeyNotFoundException
     * @throws PersistenceRuntimeException
     * @throws BbSecurityException
     * @throws ConnectionNotAvailableException
     * @throws PersistenceException
     * @throws SQLException
     */
    public ReconcileGradesView loadReconcileGradesView(Id gradeId)
    		throws KeyNotFoundException,
    		PersistenceRuntimeException,
    		BbSecurityException,
    		ConnectionNotAvailableException,
    		PersistenceException,
    		SQLException;

    /**
     * Reconciles a grade submitted by multiple graders. Uses either the provided
     * rubricRequest or a new rubric attempt in the staged attempt to update the attempt grade
     * score. If these graders are using common rubric items or ratings then the final
     * reconcile score could chosen from an average or a subset of the staged scores.
     * 
     * @param gradeId
     *        - id of the grade to reconcile
     * @param gradableItem
     *        - current gradableItem to reconcile with
     * @param finalScore
     *        - final score to update to
     * @param mode
     *        - the ReconciliationMode
     * @param rubricRequest
     *        - current rubricRequest
     * @param feedback
     *        - feedback
     * @param overwriteFeedback
     *        - overwrite current feedback
     * @throws BbSecurityException
     */
    public void reconcileGrade(Id gradeId, GradableItem gradableItem, String finalScore,
			ReconciliationMode mode, CoreGradedRubricRequest rubricRequest, FormattedText feedback,
			Boolean overwriteFeedback) throws BbSecurityException;

    /**
	 * Update the showStagedFeedback to Student for a grade
	 * 
	 * @param gradeId
	 * @param showFeedback
	 * @throws BbSecurityException
	 */
    public void updateShowStagedFeedbackToStudent(Id gradeId, Boolean showFeedback) throws BbSecurityException;

    /**
     * Deprecated form without rubric request or flags; the non-deprecated updateAttemptGrade
     * overloads take a rubric request or a BigDecimal score.
     */
    @Deprecated
    public long updateAttemptGrade(final AttemptDetail grade, Id gradableItemId, final Id userId) throws BbSecurityException;

    /**
     * Deprecated double-score form. A double cannot hold every decimal score exactly; the
     * BigDecimal overloads avoid that.
     */
    @Deprecated
    public long updateAttemptGrade(
    		Id gradeId,
    		Id gradableItemId,
    		Id userId,
			double newScore, 
			String newGrade,
			FormattedText feedbackToUser,
			boolean notifyUser) throws BbSecurityException;
    
    /**
     * Deprecated; same as the form above but takes instructor notes instead of a notify flag.
     */
    @Deprecated
    public long updateAttemptGrade(
    		Id gradeId,
    		Id gradableItemId,
    		Id userId,
			double newScore, 
			String newGrade,
			FormattedText feedbackToUser,
			FormattedText instructorNotes) throws BbSecurityException;
	
    /**
     * Deprecated form that takes the servlet request in place of a CoreGradedRubricRequest.
     */
    @Deprecated
    public long updateAttemptGrade(final AttemptDetail attempt, Id gradableItemId,
			final Id userId, final HttpServletRequest request,
			final boolean overrideFeedback, final boolean notifyUser, boolean recalculate) throws BbSecurityException ;

    /**
     * Converts a textual grade to a numeric score for the given item, returned as a double.
     */
    public double translateTextToScore(GradableItem gradableItem, String newGradeText);
    
    /**
     * Given an attemptId method will return corresponding course user id
     * @param attemptId
     * @return
     */
    public Id getCourseUserIdFromAttemptId(Id attemptId);
    
	/**
	 * Deletes a staged grading attempt by attempt ID.
	 * 
	 * @param attemptId
	 * @return true if a staged attempt was deleted.
	 */
	@Transaction
    public boolean deleteStagedAttempt(Id attemptId);

	/**
	 * Deletes all staged grading attempts for a given gradable item ID.
	 * 
	 * @param gradableItemId - delete all staged attempts of this gradable item.
	 * @param checkPermission - true to check permission before deleting staged attempts.
	 * @throws PersistenceException if deleting one of the staged attempts fails
	 */
	@Transaction
    public void deleteStagedAttemptsByGradableItemId(Id gradableItemId, boolean checkPermission) throws PersistenceException;

	/**
	 * Returns the staged grading row linked to the given attempt.
	 */
	public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId);
	
    /**
     * Builds an AttemptDetail from the given values; the return type is used, with no persist step
     * shown in this signature.
     */
    AttemptDetail toAttemptDetail(Id attemptId, Id gradableItemId, Id courseUserId, BigDecimal newScore,
			String newGrade, FormattedText feedback, FormattedText instructorNotes) throws BbSecurityException ;
    
    /**
     * Deprecated double-score variant of the builder above.
     */
    @Deprecated
    AttemptDetail toAttemptDetail(Id attemptId, Id gradableItemId, Id courseUserId, double newScore,
			String newGrade, FormattedText feedback, FormattedText instructorNotes) throws BbSecurityException;
    
    /**
	 * Generates a map of grade ID/List&lt;AttemptDetail&gt; using the attempt
	 * status. Filters attempts in groups by default.
	 * 
	 * @param gradableItemId
	 * @param status
	 * @return map of grade id to List<AttemptDetail>
	 * @throws BbSecurityException
	 * @throws KeyNotFoundException
	 */
	Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
			List<AttemptStatus> status) throws BbSecurityException,
			KeyNotFoundException;
	
	/**
	 * Generates a map of grade ID/List&lt;AttemptDetail&gt; using the attempt
	 * status.
	 * 
	 * @param gradableItemId
	 * @param status
	 * @param includeGroupAttempts
	 * @return
	 * @throws BbSecurityException
	 * @throws KeyNotFoundException
	 */
	Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(
			Id gradableItemId, 
			List<AttemptStatus> status,
			boolean includeGroupAttempts
		) throws BbSecurityException, KeyNotFoundException;
	
	/**
	 * Generates a map of grade ID/List&lt;AttemptDetail&gt; using the attempt
	 * status.
	 * 
	 * @param gradableItemId
	 * @param status
	 * @param includeGroupAttempts
	 * @param includeIgnored
	 * @return
	 * @throws BbSecurityException
	 * @throws KeyNotFoundException
	 */
	Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(
			Id gradableItemId, 
			List<AttemptStatus> status,
			boolean includeGroupAttempts,
			boolean includeIgnored
		) throws BbSecurityException, KeyNotFoundException;

	/**
	 * Posts attempt grade
	 * 
	 * @param gradableItemId
	 * @return list of incremental grade ids that were posted
	 */
	List<Id> postAttemptGradeForGradableItem(Id gradableItemId);

	/**
	 * Post attempt grade
	 * 
	 * @param gradeId
	 * @return list of incremental grade ids that were posted
	 */
	List<Id> postAttemptGradeForGrade(Id gradeId);

    /**
     * Results are keyed by Id and cover the given items and users together.
     */
    Map<Id, List<AttemptDetail>> getReadyTOPostAttempts( List<Id> gradableItemIds, List<Id> userIds );

    /**
     * Same lookup shape as getReadyTOPostAttempts, selecting submitted attempts.
     */
    public Map<Id, List<AttemptDetail>> getSubmittedAttempts(List<Id> gradableItemIds, List<Id> userIds);

    /**
     * Determines whether or not the given attempt is 'clear', that is to say that
     * it has not yet been submitted for grading.  An attempt is 'clear' if it is
     * <ol>
     *   <li> It matches the status 'Not Attempted' or 'In Progress'
     *   <li> It has a null grade
     *   <li> It has no evaluations
     * </ol>
     * 
     * 'Clear' in this case is somewhat misleading because mere addition and deletion of
     * rubrics could generate an in-progress eval.
     * 
     * @param attempt
     * @return true if the attempt is 'clear' and can be used as a delegated grading
     *         attempt, false otherwise
     */
    public boolean isClearAttempt(AttemptDetail attempt);

    /**
     * Returns the incremental grading AttemptDetail Id(s) to post to the LMS(via a lineItem) for a delegated grader
     * 
     * The method returns only id(s) of attempt in a group that have incremental grading enabled
     * 
     * @param graderId          ID of the delegated grader object
     * @param userIds           List of course_user IDs represented by the attempts
     * @param gradableItem      GradableItem
     * @param graderType        Delegated grader type
     * @return                  Set of Attempt Detail Ids
     */ 
    Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(Id graderId, List<Id> userIds,
                                                             GradableItem gradableItem,
                                                             DelegatedGrader.GraderType graderType);

    /**
     * Returns the incremental grading AttemptDetail Id(s) that should be removed from the LMS(via a lineItem)
     * for a delegated grader.
     * 
     * The method returns attempt Id(s) of attempt in a group that should be removed from LMS if a 
     * time based rule has changed
     * 
     * @param graderId          ID of the delegated grader object
     * @param userIds           List of course_user IDs represented by the attempts
     * @param gradableItem      GradableItem
     * @return                  Set of Attempt Detail Ids to be removed
     */
     Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(Id graderId, List<Id> userIds, 
    		                                                                GradableItem gradableItem); 
	
    /**
     * Group-attempt version of getIncrementalAttemptIdsForGraderAndGradableItem, returning
     * GroupAttempt objects instead of ids.
     */
    List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id graderId, List<Id> userIds,
			GradableItem gradableItem, DelegatedGrader.GraderType graderType);

	/**
	 * Group-attempt version of getRemovedAttemptIdsForGraderAndGradableItem; returns a Set.
	 */
	Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id graderId, List<Id> userIds,
			GradableItem gradableItem);

	/**
	 * Unlike getAttempt(Id), this overload also takes the user and gradable item ids.
	 */
	AttemptDetail getAttempt(Id userId, Id gradableItemId, Id attemptId);

	/** Search criteria enumeration for getting attempts. */
    public static enum AttemptSelectionOption
    {
        /**
         * Constants for getAttemptIds and getStudentAttemptIds; only BYDATE matches the start and
         * end period arguments.
         */
        LASTATTEMPT,
        FIRSTATTEMPT,
        HIGHESTATTEMPT,
        LOWESTATTEMPT,
        BYDATE,
        ALLATTEMPTS;
    }

}
