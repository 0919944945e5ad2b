/*
 * Records, clears, reverts and reads grades for collaborative objects, either for one course user
 * or for a whole group, by calling gradebook DAOs and managers obtained from factories. The write
 * methods branch on whether the object has a group id and whether a course user id is given. A
 * group id with no user goes to the group attempt manager. Otherwise the user's GradeDetail and
 * its current AttemptDetail are loaded or created. getAttempt is the shared read path that the
 * write methods return through. getGradeData combines canViewGradingResult, getAttempt and grade
 * history into one CollabGradeData, and resetOverride clears a manual override on the per-user
 * paths.
 */
package blackboard.platform.collab.impl;

import blackboard.base.FormattedText;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.collab.CollabGradeData;
import blackboard.platform.collab.CollabGradeManager;
import blackboard.platform.collab.CollabObject;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDetailDAO;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.gradebook2.impl.LimitedGraderUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields, so every call fetches its managers and DAOs from their factories and shares no
 * state between calls.
 */
public class CollabGradeManagerImpl
  implements CollabGradeManager
{
  /**
   * Passes false for the skip flag, so the enter-grades entitlement check below still applies to
   * this overload.
   */
  @Override
  public AttemptDetail gradeAndLogGradeChange(CollabObject collabObject, Id courseUserId, Id groupAttemptId, String gradeTextInput, FormattedText feedback, FormattedText notes, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
    throws BbSecurityException, PersistenceException, AccessException
  {
    return gradeAndLogGradeChange(collabObject, courseUserId, groupAttemptId, gradeTextInput, feedback, notes, lastViewedTime, gradedRubric, false);
  }

  @Override
  public AttemptDetail gradeAndLogGradeChange(CollabObject collabObject, Id courseUserId, Id groupAttemptId, String gradeTextInput, FormattedText feedback, FormattedText notes, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric, boolean skipEnterGradesEntitlementCheck)
    throws BbSecurityException, PersistenceException, AccessException
  {
    GradableItem gradableItem = collabObject.loadGradableItem();
    Id gradableItemId = gradableItem.getId();
    // Taken once and later stored as the attempt date of a per-user grade.
    Calendar now = Calendar.getInstance();

    AttemptDetail attempt = null;
    // A group object graded with no individual user is a group grade. The result is then re-read
    // with a null user, so the returned AttemptDetail is built from the GroupAttempt and has a
    // null id.
    if ((null != collabObject.getGroupId()) && 
      (null == courseUserId)) {
      GroupAttemptManagerFactory.getInstance().gradeGroupAttemptAndLogGradeChange(groupAttemptId, collabObject
        .getGroupId(), gradableItemId, gradeTextInput, notes, feedback, lastViewedTime, gradedRubric);

      attempt = getAttempt(collabObject, null, groupAttemptId);
      return attempt;
    }

    // Per-user path: a missing GradeDetail is created so that a new attempt can reference its id
    // at the setGradeId call.
    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, courseUserId);

    if (gradeDetail == null) {
      gradeDetail = new GradeDetail();
      gradeDetail.setCourseUserId(courseUserId);
      gradeDetail.setGradableItemId(gradableItemId);
    }
    // Clears the manual grade and persists the detail before the attempt id is looked up from it.
    gradeDetail.setManualGrade(null);
    GradeDetailDAO.get().persist(gradeDetail);

    Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);

    // Loads the attempt only for a valid id; otherwise a fresh AttemptDetail is created and linked
    // to the grade detail.
    if (Id.isValid(attemptId)) {
      attempt = AttemptDAO.get().loadById(attemptId);
    }

    if (null == attempt) {
      attempt = new AttemptDetail();
      attempt.setGradeId(gradeDetail.getId());
    }

    attempt.setGroupAttemptId(groupAttemptId);
    // Runs only when a group member is graded individually against a group attempt, and the skip
    // flag lets callers bypass it.
    if ((!skipEnterGradesEntitlementCheck) && (null != collabObject.getGroupId()) && (null != courseUserId) && (null != groupAttemptId))
    {
      GradebookEntitlement.EnterItemGrades
        .checkEntitlement();
    }

    // The override is reset only for non-group objects; for group objects the member's GradeDetail
    // override is left as it is.
    if ((null == collabObject.getGroupId()) && (null != courseUserId)) {
      resetOverride(gradableItem, courseUserId, gradeDetail);
    }

    // An attempt tied to a group attempt is marked GRADE_FEEDBACK_OVERRIDE, and one without a
    // group attempt is marked NO_OVERRIDE.
    attempt.setOverrideStatus((null != groupAttemptId) ? BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE : BaseAttempt.OverrideStatus.NO_OVERRIDE);

    attempt.setStatus(AttemptStatus.COMPLETED);

    // BigDecimal.valueOf goes through Double.toString, so a score of 10 becomes "10.0" and 1.0E-4
    // becomes "0.00010" under toPlainString.
    double score = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().translateTextToScore(null, gradeTextInput);

    BigDecimal scoreBD = BigDecimal.valueOf(score);

    attempt.setGrade(scoreBD.toPlainString());
    attempt.setScore(scoreBD);
    attempt.setFeedBackToUser(feedback);
    attempt.setInstructorNotes(notes);
    attempt.setAttemptDate(now);

    // The two booleans passed as notes != null and feedback != null report which text fields were
    // supplied, and the history log is written in the same call.
    AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "", false, notes != null, feedback != null, lastViewedTime, gradedRubric, true, true);

    return attempt;
  }

  /**
   * Stores an instructor's draft, leaving the attempt in NEEDS_GRADING. The attempt must already
   * have an id, because its external id prefixes the rubric request parameters.
   */
  @Override
  public long saveDraftGrade(GradableItem gradableItem, AttemptDetail attempt, String strGrade, FormattedText instrComments, FormattedText instrNotes, Id courseUserId, HttpServletRequest request)
    throws Exception
  {
    // When the input yields no score, the existing grade and score are kept, but the feedback,
    // notes and status below are still overwritten.
    BigDecimal fs = gradableItem.getScoreFromUserInput(strGrade, true);

    if (fs != null)
    {
      attempt.setGrade(strGrade);
      BigDecimal scoreBD = fs;
      attempt.setScore(scoreBD);
    }

    attempt.setFeedBackToUser(instrComments);
    attempt.setPublicFeedbackToUser(true);
    attempt.setInstructorNotes(instrNotes);
    attempt.setStatus(AttemptStatus.NEEDS_GRADING);

    RubricExtractionHelper rubricExtractionHelper = RubricExtractionHelper.Factory.getInstance();

    CoreGradedRubricRequest coreGradedRubricRequest = rubricExtractionHelper.createGradedRubricRequestWithPrefix(request, attempt.getId().toExternalString());

    // Uses the attempt manager without a security check and returns its long result unchanged.
    return GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck()
      .updateAttemptGrade(attempt, courseUserId, gradableItem.getId(), coreGradedRubricRequest);
  }

  /**
   * Delegates wholly to the group attempt manager with the object's group id; no entitlement check
   * is made here.
   */
  @Override
  public GroupAttempt saveGroupDraftGrade(CollabObject collabObject, Id groupAttemptId, String gradeTextInput, FormattedText feedback, FormattedText notes, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
  {
    GradableItem gradableItem = collabObject.loadGradableItem();
    Id gradableItemId = gradableItem.getId();

    return GroupAttemptManagerFactory.getInstance().saveDraftGroupAttempt(groupAttemptId, collabObject
      .getGroupId(), gradableItemId, gradeTextInput, notes, feedback, lastViewedTime, gradedRubric);
  }

  /**
   * The comments are set on the attempt and also passed to the attempt manager, which here is
   * obtained with its security check, unlike in saveDraftGrade.
   */
  @Override
  public long setComments(AttemptDetail attempt, FormattedText instrComments, FormattedText instrNotes) throws Exception
  {
    attempt.setFeedBackToUser(instrComments);
    attempt.setPublicFeedbackToUser(true);
    attempt.setInstructorNotes(instrNotes);

    return GradebookManagerFactory.getAttemptManager()
      .setComments(attempt, instrComments, instrNotes, true, true);
  }

  /**
   * Case rules: a valid group attempt id with a null user gives a synthesized AttemptDetail, or
   * null if no GroupAttempt is found. In every other case the user's current attempt is loaded, or
   * null is returned when no grade detail or attempt id exists.
   */
  @Override
  public AttemptDetail getAttempt(CollabObject collabObject, Id courseUserId, Id groupAttemptId)
    throws PersistenceException
  {
    if (Id.isValidPkId(groupAttemptId)) {
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      if ((null != groupAttempt) && (null == courseUserId)) {
        AttemptDetail attempt = new AttemptDetail();
        attempt.setAttemptDate(groupAttempt.getAttemptedDate());
        attempt.setStatus(groupAttempt.getStatus());
        attempt.setGrade(groupAttempt.getGrade());
        attempt.setScore(groupAttempt.getScoreBigDecimal());
        attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
        attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
        attempt.setGroupAttemptId(groupAttemptId);
        // The id stays null because the object mirrors a GroupAttempt rather than a stored
        // AttemptDetail.
        attempt.setId(null);
        return attempt;
      }if (null == courseUserId) {
        return null;
      }
    }
    GradableItem gradableItem = collabObject.loadGradableItem();

    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);

    if (null == gradeDetail) {
      return null;
    }

    // Asks the gradebook manager which of the user's attempts counts for this item; a null answer
    // means there is nothing to load.
    Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);

    if (null == attemptId) {
      return null;
    }

    return AttemptDAO.get().loadById(attemptId);
  }

  /**
   * Drops the user's manual override first, then has the group attempt manager revert the user's
   * attempt to the group grade.
   */
  @Override
  public AttemptDetail revertGrade(CollabObject collabObject, Id courseUserId) {
    GradableItem gradableItem = collabObject.loadGradableItem();
    GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);
    Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);

    try {
      resetOverride(gradableItem, courseUserId, gradeDetail);
    }
    catch (BbSecurityException e) {
      // Wrapped unchecked because this method declares no checked exceptions.
      throw new RuntimeException(e);
    }

    return GroupAttemptManagerFactory.getInstance().revertAttemptToGroupGrade(attemptId);
  }

  /**
   * Three cases are handled. A group with no user clears the group attempt. A group with a user
   * reverts that user to the group grade. A non-group object blanks the user's grade and resets
   * the override. Any failure is rethrown as a RuntimeException, and the refreshed attempt is read
   * back through getAttempt.
   */
  @Override
  public AttemptDetail clearGrade(CollabObject collabObject, Id courseUserId, Id groupAttemptId) throws PersistenceException
  {
    try {
      if (null != collabObject.getGroupId()) {
        if (null == courseUserId) {
          GroupAttemptManagerFactory.getInstance().clearGroupAttempt(groupAttemptId);

          String resJson = RubricExtractionHelper.Factory.getInstance().getRubricEvaluationSetAsJson(collabObject
            .loadGradableItem().getId(), groupAttemptId);

          // Stores the rubric evaluation JSON in the current context under the helper's constant
          // key, so it is available through that context after this call.
          ContextManagerFactory.getInstance().getContext().setAttribute(RubricExtractionHelper.Factory
            .getInstance().getLastPersistedRubricJsonConstant(), resJson);
        } else {
          revertGrade(collabObject, courseUserId);
        }
      } else {
        GradableItem gradableItem = collabObject.loadGradableItem();
        GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItem.getId(), courseUserId);
        Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);

        AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);

        if (attempt != null) {
          // An empty grade with NEEDS_GRADING status puts the attempt back into the ungraded
          // queue, and "submit" is passed as the history log's text argument.
          attempt.setGrade("");
          attempt.setStatus(AttemptStatus.NEEDS_GRADING);

          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "submit", false, false, false, null, null, true, true);

          String resJson = RubricExtractionHelper.Factory.getInstance().getRubricEvaluationSetAsJson(gradableItem
            .getId(), attemptId);

          ContextManagerFactory.getInstance().getContext().setAttribute(RubricExtractionHelper.Factory
            .getInstance().getLastPersistedRubricJsonConstant(), resJson);
        }

        resetOverride(gradableItem, courseUserId, gradeDetail);
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }

    return getAttempt(collabObject, courseUserId, groupAttemptId);
  }

  /**
   * With a contributor id, the contributor counts as a grader when their role has ModifyGradebook.
   * Without one, group grading is assumed when the object has a group. A viewer who can see grades
   * gets true for a non-grader contributor or for group grading, so a contributor whose role has
   * ModifyGradebook yields false. A viewer who cannot see grades gets true only for their own
   * membership or for a group they belong to.
   */
  @Override
  public boolean canViewGradingResult(CollabObject collabObject, Id currentContributorId, boolean canCurrentUserViewGrades)
  {
    boolean isCurrentContributorAGrader = false;
    boolean isGroupGrading = false;
    if (currentContributorId != null) {
      try {
        CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
        CourseMembership theCourseMembership = loader.loadById(currentContributorId);
        if ((theCourseMembership == null) || (theCourseMembership.getRole() == null)) {
          return false;
        }
        isCurrentContributorAGrader = theCourseMembership.getRole().getEntitlements().has(GradebookEntitlement.ModifyGradebook.getEntitlement());
      }
      catch (PersistenceException e) {
        // A load failure denies access rather than propagating.
        LogServiceFactory.getInstance().logError("Cannot get course membership due to exception ", e);
        return false;
      }
    } else {
      isGroupGrading = null != collabObject.getGroupId();
    }

    if ((canCurrentUserViewGrades) && (((!isCurrentContributorAGrader) && (currentContributorId != null)) || (isGroupGrading)))
    {
      return true;
    }if (!canCurrentUserViewGrades) {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if (ctx == null) {
        return false;
      }
      CourseMembership courseMembership = ctx.getCourseMembership();
      if ((courseMembership != null) && (courseMembership.getId().equals(currentContributorId)))
      {
        return true;
      }

      if (GroupDAO.get().belongsToGroup(collabObject.getGroupId(), ctx.getUserId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves the user's membership in the object's course and a short formatted name, then
   * delegates with no group attempt. The user must be enrolled, since the membership id is read
   * without a null check.
   */
  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem, Id userId, boolean canViewGrade)
    throws PersistenceException
  {
    User user = UserDbLoader.Default.getInstance().loadById(userId);
    CourseMembership courseMembership = CourseMembershipDbLoader.Default.getInstance()
      .loadByCourseAndUserId(collabObject.getCourseId(), userId);
    return getGradeData(collabObject, gradableItem, courseMembership.getId(), LocaleManagerFactory.getInstance().getLocale()
      .formatName(user, BbLocale.Name.SHORT), null, canViewGrade);
  }

  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, Id courseUserId, String courseUserName, Id groupAttemptId, boolean canViewGrade)
    throws PersistenceException
  {
    return getGradeData(collabObject, null, courseUserId, courseUserName, groupAttemptId, canViewGrade);
  }

  @Override
  public CollabGradeData getGradeData(CollabObject collabObject, GradableItem gradableItem, Id courseUserId, String courseUserName, Id groupAttemptId, boolean canViewGrade)
    throws PersistenceException
  {
    // Callers may pass a null item; it is then loaded from the object, and a still-null item makes
    // hasGrade false.
    if (null == gradableItem) {
      gradableItem = collabObject.loadGradableItem();
    }
    boolean hasGrade = null != gradableItem;
    // Example: with canViewGrade false and an item hidden from students, showGrade is false and
    // null is returned.
    boolean showGrade = (canViewGrade) || ((hasGrade) && (gradableItem.isVisibleToStudents()));

    boolean isGradableCourseUser = (null != courseUserId) || (collabObject.isGroup());

    // All five conditions must hold, otherwise null is returned instead of grade data.
    if ((hasGrade) && (showGrade) && (isGradableCourseUser) && 
      (LimitedGraderUtil.canGradeIfLimited(courseUserId)) && 
      (canViewGradingResult(collabObject, courseUserId, canViewGrade))) {
      AttemptDetail individualOrGroupAttempt = getAttempt(collabObject, courseUserId, groupAttemptId);

      AttemptDetail groupAttempt = null;

      // With a valid user, the group attempt is fetched separately. Without one, the attempt read
      // above already is the group attempt.
      if (null != groupAttemptId) {
        if (Id.isValid(courseUserId)) {
          groupAttempt = getAttempt(collabObject, null, groupAttemptId);
        } else {
          groupAttempt = individualOrGroupAttempt;
        }

      }

      // Grade detail and its history are attached only for a valid course user id; pure group data
      // carries none.
      GradeDetail gradeDetail = Id.isValid(courseUserId) ? GradeDetailDAO.get().getGradeDetail(gradableItem
        .getId(), courseUserId) : null;

      if (gradeDetail != null) {
        gradeDetail.setHistory(GradeHistoryDAO.get().getGradeHistoryByGradeDetail(gradeDetail));
      }
      return new CollabGradeData(collabObject, courseUserId, courseUserName, groupAttemptId, individualOrGroupAttempt, groupAttempt, gradeDetail, gradableItem
        .getPointsBigDecimal());
    }

    return null;
  }

  /**
   * Acts only on an existing, overridden detail, writing a zero manual score, a null manual grade
   * and empty comments with both change flags set.
   */
  private void resetOverride(GradableItem gradableItem, Id courseUserId, GradeDetail gd) throws BbSecurityException
  {
    if ((null != gradableItem) && (gd != null) && (gd.isOverridden()))
      updateOverride(gradableItem, courseUserId, gd, BigDecimal.ZERO, null, new FormattedText(), new FormattedText(), true, true);
  }

  /**
   * Copies the given values onto the detail, or onto a new one with a null id, then saves it
   * through the gradebook manager and sends its grade notification, in that order.
   */
  private void updateOverride(GradableItem gradableItem, Id courseUserId, GradeDetail gd, BigDecimal manualScoreBD, String manualGrade, FormattedText comments, FormattedText feedbackComments, boolean fb2UserChanged, boolean instCommentsChanged)
    throws BbSecurityException
  {
    Id itemId = gradableItem.getId();

    if (gd == null) {
      gd = new GradeDetail();
      gd.setId(null);
    }
    gd.setCourseUserId(courseUserId);
    gd.setGradableItemId(gradableItem.getId());
    gd.setManualScoreBigDecimal(manualScoreBD);
    gd.setManualGrade(manualGrade);
    gd.setInstructorComments(comments);
    gd.setStudentComments(feedbackComments);
    try {
      GradebookManager manager = GradebookManagerFactory.getInstance();
      manager.updateOverride(gd, false, instCommentsChanged, fb2UserChanged);
      manager.handleGradeDetailNotification(itemId, gd, courseUserId);
    } catch (BbSecurityException be) {
      // Rethrows as a new BbSecurityException with an empty message, keeping the original as the
      // cause.
      throw new BbSecurityException("", be);
    }
  }
}
