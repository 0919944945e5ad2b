package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * GradeManager is the public interface to create, retrieve, and modify Grade and GradeAttempt objects.
 * <p>
 * Invoking any methods in this class may invoke a complex series of manipulations happening
 * beneath. Those manipulations will make various changes to Grades which will be returned.
 * </p>
 * Methods in this class should be used instead of calls directly through ObjectPersister.
 */
public interface GradeManager
{
  /**
   * Retrieves a grade by its column and user.
   *
   * @param gradeColumnId
   * @param userId
   * @return a Grade object, or null if there is no corresponding grade for the column and user.
   * @throws BbSecurityException
   */
  GradeWithAttemptScore getGrade(Id gradeColumnId, Id userId)
  throws KeyNotFoundException, BbSecurityException;

  /**
   * Retrieves the grade detail, with its attempts and history, for the given column and user.
   *
   * @param gradeColumnId
   * @param userId
   * @return a GradeDetail object
   * @throws BbSecurityException
   */
  GradeDetail getGradeDetailWithAttemptsAndHistory(Id gradeColumnId, Id userId)
  throws  BbSecurityException;

  /**
   * @deprecated Use <code>getGradeDetailWithAttemptsAndHistory</code> instead.
   */
  @Deprecated
  GradeDetail getGradeDetail(Id gradeColumnId, Id userId)
  throws BbSecurityException;

  /**
   * Gets a list of GradeWithAttemptScore objects for the given gradable item.
   * @param gradebookColumnId
   * @param includeDetail
   *            whether or not to fully populate the data for the attempt. Even
   *            when set to true, the attempt comments and file attachments may
   *            not be populated.
   */
  List<GradeWithAttemptScore> getGradesForItem(Id gradebookColumnId, boolean includeDetail);

  /**
   * Gets hasGrades for item
   * @return true if there are grades associated with this gradeColumnId
   */
  boolean hasGradesForItem(Id gradeColumnId);

  /**
   * Gets a list of GradeWithAttemptScore objects for the given gradable item, optionally filtered by course id.
   *
   * @param gradeColumnId
   * @param includeDetail
   * @param courseId
   */
  List<GradeWithAttemptScore> getGradesForItem(Id gradeColumnId, boolean includeDetail, long courseId);

    /**
     * Returns a List of CourseUserInformation objects, containing information about students
     * which are enrolled in the specified course ID.
     *
     * @param courseId
     */
    List<CourseUserInformation> getStudentList(Id courseId);

  /**
   * Gets partial information on student enrollments in a course but only those that are in groups
   * for which a limited grader may grade.
   *
   * @param courseId
   * @return a list of CourseUserInformation objects, that contain the course membership and user display information for these students
   */
  List<CourseUserInformation> getStudentListByLimitedGrader(Id courseId);

  /**
   * Gets the current grade details for an attempt.
   * @param attemptId the attempt Id
   */
  GradeDetail getGradeDetailForAttempt(Id attemptId)
  throws BbSecurityException;

  /**
   * Gets the super light grade detail by attempt.
   * @param attemptId the attempt id
   */
  GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId)
  throws BbSecurityException;

  /**
   * Sets the exemption state of the specified grade for the associated user on the associated
   * gradebook item.
   *
   * @param gradeColumnId
   * @param userId
   * @param exempt
   * @throws BbSecurityException
   */
  @Transaction
  void updateExemption(Id gradeColumnId, Id userId, boolean exempt)
  throws BbSecurityException;

  /**
   * Same as the three-argument form, with resolveAnnotations passed through to control whether
   * annotations are resolved during the update.
   */
  @Transaction
  void updateExemption(Id gradeColumnId, Id userId, boolean exempt, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Updates the score for a grade with the given students and user on the specified gradable item.
   *
   * @param score
   * @param comments
   * @param gradeColumnId
   * @param userId
   * @param resolveAnnotations
   * @throws BbSecurityException
   */
  @Deprecated
  @Transaction
  void updateGrade(double score, String comments, Id gradebookColumnId, Id studentId, boolean notify)
  throws BbSecurityException;

  /**
   * Preferred over the double form because BigDecimal keeps the score exact without binary
   * floating-point rounding. Unlike the deprecated double variants, the fifth argument here is
   * resolveAnnotations rather than notify.
   */
  @Transaction
  void updateGrade(BigDecimal score, String comments, Id gradeColumnId, Id userId, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * The flag order differs from the BigDecimal six-argument form: here notify comes before
   * resolveAnnotations, so callers moving to the BigDecimal variant must swap those two arguments.
   */
  @Deprecated
  @Transaction
  void updateGrade(double score, String comments, Id gradebookColumnId, Id studentId, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Argument order is resolveAnnotations then notify, the reverse of the deprecated double
   * overload with the same arity.
   */
  @Transaction
  void updateGrade(BigDecimal score, String comments, Id gradeColumnId, Id userId, boolean resolveAnnotations, boolean notify)
  throws BbSecurityException;

  /**
   * Clears the values of all grades in the given gradebook. If the 'keepOverrides'
   * parameter is set to true, only AutoScoreGrades will be cleared.
   *
   * @param keepOverrides
   * @param gradeColumnId
   * @param courseId
   * @throws BbSecurityException
   */
  @Transaction
  void clearAll(boolean keepOverrides, Id gradeColumnId, Id courseId)
  throws BbSecurityException;

  /**
   * Same as the three-argument clearAll, with notify added.
   */
  @Transaction
  void clearAll(boolean keepOverrides, Id gradeColumnId, Id courseId, boolean notify)
  throws BbSecurityException;

  /**
   * Clears the values of all the listed grades
   *
   * @param userIds List of user IDs
   * @param keepOverrides When set, cleared grades not saved with overrides
   * @param gradeColumnId Column Id in which the cleared grades should be deleted
   * @throws BbSecurityException
   */
  @Transaction
  void clearSelected(Collection<Id> userIds, boolean keepOverrides, Id gradeColumnId, Id courseId)
  throws BbSecurityException;

  /**
   * Same as the four-argument clearSelected, with notify added.
   */
  @Transaction
  void clearSelected(Collection<Id> userIds, boolean keepOverrides, Id gradeColumnId, Id courseId, boolean notify)
  throws BbSecurityException;

  /**
   * Gets the data objects for students in a course that have been given grades on (or removed from) a gradebook item
   * since the given time.
   * @param gradeColumnId
   * @param courseId
   * @param since
   * @return a list of GradeDTO objects, or an empty list of there were none.
   */
  Collection<GradeDTO> getStudentChanges(Id gradeColumnId, Id courseId, final long since);

  /**
   * Updates the grade associated with the GradeDetail with user-provided override data,
   * persisting the new data and returning its ID to the caller.
   *
   * @param gradeDetail  that is not transferable
   * @param isScoreChange determines whether or whether not the NumericGrade record needs to be (re)saved
   * @param isCommentChange determines whether or whether not the FormattedTextObject needs to be (re)saved.
   * @return the Id of the new override grade
   * @throws BbSecurityException (updating grades when you don't have permission)
   */
  @Transaction
  long updateOverride(GradeDetail gradeDetail, boolean isScoreChange, boolean isCommentChange, boolean isExemptChange)
  throws BbSecurityException;

  /**
   * Same as the four-flag updateOverride, with resolveAnnotations added. The returned long is the
   * Id of the new override grade.
   */
  @Transaction
  long updateOverride(GradeDetail gradeDetail, boolean isScoreChange, boolean isCommentChange, boolean isExemptChange, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Updates the comments for a grade override with the given GradeDetail.
   *
   * @param gradeDetail The grade changed
   */
  @Deprecated
  @Transaction
  void updateOverrideComments(GradeDetail gradeDetail, boolean isScoreChange, boolean isCommentChange, boolean isExemptChange)
  throws BbSecurityException;

  /**
   * Column and user based overrides return an Id, while the GradeDetail based overloads return a
   * long; the two are not interchangeable. The modifier string is passed as is.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Adds notify ahead of resolveAnnotations compared with the five-argument form.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Adds a single comment to the override; the overloads taking separate public and private
   * comments are a different signature.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText comment, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Comment plus notify, with resolveAnnotations last.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText comment, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * postNow is the last argument, after notify and resolveAnnotations; every other parameter
   * matches the previous overload.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText comment, boolean notify, boolean resolveAnnotations, boolean postNow)
  throws BbSecurityException;

  /**
   * Takes separate public and private comments and has no resolveAnnotations flag.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText publicComment, FormattedText privateComment)
  throws BbSecurityException;

  /**
   * Public and private comments plus notify.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText publicComment, FormattedText privateComment, boolean notify)
  throws BbSecurityException;

  /**
   * Public and private comments plus notify, then resolveAnnotations.
   */
  @Transaction
  Id updateOverride(Id gradeColumnId, Id userId, BigDecimal score, String modifier, FormattedText publicComment, FormattedText privateComment, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Gets the id of the grade for the given column and student.
   * @param gradableItemId
   * @param userId
   */
  Id getOrCreateGradeId(Id gradableItemId, Id userId);

  /**
   * The details of the GradeDetail may include a normal override, or may update the Grade of the GradeDetail source.
   *
   * @param gradeDetail
   * @param isScoreChange
   * @param attemptDetailId
   * @throws BbSecurityException
   */
  @Transaction
  void updateGrade(GradeDetail gradeDetail, boolean isScoreChange, Id attemptDetailId)
  throws BbSecurityException;

  /**
   * Gets a Map of two comments records for the existing grade for the otherUserId and gradableItemId.
   *
   * @param otherUserId The user to get overridden comments for
   */
  Map<String, FormattedText> getComments(Id gradableItemId, Id otherUserId)
  throws BbSecurityException;

  /**
   * Same as the two-argument getComments, with resolveAnnotations added.
   */
  Map<String, FormattedText> getComments(Id gradableItemId, Id otherUserId, boolean resolveAnnotations)
  throws BbSecurityException;
  
  /**
   * Sets both comment records on the grade of the given detail and returns a long.
   */
  long setComments(GradeDetail gradeDetail, FormattedText publicComment, FormattedText privateComment, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * updateGradable is the last argument, after notify and resolveAnnotations.
   */
  long setComments(GradeDetail gradeDetail, FormattedText publicComment, FormattedText privateComment, boolean notify, boolean resolveAnnotations, boolean updateGradable)
  throws BbSecurityException;
  
  /**
   * Identifies the grade detail by Id and takes the viewing user's Id, instead of taking a
   * GradeDetail object.
   */
  long setComments(Id gradeDetailId, Id gradeViewUserId, FormattedText publicComment, FormattedText privateComment, boolean notify, boolean resolveAnnotations)
  throws BbSecurityException;

  /**
   * Returns the grade with scores for the requested user for the gradebook of the
   * input courseId.
   *
   * @param courseId
   * @param userId
   * @throws BbSecurityException
   */
  GradeWithAttemptScore getCourseGrade(Id courseId, Id userId) throws BbSecurityException;

  /**
   * Same as the two-argument getCourseGrade, with resolveAnnotations added.
   */
  GradeWithAttemptScore getCourseGrade(Id courseId, Id userId, boolean resolveAnnotations) throws BbSecurityException;

  /**
   * Refreshes calculated grade columns.
   */
  @Transaction
  boolean refreshCalculatedGrades(Id courseId, Id since);
  /**
   * Course-independent form of refreshCalculatedGrades, taking only the since Id.
   */
  @Transaction
  boolean refreshCalculatedGrades(Id since);

  /**
   * Add all members of a group as attendees of the course (which should be the offering course)
   * @param groupId
   * @param courseId
   */
  @Transaction
  void addAllAsAttendee(Id groupId, Id courseId);

  /**
   * Add all members of a group as attendees of the course (which should be the offering course)
   * @param groupId
   * @param courseId
   */
  @Transaction
  void addAllAsAttendee(String groupId, Id courseId);

  /**
   * Syncs the course maps for any group course maps of course offering.
   */
  @Transaction
  void syncAttendanceWithGroups(Id attendableId, Collection<Id> affectedByTheseGroups);

  /**
   * Syncs the course maps for any group course maps of course offering with the specified group.
   *
   * @param attendableId
   * @param affectedByThisGroup
   */
  @Transaction
  void syncAttendanceWithGroup(Id attendableId, Id affectedByThisGroup);

  /**
   * Syncs the course maps for any group course maps of course offering with the specified group.
   *
   * @param attendableId
   * @param affectedByThisGroup
   */
  @Transaction
  void syncAttendanceWithGroup(String attendableId, Id affectedByThisGroup);

  /**
   * Replaced by the overload that also takes the course Id.
   */
  @Deprecated
  boolean canOverrideGrade(GradeDetail gradeDetail);
  
  boolean canOverrideGrade(Id courseId, GradeDetail gradeDetail);

  GradeDetail getGradeDetailById(Id gradeDetailId);

  /**
   * Indicator string that isRevertLastOverride checks for to mean "revert the most recent
   * override". It is the same character as GradeScoreDesignation.NONE, but the two are declared
   * separately.
   */
  static final String REVERT_LAST_OVERRIDE_IND_STR = "-";
  /**
   * Used to check if the requested indicator is requesting a revert of the most recent override
   *
   * @param val requested indicator string
   * @return true if the requested indicator string is requesting a revert of the most recent override
   */
  boolean isRevertLastOverride(String val);

  /**
   * Posts the pending override associated with the given gradeDetail, if the attempt has been completed.
   * @param gradeDetail
   */
  boolean postGradeDetailIfOverriddenAndPending(GradeDetail gradeDetail);

  /**
   * Returns a long; what it counts is not stated here.
   */
  long postPendingGradeDetailsForGivenColumn(Id gradebookColumnId);
}
