package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptSearch;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupAttemptManager {

    /**
     * Creates a new GroupAttempt object
     *
     * @param gradableItemId ID of the associated GradableItem
     * @param groupId        ID of the associated Group
     * @return the new GroupAttempt
     */
    @Transaction
    GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId);

    /**
     * Creates a new GroupAttempt object
     *
     * @param gradableItemId ID of the associated GradableItem
     * @param groupId        ID of the associated Group
     * @param courseId       ID of the course
     * @param by             ID of the user creating the GroupAttempt
     * @return the new GroupAttempt
     */
    @Transaction
    GroupAttempt createGroupAttempt(Id gradableItemId, Id groupId, Id courseId, Id by);

    /**
     * Saves the given group attempt.
     *
     * @param groupAttempt the group attempt to save
     * @param flag         save option passed on to the implementation
     */
    @Transaction
    void saveGroupAttempt(GroupAttempt groupAttempt, boolean flag);

    /**
     * Gets the manual grade for the group the passed in attempt is a part of.  If not group attempts
     * exists yet for this group it will return null.
     *
     * @param groupAttempt the new GroupAttempt
     * @param individualAttemptId  the individual attempts id
     * @param gradableItemId       the id of the gradable item the attempt belongs to
     * @return the attempt detail
     */
    AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id individualAttemptId, Id gradableItemId);

    /**
     * Gets all of the individual attempts that are part of a GroupAttempt.
     *
     * @param groupAttempt the group attempt
     * @return the copy of the individual attempts
     */
    Collection<AttemptDetail> getAllIndividualAttemptsByGroupAttempt(GroupAttempt groupAttempt);

    /**
     * Clears out the individual attempt for every student in the group and resets their
     * review status to not reviewed.
     *
     * @param attemptId the id of an attempt that is associated with a group attempt
     * @return the AttemptDetail for the individual that was reviewed.
     * @throws IllegalArgumentException          if attemptId is null, or unsaved
     * @throws IllegalStateException             if the attempt is a group attempt.  You can't revert a
     *                                           group attempt to a group grade as the attempt is already using the group grade.
     * @throws IllegalAttemptReleaseLockingState if the attempts that belong to the group attempt are
     *                                           locked and the user calling operation doesn't have edit_locked entitlement
     */
    @Transaction
    public AttemptDetail revertAttemptToGroupGrade(Id attemptId);

    /**
     * Grades a group attempt and all students that are part of that attempt
     *
     * @param gradeScore            the new grade for the group attempt and all the student members
     * @param feedback              the staged feedback to the user.  null implies not feedback.  null or empty will override existing feedback in the group attempt and all related attempts.
     * @param notes                 the staged instructor notes that will override existing instructor notes.  null or empty will override existin notes in the group and all related attempts
     * @param showFeedback          value to set the show feedback to all students flag in the group and all related attempts
     * @param rubricRequest         the rubric associations that students of that group will have status set
     * @param reconciliationMode    the reconciliation mode, must not be null
     * @param gradableItemWithRules the gradable item to grade
     * @param isGroupSubmission     is the current grading context is for a group submission
     * @return the GroupAttempt after the update
     */
    @Transaction
    public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String gradeScore, FormattedText feedback, FormattedText notes,
                                          boolean showFeedback, CoreGradedRubricRequest rubricRequest, ReconciliationMode reconciliationMode, GradableItem gradableItemWithRules, Boolean isGroupSubmission)
            throws BbSecurityException;

    /**
     * Grades a group attempt and all students that are part of that attempt
     *
     * @param gradeScore              the new grade for the group attempt and all the student members
     * @param stagedFeedback          the staged feedback to the user.  null implies not feedback.  null or empty will override existing feedback in the group attempt and all related attempts.
     * @param notes                   the staged instructor notes that will override existing instructor notes.  null or empty will override existin notes in the group and all related attempts
     * @param isFeedbackVisible       value to set the show feedback to all students flag in the group and all related attempts
     * @param coreGradedRubricRequest the rubric associations that students of that group will have status set
     * @param reconciliationMode      the reconciliation mode, must not be null
     * @param gradableItemWithRules   the gradable item to grade
     * @param isFeedbackStaged        is teacher allows the student to view feedback before committing the grade after posting
     * @param applyGradeInAttempt     should we need to apply grade in group and all attempts
     * @param applyFeedbackInAttempt  should we need to apply the feedback and notes at the individual attempt level
     * @param saveAndNotify           true to save the grade and email the user about this grade. False to only save the grade in the GroupAttempt entity,without email or other notification logic
     * @return GroupAttempt
     * @throws BbSecurityException
     */
    @Transaction
    public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String gradeScore, FormattedText stagedFeedback, FormattedText notes,
                                          boolean isFeedbackVisible, CoreGradedRubricRequest coreGradedRubricRequest, ReconciliationMode reconciliationMode, GradableItem gradableItemWithRules,
                                          Boolean isFeedbackStaged, Boolean isStagedFeedbackVisible, boolean applyGradeInAttempt, boolean applyFeedbackInAttempt, boolean saveAndNotify)
            throws BbSecurityException;

    /**
     * Updates the posted score for the GroupAttempt and set the shown notification status of all the attempts which belong
     * to the passed in GroupAttempt to false
     *
     * @param applyGradeInAttempt        should we need to apply grade in Individual attempts
     * @param applyFeedbackInAttempt     should we need to apply the feedback and notes at the individual attempt level
     * @param saveAndNotify              true to save the grade in attempt last grade date details otherwise will
     * @param setPosted                  will mark the individual attempts (Attempt and AttemptLastGradedDetail entities) as posted in case the grade was previously hidden.
     * @param setAttemptInReviewedState  will mark the individual attempts as reviewed in the case where the attempt is still in submitted status.
     */
    @Transaction
    public void updateIndividualAttempts(GroupAttempt groupAttempt, CoreGradedRubricRequest coreGradedRubricRequest,
                                         ReconciliationMode reconciliationMode, boolean applyGradeInAttempt, boolean applyFeedbackInAttempt, boolean saveAndNotify,
                                         boolean setPosted, boolean setAttemptInReviewedState);

    /**
     * Clears out the individual attempt for every student in the group and resets their
     * review status to not reviewed.
     *
     * @param groupAttemptId the id of an group attempt
     * @return the GroupAttempt that is cleared
     * @throws IllegalArgumentException if groupAttemptId is null, or unsaved or the groupAttemptId doesn't match a GroupAttempt
     * @throws IllegalStateException    if the group attempt is anonymously graded
     */
    @Transaction
    public GroupAttempt clearGroupAttempt(Id groupAttemptId);

    /**
     * Gets the GroupAttempt with the matching ID.  If no GroupAttempt with that ID
     * exists then null will be returned.
     *
     * @param groupAttemptId the of the group attempt
     * @return GroupAttempt with matching ID, or null if not found
     */
    GroupAttempt getGroupAttempt(Id groupAttemptId);

    /**
     * Returns true iff a group member with the ID given is a member of the group that is associated
     * with the group attempt.
     *
     * @param attemptId  the attemptId to lookup the group attempt by associated key
     * @param groupMemId the group member id to determine if it exists within the group
     * @return true if the group member is member of the group attempt.  false otherwise.
     */
    boolean isUserMemberOfGroupAttempt(Id attemptId, Id groupMemId);

    /**
     * Returns true iff a group member with the ID given is a member of the group that is associated
     * with the group attempt.
     *
     * @param viewHelper the group attempt view helper
     * @param user       the user to determine if it exists within the group
     * @return true if the group member is member of the group attempt.  false otherwise.
     * @deprecated use #isUserMemberOfGroupAttempt(Id, Id)
     */
    @Deprecated
    boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper viewHelper, User user);

    /**
     * Grades a group attempt and logs the grade change.
     *
     * @param groupAttemptId     the id of the group attempt.  If the ID is invalid in anyway, or the GroupAttempt doesn't exists there will be an IllegalArgumentException thrown up.
     * @param reviewedBy         the id of the reviewer (user) of the newly graded attempt
     * @param courseId           the id of the course
     * @param gradeScore         the grade to set the gradebook score column to.  Null value will result in an IllegalStateException
     * @param stagedFeedback     the feedback to set the gradebook feedback column to.  Null value will result in an IllegalStateException
     * @param notes              the notes to set the gradebook notes column  to.  Null value will result in an IllegalStateException
     * @param reviewedDate       the date of review
     * @param coreGradedRubricRequest the rubric request
     * @return the graded group attempt
     */
    @Transaction
    GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id reviewedBy, Id courseId, String gradeScore, FormattedText stagedFeedback,
                                                    FormattedText notes, Calendar reviewedDate, CoreGradedRubricRequest coreGradedRubricRequest);

    /**
     * Sets the group attempt as saved for later grading
     *
     * @param groupAttemptId  the id of the group attempt.  If the ID is invalid in anyway, or the GroupAttempt doesn't exists there will be an IllegalArgumentException thrown up.
     * @param savedForLaterBy the id of the reviewer (user) that is setting this as saved for later
     * @param courseId        the id of the course.
     * @param grade           the grade to set
     * @param stagedFeedback  the staged feedback to set.
     * @param privateNotes    the notes for the instructor to set
     * @param savedDate       the date details of the operation
     * @param rubricRequest   the attempt rubric request to process
     * @return the resultant group attempt that has been saved
     */
    @Transaction
    GroupAttempt saveDraftGroupAttempt(Id groupAttemptId, Id savedForLaterBy, Id courseId, String grade,
                                       FormattedText stagedFeedback, FormattedText privateNotes, Calendar savedDate, CoreGradedRubricRequest rubricRequest);

    /**
     * Sync the new group name to synthesized group
     *
     * @param groupId      id of the group whose name changed
     * @param newGroupName the new group name
     */
    void syncGroupName(Id groupId, String newGroupName);

    /**
     * Handles a database update on a group attempt that is for the purpose of updating grade that was not done thru
     * group submission or archive/grade (example: gradecenter cell edit, GAM API).
     * Balances out the taxonomy that was previously created for the scores, published the update grade count for 'this'
     * group attempt coming into this function can be considered as new taxonomy.
     *
     * @param groupAttempt
     */
    @Transaction
    void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt);

    /**
     * Handles a database update on a group attempt that is for the purpose of clearing grade (gradecenter cell edit, GAM API).
     * Balances out the taxonomy that was previously created for the scores and published the update grade count.
     *
     * @param gradableItem
     * @param groupAttempt
     * @param allAttempts
     */
    @Transaction
    void handleClearGroupAttemptNotification(final GradableItem gradableItem, final GroupAttempt groupAttempt, final Collection<AttemptDetail> allAttempts);

    /**
     * This is called when a new groupAttempt table entry is added by the
     * backend logic in the rare case the no GroupAttempt existed for this UUID when authoring
     * the content and the group submission was archived.
     *
     * @param groupAttempt to be stored in taxonomy
     */
    @Transaction
    void handleNewGroupAttemptNotification(GroupAttempt groupAttempt);

    /**
     * Commits the grade of a group attempt and optionally overrides individual attempts.
     *
     * @param groupAttemptId the ID of the group attempt
     * @param userId the ID of the user committing the grade
     * @param courseId the ID of the course the group attempt belongs to
     * @param gradableItemWithRules the gradable item with rules
     * @param grade the grade to commit
     * @param mode whether to override, unless overridden, overwrite or ignore individual attempts
     * @param gradingRequest the grading request related to the rules to apply to and from individual attempts
     * @param feedback the feedback that will override the current attempt feedback
     * @param showFeedback whether the feedback is shown
     * @return GroupAttempt being graded
     * @throws BbSecurityException when an a entitlement exception occurs
     */
    @Transaction
    GroupAttempt reconcileGrade(Id groupAttemptId, Id userId, Id courseId, GradableItem gradableItemWithRules,
                                String grade, ReconciliationMode mode, CoreGradedRubricRequest gradingRequest,
                                FormattedText feedback, Boolean showFeedback) throws BbSecurityException;

    /**
     * Updates the displayed grade to student
     *
     * @param attemptId         the attempt id
     * @param showToStudentFlag the updated displayed grade to student flag
     * @throws BbSecurityException if the current user doesn't have appropriate entitlements for the gradebook or not allowed to save the draft
     */
    public void updateShowStagedFeedbackToStudent(Id attemptId, Boolean showToStudentFlag) throws BbSecurityException;

    /**
     * Creates any new GroupAttempts for the specified GradableItem from current submissions
     *
     * @param gradableItem
     */
    @Transaction
    void createDelegatedAttempts(final GradableItem gradableItem);

    /**
     * Wrapper method around  'GroupAttemptDAO.loadAnonymousRowByAttemptId'. Retrieves the row containing information
     * between a group attempt and the expected count of anonymous grader staging attempts.
     *
     * @param attemptId identifying the group attempt to load the row for
     * @return GroupAttemptStagedGrading. null if none found
     */
    GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId);

    /**
     * Wrapper around GroupAttemptDAO.getGroupAttemptsByContent.
     * Retrieves all GroupAttempts attempts for the given contentId
     *
     * @param contentId ID of the GradableItem containing the attempts
     * @return List&lt;GroupAttempt&gt; containing all GroupAttempts for the given GradableItem
     */
    List<GroupAttempt> getGroupAttemptsByContent(Id contentId);

    /**
     * Wrapper around GroupAttemptDAO.getGroupAttemptsByGroupAssociationIdAndColumnId.
     * Retrieves all GroupAttempts for the groups and column related to the given group association provided
     *
     * @param groupAssociationId ID of the OutcomeDefinition used to determine the column to which to load group attempts
     * @return List&lt;GroupAttempt&gt; containing GroupAttempts related to the groups and column associated with the
     * given group association provided
     */
    List<GroupAttempt> getGroupAttemptsByGroupAssociationIdAndColumnId(Id groupAssociationId, Id columnId);

    /**
     * Wrapper around GroupAttemptDAO.getGroupAttemptsByGroupAssociationIdAndMembershipId.
     * Retrieves GroupAttempts for the groups and column related to the given group association and given membershipId
     *
     * @param groupAssociationId ID of the OutcomeDefinition used to determine the column to which to load group attempts
     * @param membershipId       ID of the groupMember to which the student is associated
     * @return List&lt;GroupAttempt&gt; containing GroupAttempts with the given GroupAttempt
     */
    List<GroupAttempt> getGroupAttemptsByGroupAssociationIdAndMembershipId(Id groupAssociationId,
                                                                           Id membershipId);

    /**
     * Wrapper around GroupAttemptDAO.getGroupAssociationIdToGroupAttemptsLookup. Retrieves a listing of group
     * attempts. This method will filter out attempts that do not support
     * anonymous grading (groups are anonymous by default so only toggling membership anonymity
     * will trigger the attempt to be that qualification).
     *
     * @param gradableItem   ID of the gradable item associated with the group submissions
     * @param statuses       optional statuses used to filter the list
     * @param filterAnonymous whether to filter attempts with anonymous column force-off (violating offAsync).
     * @return Map&lt;Id, GroupAttempt&gt; containing all GroupAttempts that support anonymous grading.
     * @throws BbSecurityException when the user does not have right to check entitlements
     */
    Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(GradableItem gradableItem,
                                                                           List<AttemptStatus> statuses, boolean filterAnonymous) throws BbSecurityException;

    /**
     * Wrapper around GroupAttemptDAO.getGroupAssociationIdToGroupAttemptsLookup. Retrieves a listing of group
     * attempts. This method filters out attempts that do not support
     * anonymous grading (groups are anonymous by default so only toggling membership anonymity
     * will trigger the attempt to be that qualification).
     *
     * @param gradableItem ID of the gradable item associated with the group submissions
     * @param statuses optional statuses used to filter the list
     * @return Map&lt;Id, GroupAttempt&gt; containing all GroupAttempts that support anonymous grading.
     */
    Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(GradableItem gradableItem,
            List<AttemptStatus> statuses) throws BbSecurityException;

    /**
     * Retrieves all GroupAttempts matching the provided search criteria.
     *
     * @param search
     * @return
     * @throws BbSecurityException
     */
    List<GroupAttempt> getGroupAttemptsBySearch(GroupAttemptSearch search)
            throws BbSecurityException;

    /**
     * Finds the associated GroupAttempt for the provided SubmissionAttempt.
     *
     * @param submissionAttempt for which to find the associated GroupAttempt
     * @return GroupAttempt associated with provided SubmissionAttempt
     */
    GroupAttempt getAssociatedGroupAttempt(SubmissionAttempt submissionAttempt);

    /**
     * Posts saved or overridden grades within the specified course content id's gradable item
     *
     * @param groupAssignment The assignment whose scores need to be posted
     * @param gradableItem the gradable item that the assignment is linked to
     * @return long of posted grades
     */
    @Transaction
    long postOverriddenAndPendingGradesForCourseContentGroup(GroupAssignment groupAssignment, GradableItem gradableItem);

    /**
     * Takes a list of group assignments that share one gradable item and posts their saved or
     * overridden grades in a single transaction. The returned long is the count of grades posted
     * for that item.
     */
    @Transaction
    long postOverriddenAndPendingGradesForGradableItem(List<GroupAssignment> groupAssignments, GradableItem gradableItem);

    /**
     * Loads Group IDs that have saved, drafts, or ready or returned attempts.
     *
     * @param gradableItemId gradable item to load groups for
     * @return List of IDs of groups that have saved or drafts or returned or ready attempts
     */
    List<Id> loadGroupsWithGroupAttempts(Id gradableItemId);

    /**
     * Associates the individual attempt to the specified group attempt, overriding the grade and
     * broadcasting if desired.
     *
     * @param individualAttemptToAssociate the individual attempt override
     * @param groupAttemptVO               the group attempt to be associated to individual attempt, which can specify
     *                                     to disable grade override of the individual (if already posted to the student)
     * @param individualAttemptVO          the settings format for an individual grading
     * @param group                        the group the individual is associated to
     * @throws PersistenceException
     * @throws FileSystemException
     * @throws IOException
     */
    @Transaction
    void associateIndividualAttemptToGroupAttempt(AttemptDetail individualAttemptToAssociate,
                                                  GradingQueueAttemptVO groupAttemptVO, GradingQueueAttemptVO individualAttemptVO,
                                                  Group group)
            throws PersistenceException, FileSystemException, IOException;

    /**
     * Updates the student and instructor comments of a group attempt
     *
     * @param groupAttempt The group attempt whose comments need to be updated.
     * @param studentComments The student Comment
     * @param instructorComments The Instructor Comment
     * @throws BbSecurityException
     */
    void setComments(GroupAttempt groupAttempt, FormattedText studentComments, FormattedText instructorComments) throws BbSecurityException;
}
