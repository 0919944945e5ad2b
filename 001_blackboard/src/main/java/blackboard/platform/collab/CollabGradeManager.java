package blackboard.platform.collab;

import blackboard.base.FormattedText;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Grade manager
 */
public interface CollabGradeManager
{

    /**
     * Return true if the grade can be displayed to the student
     */
    public abstract boolean canViewGradingResult(CollabObject co, Id courseUserId, boolean groupView);

    /**
     * Grade and log grade history if the grade was actually changed.
     */
    @Transaction
    public abstract AttemptDetail gradeAndLogGradeChange(CollabObject co, Id groupAttemptId, Id courseUserId,
        String gradeScore, FormattedText feedback, FormattedText notes, Calendar gradedDate,
        CoreGradedRubricRequest coreGradingCriteria)
        throws BbSecurityException, PersistenceException;

    /**
     * Add grade history if the withdraw grade was set or if there was an actual change to the grade and recalculate the
     * gradebook.
     *
     * @param co collab object for which the grade is set
     * @param gradeScore String representation of the manual score. If empty, then a reversion to auto grade.
     * @param feedback comments to be saved
     * @param notes comments to be saved
     * @param gradedDate the time of grading
     *
     * @return attempt detail last used
     *
     * @throws PersistenceException
     * @throws BbSecurityException
     */
    @Transaction
    public abstract AttemptDetail gradeAndLogGradeChange(CollabObject co, Id groupAttemptId, Id courseUserId,
        String gradeScore, FormattedText feedback, FormattedText notes, Calendar gradedDate,
        CoreGradedRubricRequest coreGradingCriteria, boolean waitForRecalc)
        throws BbSecurityException, PersistenceException;

    /**
     * @param attempt attempt to be saved for draft grading
     * @param gradeScore String representation of the manual score. If empty, then a reversion to auto grade.
     * @param feedback comments to be saved
     * @param notes comments to be saved
     *
     * @return attempt id
     *
     * @throws Exception
     */
    @Transaction
    public abstract long saveDraftGrade(GradableItem gradableItem, AttemptDetail attempt, String gradeScore,
        FormattedText feedback, FormattedText notes, Id courseUserId, HttpServletRequest request)
        throws Exception;

    /**
     * @param co collab object for which the grade is set
     * @param gradeScore grade score
     * @param feedback comments to be saved
     * @param notes comments to be saved
     * @param gradedDate the time of grading
     *
     * @return group attempt last used
     */
    @Transaction
    public abstract GroupAttempt saveGroupDraftGrade(CollabObject co, Id groupAttemptId, String gradeScore,
        FormattedText feedback, FormattedText notes, Calendar gradedDate, CoreGradedRubricRequest coreGradingCriteria);

    /**
     * @param attempt attempt to be updated
     * @param feedback comments for student
     * @param notes comments for instructor
     *
     * @return attempt id
     *
     * @throws Exception
     */
    @Transaction
    public abstract long setComments(AttemptDetail attempt, FormattedText feedback, FormattedText notes)
        throws Exception;

    /**
     * Revert the manually overridden grade.
     *
     * @param co collab object for which the grade is set
     *
     * @return attempt detail last used
     *
     * @throws PersistenceException
     */
    @Transaction
    public abstract AttemptDetail revertGrade(CollabObject co, Id courseUserId)
        throws PersistenceException;

    /**
     * Clears the student's grade, feedback and notes.
     *
     * @param co collab object
     *
     * @return attempt detail last used
     *
     * @throws PersistenceException
     */
    @Transaction
    public abstract AttemptDetail clearGrade(CollabObject co, Id courseUserId, Id groupAttemptId)
        throws PersistenceException;

    /**
     * Gets saved attempt reference, or returns null if it has not yet been created.
     *
     * @return saved attempt
     * @throws PersistenceException
     */
    public abstract AttemptDetail getAttempt(CollabObject co, Id courseUserId, Id groupAttemptId)
        throws PersistenceException;

    /**
     * @param collabObject collab object in gradebook
     * @param courseUserId course user whose grading data needs to be obtained
     * @param courseUserName course user's display name
     *
     * @return CollabGradeData holding the contents of grading forms
     *
     * @throws PersistenceException
     */
    public abstract CollabGradeData getGradeData(CollabObject collabObject, Id courseUserId,
        String courseUserName, Id groupAttemptId, boolean groupView)
        throws PersistenceException;

    /**
     * @param collabObject collab object in gradebook
     * @param courseUserId whose grading data needs to be obtained
     * @param courseUserName whose display name
     *
     * @return CollabGradeData holding the contents of grading forms
     *
     * @throws PersistenceException
     */
    public abstract CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem,
        Id courseUserId, String courseUserName, Id groupAttemptId, boolean groupView)
        throws PersistenceException;

    /**
     * @param collabObject collab object in gradebook
     * @param courseUserId whose grading data needs to be obtained
     *
     * @return CollabGradeData holding the contents of grading forms
     *
     * @throws PersistenceException
     */
    public abstract CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem, Id courseUserId, boolean groupView)
        throws PersistenceException;

}
