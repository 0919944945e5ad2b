/*
 * Manages gradebook attempts: creating, loading, grading, reconciling, posting and deleting them,
 * and pruning staged delegated-grading rows when a grader's assignment shrinks. Most public
 * methods check a gradebook entitlement against the instance's security flag and then delegate to
 * DAO singletons. After a successful change they log grade history and may send a notification.
 * Grading requests funnel through the updateAttemptGrade overloads, which load or prepare an
 * attempt, merge the new values and finish in persistAttemptGradeWithHistoryLog. The acting user,
 * IP address and course are read from the current request context where one exists. Posting a
 * whole item swaps in DAO hooks that record side effects and replay them later as batched SQL.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.IdentifiableUtil;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.user.User;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.UpdateDeferredBatchConnection;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.DelegatedGraderGroup;
import blackboard.platform.gradebook2.DelegatedGraderUser;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ScoreProviderHelper;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.FormattedTextUtil;
import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of <code>AttemptManager</code>.
 */
public final class AttemptManagerImpl implements AttemptManager
{
  /**
   * Status passed to deleteIndividualAttemptOfGroupAttemptById when removeAttempt deletes one
   * member's individual attempt of a group attempt.
   */
  public static final AttemptStatus HIGHEST_POSSIBLE_STATUS = AttemptStatus.NEEDS_MORE_GRADING;
  /**
   * Passed to every entitlement check and to each GradeManagerImpl created here, so grade creation
   * follows the same security setting as the attempt operations.
   */
  private boolean _securityCheck = false;

  /**
   * Create without security check, using SPO. When security check is consider,
   * user context will be used.
   */
  public AttemptManagerImpl()
  {
  }

  /**
   * Create with or without security check
   * 
   * @param securityCheck
   */
  public AttemptManagerImpl(boolean securityCheck)
  {
    _securityCheck = securityCheck;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean addBonusAttempt(Id gradeId)
  {
    // first determine if there is already an attempt in progress
    if (GradeDAO.get().hasAttemptInProgress(gradeId))
    {
      // Only one attempt may be in progress per grade, so an existing in-progress attempt blocks
      // the bonus attempt and the caller learns of it only through the false result.
      return false;
    }
    // create attempt
    AttemptDetail bonusAttempt = new AttemptDetail();
    // The bonus attempt starts in progress and is stamped with the current time. It is saved with
    // the general persist call, not persistAttemptInProgress as createAttempt uses.
    bonusAttempt.setStatus(AttemptStatus.IN_PROGRESS);
    bonusAttempt.setGradeId(gradeId);
    bonusAttempt.setCreationDate(Calendar.getInstance());
    AttemptDAO.get().persist(bonusAttempt);
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public void adjustAttemptGrade(Id attemptId, float gradeDelta, String eventKey, boolean notifyUser)
  {
    // BigDecimal.valueOf takes a double, so the float is widened first and goes through
    // Double.toString. For example, 0.1f becomes 0.10000000149011612, not 0.1.
    BigDecimal deltaBD = BigDecimal.valueOf(gradeDelta);
    adjustAttemptGrade(attemptId, deltaBD, eventKey, notifyUser);
  }

  @Override
  public void adjustAttemptGrade(Id attemptId,
                                 BigDecimal gradeDeltaBD,
                                 String eventKey,
                                 boolean notifyUser) {
    // History logging and the optional notification run only when the DAO returns true. When it
    // returns false, nothing is logged or sent.
    if (AttemptDAO.get().adjustAttemptGrade(attemptId, gradeDeltaBD))
    {
      // No rubric evaluation is involved in a plain delta, so the rubric evaluation id is null and
      // only the event key describes the change.
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        notifyOfAttemptChange(attemptId);
      }
    }
  }

  @Override
  public void adjustGroupAttemptGrade(Id attemptId, BigDecimal gradeDeltaBD) 
  {
    // Unlike the individual variant, the group adjustment writes no grade history and sends no
    // notification here.
    GroupAttemptDAO.get().adjustGroupAttemptGrade(attemptId, gradeDeltaBD);
  }
  

  /**
   * {@inheritDoc}
   */
  @Override
  public AttemptDetail createAttempt(Id gradableItemId, Id courseMembershipId)
  {
    // prepareNewAttempt may create the grade row as a side effect. The attempt is then persisted
    // at once through the in-progress path, so the returned object carries its new id.
    AttemptDetail attempt = prepareNewAttempt(gradableItemId, courseMembershipId);
    persistAttemptInProgress(attempt);
    return attempt;
  }

  /**
   * Prepare a new attempt and not persist it. It is the caller's responsibility
   * to verify if an attempt can be created and persist the object.
   */
  @Override
  public AttemptDetail prepareNewAttempt(Id gradableItemId, Id courseMembershipId)
  {
    // Grade must exist before an attempt gets created
    Id gradeId = new GradeManagerImpl(_securityCheck).getOrCreateGradeId(courseMembershipId,
                                                                         gradableItemId);

    AttemptDetail attempt = new AttemptDetail();
    // The grade id links the attempt to the membership and item pair. Every attempt needs it,
    // which is why the grade row is created first.
    attempt.setGradeId(gradeId);
    // A new attempt starts out in progress, not yet submitted
    attempt.setStatus(AttemptStatus.IN_PROGRESS);
    // Grade text starts as the empty string rather than null. Note that isClearGradeRequested
    // treats an empty string as a clear request.
    attempt.setGrade("");
    return attempt;
  }

  /**
   * Persist an attempt that is in progress.
   */
  @Override
  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    AttemptDAO.get().persistAttemptInProgress(attempt);
  }

  /**
   * Retrieve the attempt detail by course, gradable item and attempt id
   */
  @Override
  public AttemptDetail getAttempt(Id courseId, Id gradableItemId, Id attemptId)
  {
    return AttemptDAO.get().loadById(courseId, gradableItemId, attemptId);
  }

  @Override
  public AttemptDetail getAttempt(Id attemptId)
  {
    try {
      // An invalid id returns null without touching the database. A well-formed id that matches no
      // row also returns null, because KeyNotFoundException is caught below. Callers that need to
      // tell these cases apart use getAttemptWithException.
      if (!Id.isValidPkId(attemptId) ){
        return null;
      }
      return getAttemptWithException(attemptId);
    } catch (KeyNotFoundException knfe) {
      return null;
    }
  }

  @Override
  public AttemptDetail getAttemptWithException(Id attemptId) throws KeyNotFoundException
  {
    return AttemptDAO.get().loadById(attemptId);
  }

  @Override
  public Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId)
  {
    if (Id.isValidPkId(groupAttemptId)){
      // The DAO count is trusted only when non-negative. A negative count or an invalid id returns
      // null, so callers must handle null separately from a real count of zero.
      int attCount = AttemptDAO.get().loadAttemptCountWithGroupAttemptId(groupAttemptId);
      if (attCount >= 0){
        return attCount;
      }
    }
    return null;
  }

  /**
   * Return the attempt information for a particular item, optionally
   * restricted to the given status.
   */
  @Override
  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    return AttemptDAO.get().getAttemptInfos(gradableItemId, status);
  }

  @Override
  public List<AttemptDetail> getAttempts(Id gradableItemId, Id courseMembershipId)
  {
    GradeDetail gradeDetail = null;

    // There is no grade detail when the member has no grade row for the item. In that case an
    // immutable empty list is returned instead of querying attempts.
    gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, courseMembershipId);

    if (gradeDetail == null) {
      return Collections.emptyList();
    }

    return AttemptDAO.get().getAttemptsOrderedByDate(gradeDetail.getId());
  }

  @Override
  public Boolean hasAttempts(Id gradableItemId)
  {
    return hasAttempts(gradableItemId, null);
  }

  @Override
  public Boolean hasAttempts(Id gradableItemId, AttemptStatus status)
  {
    // Passing a null status through getAttemptInfos applies no status filter, so the one-argument
    // overload asks whether the item has any attempt at all.
    List<AttemptInfo> attempts = getAttemptInfos(gradableItemId, status);
    return CollectionUtils.notEmpty(attempts);
  }

  /**
   * Return the Attempt IDs for a gradable item; only include attempts that match
   * the specified selection pattern
   */
  @Override
  public List<Id> getStudentAttemptIds(Id itemId, AttemptSelectionOption selOpt, Id courseId)
      throws AccessException
  {
    // The ViewAttempts check comes first, so an unentitled caller gets an AccessException before
    // any query runs.
    GradebookEntitlement.ViewAttempts.checkEntitlement(_securityCheck);
    return AttemptDAO.get().getStudentAttemptIds(itemId, selOpt, courseId);
  }

  /**
   * Return the Student Attempt IDs for a gradable item; only include attempts that match
   * the specified selection pattern, excluding attempt by course preview
   */
  @Override
  public List<Id> getStudentAttemptIdsExcludePreviewer(Id itemId, AttemptSelectionOption selOpt, Id courseId)
      throws AccessException
  {
    // Same entitlement rule as getStudentAttemptIds. The DAO variant additionally leaves out
    // attempts made through course preview.
    GradebookEntitlement.ViewAttempts.checkEntitlement(_securityCheck);
    return AttemptDAO.get().getStudentAttemptIdsExcludePreviewer(itemId, selOpt, courseId);
  }

  /**
   * List the IDs of all attempts matching the selection option and with due dates
   * within the specified range
   */
  @Override
  public List<Id> getAttemptIds(Id itemId, AttemptSelectionOption selOpt, Calendar startDate, Calendar endDate)
      throws AccessException
  {
    // startDate and endDate are passed straight to the DAO, which applies the due-date range
    // together with the selection option.
    GradebookEntitlement.ViewAttempts.checkEntitlement(_securityCheck);
    return AttemptDAO.get().getAttemptIds(itemId, selOpt, startDate, endDate);
  }

  /**
   * Find all attempts with the specified status, grade item ID, and owner ID
   */
  @Override
  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status,
                                                             Id itemId,
                                                             Id userId,
                                                             Id courseId)
  {
    return AttemptDAO.get().getAttemptsByStatusItemIdAndUserId(status, itemId, userId,
                                                               courseId);
  }

  /**
   * Given a gradable item and the associated student's grade detail, identify the ID
   * of the specific attempt that counts towards the final grade
   */
  @Override
  public Id getGradeAttemptId(GradableItem item, GradeDetail detail)
  {
    if (null != item && null != detail)
    {
      // Which attempt counts is decided by the grade detail from the item's aggregation model.
      // Null is returned when either argument is missing.
      return (detail.getGradeAttemptId(item.getAggregationModel(), true));
    }
    return null;
  }

  @Override
  public void removeAttempt(Id attemptId) throws BbSecurityException
  {
    removeAttempt(attemptId, false);
  }

  @Override
  public void removeAttempt(Id attemptId, boolean isGroupIndividualAttempt) throws BbSecurityException
  {
    // The entitlement check runs before anything is logged or deleted. Without a context, for
    // example outside a request, the modifier, IP and course stay null and are passed on as null.
    GradebookEntitlement.ExecuteGradebook.checkEntitlement(_securityCheck);
    // log the deletion in the grade history
    Id modifierId = null;
    Id courseId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null) {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
      courseId = ctx.getCourseId();
    }
    // The deletion is recorded in grade history before any row or file is removed.
    GradeHistoryDAO.get().logAttemptDeletion(attemptId, ip, modifierId);
    // An individual attempt of a group attempt is deleted through its own DAO path. That path
    // removes no attempt files here.
    if (isGroupIndividualAttempt) {
      // delete the individual attempt of the group attempt
      AttemptDAO.get().deleteIndividualAttemptOfGroupAttemptById(attemptId, HIGHEST_POSSIBLE_STATUS);
    } else {
      // delete attempt files
      try {
        // File removal errors are logged and swallowed, so the attempt row below is still deleted
        // even if some files remain.
        AssignmentAttemptManagerFactory.getInstance().removeAttemptFiles(attemptId, courseId);
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
      }
      // delete attempt
      AttemptDAO.get().deleteById(attemptId, false);
    }
  }

  /**
   * Removes the given <code>AttemptDetail</code> instance. Additionally performs
   * entitlement checks
   *
   * @param attemptDetail
   *          the <code>AttemptDetail</code> to be removed
   * @throws BbSecurityException
   *           if the context user is not entitled
   */
  @Override
  public void removeAttempt(AttemptDetail attemptDetail) throws BbSecurityException
  {
    // Same entitlement as the id-based removal, but with an explicit message. The attempt's own id
    // is used for the history log, file removal and row deletion.
    GradebookEntitlement.ExecuteGradebook.checkEntitlement(_securityCheck, "Not entitled to update an attempt");

    // log the deletion in the grade history
    Id modifierId = null;
    String ip = null;
    Id courseId = null;
    boolean isCourseUltraDecided = false;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null) {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
      courseId = ctx.getCourseId();
      // The course is read from the context only when a context exists. The Ultra flag then
      // selects which file-removal strategy runs below.
      isCourseUltraDecided = ctx.getCourse().getUltraStatus().isUltra();
    }
    GradeHistoryDAO.get().logAttemptDeletion(attemptDetail.getId(), ip, modifierId);
     // delete attempt files
    try {
      // Collects the ids of the attempt's files. The helper returns null when there are none or
      // the load fails, and notEmpty treats null as nothing to remove.
      List<Id> attemptFilesIds = getAttemptIds(attemptDetail.getId());
      AssignmentAttemptManager assignmentAttemptMgr = AssignmentAttemptManagerFactory.getInstance();
      // In an Ultra course, files not referenced by the submission's formatted text are removed
      // first. If that call returns false, every file of the attempt is removed instead. Other
      // courses remove each file by id.
      if (isCourseUltraDecided) {
        if (!assignmentAttemptMgr.removeUnreferencedAttemptFiles(attemptDetail.getStudentSubmission()
            .getFormattedText(), null, ctx.getCourse(), attemptDetail.getId())) {
            assignmentAttemptMgr.removeAttemptFiles(attemptDetail.getId(), courseId);
        }
      } else if (CollectionUtils.notEmpty(attemptFilesIds)) {
        for (Id attemptFileId : attemptFilesIds) {
          assignmentAttemptMgr.removeAttemptFile(attemptFileId, courseId);
        }
      }
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Some attempt file(s) cannot be removed", e);
    }

    // delete attempt
    AttemptDAO.get().deleteById(attemptDetail.getId(), false);
  }

  /**
   * Removes the files attached to the attempt with the given id. Additionally performs
   * entitlement checks
   *
   * @param attemptId
   *          the id of the attempt whose files are to be removed
   * @throws BbSecurityException
   *           if the context user is not entitled
   */
  @Override
  public void removeAttemptFiles(Id attemptId) throws BbSecurityException
  {
    // Removes only the files. The attempt row and grade history are left untouched, and without a
    // context the course id stays null.
    GradebookEntitlement.ExecuteGradebook.checkEntitlement(_securityCheck);
    Id courseId = null;

    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null) {
      courseId = ctx.getCourseId();
    }

    // delete attempt files
    try {
      AssignmentAttemptManagerFactory.getInstance().removeAttemptFiles(attemptId, courseId);
    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Attempt file(s) could not be removed", e);
    }
  }

  /**
   * Remove all non-student attempts.
   */
  @Override
  public void removeNonStudentAttempts(Id columnTestOrContentId)
  {
    // Ids are listed first and each row is deleted with the one-argument deleteById. This method
    // performs no entitlement check and writes no history, unlike removeAttempt.
    List<Id> attemptsToRemove =
      AttemptDAO.get().getNonStudentAttemptIds(columnTestOrContentId);
    for (Id attemptId : attemptsToRemove)
    {
      AttemptDAO.get().deleteById(attemptId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public void setAttemptGrade(Id attemptId, double score, String eventKey, boolean notifyUser)
  {
    // The double is converted through Double.toString, so 0.1 becomes exactly 0.1 as a BigDecimal
    // rather than its binary expansion.
    BigDecimal scoreBD = BigDecimal.valueOf(score);
    setAttemptGrade(attemptId, scoreBD, eventKey, notifyUser);
  }

  @Override
  public void setAttemptGrade(Id attemptId, BigDecimal scoreBD, String eventKey, boolean notifyUser) {

    // Follows the same pattern as adjustAttemptGrade: history and notification run only when the
    // DAO reports that it set the grade.
    if (AttemptDAO.get().setAttemptGrade(attemptId, scoreBD))
    {
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        notifyOfAttemptChange(attemptId);
      }
    }
  }


  @Override
  public void setGroupAttemptGrade(Id attemptId, BigDecimal scoreBD)
  {
    // The group grade is stored without grade history or notification.
    GroupAttemptDAO.get().setGroupAttemptGrade(attemptId, scoreBD);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAttemptToNeedsGrading(Id attemptId, String eventKey, boolean notifyUser)
  {
    // History is logged and the user optionally notified only when the DAO returns true for the
    // status change.
    if (AttemptDAO.get().setAttemptToNeedsGrading(attemptId))
    {
      logAttemptGradeChange(attemptId, null, eventKey);
      if (notifyUser)
      {
        notifyOfAttemptChange(attemptId);
      }
    }
  }

  @Override
  public void setGroupAttemptToNeedsGrading(Id attemptId)
  {
    GroupAttemptDAO.get().setGroupAttemptToNeedsGrading(attemptId);
  }

  /**
   * Mark an attempt as ignored or not ignored and log the exemption.
   */
  @Override
  public void setAttemptIgnored(Id courseId, Id attemptId, boolean ignore)
  {
    // The ignored flag is stored first, and the exemption is then written to grade history by
    // logAttemptExemption.
    AttemptDAO.get().setAttemptIgnored(courseId, attemptId, ignore);
    List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
    operationType.add(GradeHistoryDAO.OperationType.GRADE_MODIFIED);
    operationType.add(GradeHistoryDAO.OperationType.EXEMPTED);
    GradeHistoryDAO.get().logAttemptExemption(attemptId);
  }

  /**
   * Update the grade for the attempt
   * 
   * @param newAttempt
   *          the new attempt object to be saved
   * @param courseUserId
   *          the course user identifier for which update attempt
   * @param gradableItemId
   *          the identifier for gradable item
   * @param coreGradedRubricRequest
   *          the <code>CoreGradedRubricRequest</code> instance from the
   *          original request
   * @return the historyDate
   * @throws BbSecurityException
   *           if the context user is not entitled to enter grades or feedback
   */
  @Override
  public long updateAttemptGrade(AttemptDetail newAttempt, Id courseUserId, Id gradableItemId, 
      CoreGradedRubricRequest coreGradedRubricRequest) 
      throws AccessException, BbSecurityException
  {
    // Holds either the stored attempt or a freshly prepared one. New values are merged into it,
    // and this object, not newAttempt, is what gets persisted.
    AttemptDetail attempt;
    try
    {
      // Load the existing attempt
      attempt = AttemptDAO.get().loadById(newAttempt.getId());
    }
    catch (KeyNotFoundException knfe)
    {
      // When no stored attempt matches, a new unsaved attempt is prepared, creating the grade row
      // if needed. The caller's attempted date is carried over when present.
      attempt = prepareNewAttempt(gradableItemId, courseUserId);
      if (null != newAttempt.getAttemptedDate())
      {
        attempt.setAttemptedDate(newAttempt.getAttemptedDate());
      }
    }

    // Check if instructor notes and feedback are changed
    // if not changed then bypass the check for entitlement.
    boolean exemptChanged = true;
    // The change flags decide whether feedback entitlements are needed. An existing attempt
    // compares each field with the stored value, so an unchanged note needs no feedback
    // entitlement.
    boolean instructorNotesChanged = true;
    boolean commentsToUserChanged = true;
    // A new attempt has no ID yet, so everything counts as changed
    if (attempt.getId() != null) {
      // FormattedTextUtil.notEqual compares the formatted note and feedback texts. Exemption is
      // compared by flag only.
      exemptChanged = newAttempt.isExempt() != attempt.isExempt();
      instructorNotesChanged = FormattedTextUtil.notEqual(newAttempt.getInstructorNotes(), attempt.getInstructorNotes());
      commentsToUserChanged = FormattedTextUtil.notEqual(newAttempt.getFeedBackToUser(), attempt.getFeedBackToUser());
    }

    String textInput = newAttempt.getGrade();
    // The grader may proceed if neither notes nor feedback changed, or if they hold either
    // feedback or item-grade entitlement. exemptChanged takes no part in this gate.
    if ((!instructorNotesChanged && !commentsToUserChanged) || 
        GradebookEntitlement.EnterGradingFeedback.isEntitled(_securityCheck) || 
        GradebookEntitlement.EnterItemGrades.isEntitled(_securityCheck)) {
      /* Enter Item grade entitlement to only check when the grader changes the actual grade. */
      if (!Objects.equals(attempt.getGrade(), textInput)) {
        // Changing the grade text needs EnterItemGrades specifically. Objects.equals makes a null
        // stored grade equal only to a null input, so null to "" counts as a change.
        GradebookEntitlement.EnterItemGrades.checkEntitlement(_securityCheck);
      }
      
      // Score and grade text are copied onto the loaded attempt. Fields not copied in this block
      // keep their stored values.
      attempt.setScore(newAttempt.getScoreBigDecimal());
      attempt.setGrade(textInput);
      
      // The status before the merge is captured so that a cleared grade can restore NOT_ATTEMPTED
      // below.
      AttemptStatus originStatus = attempt.getStatus();
      // Update status if status is set
      if (null != newAttempt.getStatus())
      {
        attempt.setStatus(newAttempt.getStatus());
      }
      else
      {
        // With no explicit status from the caller, the status is derived from the grade just set
        // on the attempt.
        attempt.setStatusBasedOnAttemptGrade();
      }
      attempt.setReadyToPost(newAttempt.isReadyToPost());
      // A cleared grade (zero score with "-" or empty text) keeps a not attempted
      // status and is not ready to post
      BigDecimal attemptScoreBigDecimal = attempt.getScoreBigDecimal();
      if (attempt.getStatus().equals(AttemptStatus.NEEDS_GRADING)
          && (attemptScoreBigDecimal != null && attemptScoreBigDecimal.compareTo(BigDecimal.ZERO) == 0)
          && ("-".equals(textInput) || StringUtil.isEmpty(textInput))) {
        // Example: a stored NOT_ATTEMPTED attempt receives text "-" with score 0 and the status
        // resolves to NEEDS_GRADING. The status is put back to NOT_ATTEMPTED and the attempt is
        // not ready to post. Had it been COMPLETED before, it would stay NEEDS_GRADING but still
        // not ready to post.
        if (originStatus.equals(AttemptStatus.NOT_ATTEMPTED)) {
          attempt.setStatus(originStatus);
        }
        attempt.setReadyToPost(false);
      }
      attempt.setFeedBackToUser(newAttempt.getFeedBackToUser());
      attempt.setExempt(newAttempt.isExempt());
      attempt.setInstructorNotes(newAttempt.getInstructorNotes());
      attempt.setOverrideStatus(newAttempt.getOverrideStatus());

      // The seven-argument overload checks EnterItemGrades again, fills a missing grade id and
      // persists with a history entry, returning the history time.
      long historytime = updateAttemptGrade(attempt, courseUserId, gradableItemId, coreGradedRubricRequest, 
          exemptChanged, instructorNotesChanged, commentsToUserChanged);

      // pass the persisted ids back to the caller's attempt
      newAttempt.setId(attempt.getId());
      // Copying the id and grade id back lets callers that passed an unsaved attempt see what was
      // persisted.
      newAttempt.setGradeId(attempt.getGradeId());
      return historytime;
    } else {
      // Reached when notes or feedback changed and the caller holds neither EnterGradingFeedback
      // nor EnterItemGrades.
      throw new BbSecurityException("User is not entitled to enter feedback.");
    }
  }

  /**
   * Set score and grade for an existing attempt using the IDs.
   * 
   * @param courseUserId
   *          Course user ID that corresponds to the attempt
   * @param itemId
   *          Gradable item ID
   * @param attemptId
   *          Attempt id to modify
   * @param score
   *          New score value
   * @param textInput
   *          New grade
   * @throws BbSecurityException
   *           if the context user is not entitled
   */
  @Deprecated
  @Override
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score,
      String textInput) throws BbSecurityException
  {
    return updateAttemptGrade(courseUserId, itemId, attemptId, BigDecimal.valueOf(score), textInput);
  }

  @Override
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, BigDecimal scoreBD,
      String textInput) throws BbSecurityException
  {
    // This variant never loads the attempt. It checks the entitlement, makes sure the grade row
    // exists and hands the id, score and text to the DAO, which persists and logs history in one
    // call.
    GradebookEntitlement.EnterItemGrades.checkEntitlement(_securityCheck);

    // Grade must exist before an attempt gets created
    Id gradeId = new GradeManagerImpl(_securityCheck).getOrCreateGradeId(courseUserId, itemId);

    return AttemptDAO.get().persistAttemptGradeWithHistoryLog(attemptId, gradeId, scoreBD, textInput);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAttempt(AttemptDetail attemptDetail) throws BbSecurityException,
                                                        KeyNotFoundException
  {
    // Defaults to considering whether the new values clear the grade.
    updateAttempt(attemptDetail, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAttempt(AttemptDetail attemptDetail, boolean considerClearingGrades) throws BbSecurityException,
                                                                                         KeyNotFoundException
  {
    // No rubric request accompanies this update.
    updateAttempt(attemptDetail, considerClearingGrades, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateAttempt(AttemptDetail attemptDetail,
                            boolean considerClearingGrades,
                            CoreGradedRubricRequest coreGradedRubricRequest) throws BbSecurityException,
                                                                            KeyNotFoundException
  {
    // An attempt still in progress is treated as being saved by its owner. That path skips the
    // grading entitlement checks and notifications in the four-argument overload.
    boolean isOwner = (attemptDetail.getStatus() == AttemptStatus.IN_PROGRESS);

    updateAttempt(attemptDetail, considerClearingGrades, coreGradedRubricRequest, isOwner);
  }

    /**
  * {@inheritDoc}
  */
  @Override
  public void updateAttempt(AttemptDetail attemptDetail,
                            boolean considerClearingGrades,
                            CoreGradedRubricRequest coreGradedRubricRequest, 
                            boolean isOwner) throws BbSecurityException,
                                                                            KeyNotFoundException
  {
    // The grade is loaded through the factory's grade manager. If it is missing,
    // KeyNotFoundException is thrown below and nothing is saved.
    GradeDetail grade = GradebookManagerFactory.getGradeManager().
          getGradeDetailById(attemptDetail.getGradeId());
    if (grade != null)
    {
      // The owner saves or submits their own attempt
      if (isOwner) {
        // The owner's save is persisted as-is. A submitted attempt, one now in NEEDS_GRADING, also
        // gets a history entry with the "submit" event key. Returning here sends no grading
        // notification.
        AttemptDAO.get().persist(attemptDetail);
        if (attemptDetail.getStatus() == AttemptStatus.NEEDS_GRADING) {
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attemptDetail,"submit",false,false,false,
              null, null, false, false, true);
        }
        return;
      }
      Id columnId = grade.getGradableItemId();
      Id memberId = grade.getCourseUserId();
      boolean isClearAttempt = false;
      if (considerClearingGrades)
      {
        // Clearing is detected only when requested: grade text "-" or empty, status NEEDS_GRADING
        // and a zero score.
        isClearAttempt = isClearAttempt(attemptDetail);
      }
      if (isClearAttempt) {
        // The clear state is set before the update, so updateAttemptGrade persists the attempt
        // already marked as cleared.
        attemptDetail.setToClearAttemptState(true);
      }
      // Save updated attempt
      updateAttemptGrade(attemptDetail, memberId, columnId, coreGradedRubricRequest);
      // A cleared attempt triggers the clear-grade notification. Any other update sends the normal
      // graded-attempt notification for the column and member.
      if (isClearAttempt) {
        // handle clear attempt state notification
        GradebookManagerFactory.getInstance().handleClearAttemptGradeNotification(columnId, 
            attemptDetail.getId(), memberId);
      } else {
        // notify about the graded attempt
        GradebookManagerFactory.getInstance().handleGradeAttemptNotification(columnId, attemptDetail, 
            memberId, false);
      }
    }
    else
    {
      throw new KeyNotFoundException("Unable to load the grade for the attempt: " +
                                     attemptDetail.getId());
    }
  }

  @Override
  public boolean isClearAttempt(AttemptDetail attempt)
  {
    // Example: grade "-", status NEEDS_GRADING and score 0.00 return true, because compareTo
    // ignores scale. A null score, grade "0" or status COMPLETED each return false.
    boolean isClearGradeRequested = isClearGradeRequested(attempt.getGrade());
    boolean isNeedsGradingStatus = AttemptStatus.NEEDS_GRADING.equals(attempt.getStatus());
    BigDecimal score = attempt.getScoreBigDecimal();
    boolean isZeroScore = false;
    if (score != null){
      isZeroScore = score.compareTo(BigDecimal.ZERO) == 0;
    }

    return isClearGradeRequested && isNeedsGradingStatus && isZeroScore;
  }

  @Override
  public void reconcileGrade(Id attemptId,
                             GradableItem gradableItem,
                             String gradeTextInput,
                             ReconciliationMode reconciliationMode,
                             CoreGradedRubricRequest reconciledCoreGradedRubricRequest,
                             FormattedText reconciledFeedback,
                             Boolean showStagedFeedbackToStudent)
  throws BbSecurityException
  {
    // The context's user id is read directly, so this needs a current context. Access is checked
    // against the item before the attempt is loaded.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    GradebookSecurityUtil.checkReconcileGradesAccess(_securityCheck, ctx.getUserId(), gradableItem);
    AttemptDetail attemptDetail = getAttempt(attemptId);
    // Confirms that the attempt belongs to the course in the current context before anything is
    // changed.
    GradebookSecurityUtil.confirmThatCourseMatchesContext(attemptDetail);

    // Example: if the item's parser yields 7.5 for "7.5", the score becomes 7.5 and the grade text
    // "7.5" via toPlainString, with status COMPLETED. Input "-" scores 0, keeps "-" as its text
    // and sets NEEDS_GRADING.
    double score = translateTextToScore(gradableItem, gradeTextInput);
    BigDecimal scoreBD = BigDecimal.valueOf(score);
    attemptDetail.setScore(scoreBD);
    String grade;
    if (isClearGradeRequested(gradeTextInput))
    {
      // keep the cleared text as the grade
      grade = gradeTextInput;
      // A cleared reconciliation leaves the attempt waiting for grading again instead of
      // completed.
      attemptDetail.setStatus(AttemptStatus.NEEDS_GRADING);
    } else {
      grade = scoreBD.toPlainString();
      attemptDetail.setStatus(AttemptStatus.COMPLETED);
    }
    // The chosen reconciliation mode is stored on the attempt together with the reconciled grade.
    attemptDetail.setReconciliationMode(reconciliationMode);

    attemptDetail.setGrade(grade);

    if (Id.isValid(attemptDetail.getGroupAttemptId())) {// Grade feedback override if the attempt exists
      attemptDetail.setOverrideStatus(BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE);
    }
    boolean feedbackChanged = false;
    // Feedback is replaced only by non-empty text. The changed flag is forwarded so that history
    // can record a comment change.
    if (StringUtil.notEmpty(reconciledFeedback)) {
      feedbackChanged = true;
      attemptDetail.setFeedBackToUser(reconciledFeedback);
    }
    
    // Set the ShowStagedFeedbackMode only when a value was given
    if (null != showStagedFeedbackToStudent) {
      // true maps to SHOW_ALL and false to NONE. A null argument leaves the stored mode unchanged.
      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent
          ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      attemptDetail.setShowStagedFeedbackMode(showStagedFeedbackMode);
    }

    // Persisted with the "reconcile_grade" event key and the reconciled rubric request, so the
    // rubric evaluation is saved alongside the grade.
    AttemptDAO.get()
        .persistAttemptGradeWithHistoryLog(attemptDetail, "reconcile_grade",
            false, false, feedbackChanged, null,
            reconciledCoreGradedRubricRequest, true, true);
  }

  private boolean isClearGradeRequested(String gradeTextInput)
  {
    // Only exactly "-" or the empty string count. " " or null return false.
    return "-".equals(gradeTextInput) || "".equals(gradeTextInput);
  }

  /**
   * Get the score from the user input text. All calculations use a maximum
   * of 5 decimal places.
   */
  @Override
  public double translateTextToScore(GradableItem gradableItem, String gradeTextInput)
  {
    BigDecimal scoreBD;
    try
    {
      // Empty and "-" input map to zero without scaling. Other text is parsed by the item, which
      // may interpret its own grading schema, or by LocalizationUtil when no item is given.
      if (StringUtil.isEmpty(gradeTextInput)
          || "-".equals(gradeTextInput))
      {
        scoreBD = BigDecimal.ZERO;
      }
      else
      {
        if (gradableItem != null)
        {
          scoreBD = gradableItem.getScoreFromUserInput(gradeTextInput, true);
        }
        else
        {
          scoreBD = LocalizationUtil.parseNumberAsBigDecimal(gradeTextInput);
        }
        // Example: "2.5" parses to 2.5, is scaled to 2.50000 and is returned as the double 2.5.
        // The scale caps every parsed score at 5 decimal places using GradeFormat's rounding mode.
        scoreBD = scoreBD.setScale(5, GradeFormat.ROUNDING_MODE);
      }
    }
    catch (NumberFormatException nfe)
    {
      // Only NumberFormatException is converted, to IllegalArgumentException naming the input.
      // Other parse failures propagate unchanged.
      throw new IllegalArgumentException("Cannot parse " + gradeTextInput + " as a number");
    }

    return scoreBD.doubleValue();
  }


  /**
   * Save the manual grade and feed back when editing the attempt grade. IMPORTANT:
   * assumes the attempt detail is the CURRENT information for the attempt!! Update
   * the attempt object before calling this method!
   */
  @Override
  public long updateAttemptGrade(AttemptDetail attempt,
                                 Id courseUserId,
                                 Id itemId,
                                 CoreGradedRubricRequest coreGradedRubricRequest, 
                                 boolean exemptChanged,
                                 boolean notesChanged,
                                 boolean commentsChanged) throws AccessException
  {
    // Every grading path through this overload, including the AttemptDetail-based
    // updateAttemptGrade, ends with this EnterItemGrades check.
    GradebookEntitlement.EnterItemGrades.checkEntitlement(_securityCheck, "Not entitled to update an attempt");

    // Both the course user and the item must be set ids. Otherwise an IllegalArgumentException
    // with no message is thrown before anything is persisted.
    if (null == courseUserId || !courseUserId.isSet() || null == itemId || !itemId.isSet())
    {
      throw new IllegalArgumentException();
    }

    Id gradeId = attempt.getGradeId();
    if (null == gradeId || !gradeId.isSet())
    {
      // An attempt without a grade id gets one, creating the grade row if needed, so that the DAO
      // can link the attempt.
      attempt.setGradeId(new GradeManagerImpl(_securityCheck).getOrCreateGradeId(courseUserId, itemId));
    }
    // The exempt, notes and comments flags are forwarded so the history entry reflects what
    // changed. The event key is the empty string.
    return AttemptDAO.get().persistAttemptGradeWithHistoryLog
        (attempt, "", exemptChanged, notesChanged, commentsChanged, null, coreGradedRubricRequest, true, true, true);
  }

  @Override
  public long setComments(AttemptDetail attempt,
                                FormattedText studentFeedback,
                                FormattedText instructorNotes,
                                boolean studentFeedbackChanged,
                                boolean instructorNotesChanged) throws BbSecurityException
  {
    // Defaults to rejecting attempts whose status is not COMPLETED.
    return setComments(attempt, studentFeedback,
                       instructorNotes, studentFeedbackChanged,
                       instructorNotesChanged, false);
  }

  @Override
  public long setComments(AttemptDetail attempt,
                                FormattedText studentFeedback,
                                FormattedText instructorNotes,
                                boolean studentFeedbackChanged,
                                boolean instructorNotesChanged,
                                boolean ignoreStatus) throws BbSecurityException
  {
    // Either feedback or item-grade entitlement suffices. Without both, the call fails before the
    // attempt is touched.
    if (!GradebookEntitlement.EnterGradingFeedback.isEntitled(_securityCheck) && 
        !GradebookEntitlement.EnterItemGrades.isEntitled(_securityCheck)) {
      throw new BbSecurityException("Not entitled to enter feedback or override attempt");
    }
    // Feedback and notes are accepted only on a completed attempt unless the caller explicitly
    // passes ignoreStatus.
    if (!AttemptStatus.COMPLETED.equals(attempt.getStatus()) && !ignoreStatus) {
      throw new BbSecurityException( "Unable to enter feedback or instructor notes for ungraded attempt");
    }

    long historyDate = 0;
    // This block runs only while the member's attempt does not yet override the group result. The
    // group's files are therefore copied only on the first switch to override.
    if (attempt.isGroupAttempt()
        && !BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus())) {
      // Grade feedback override if the attempt exists
      attempt.setOverrideStatus(BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE);
      // Copy group files to the individual attempt.
      GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(attempt.getGroupAttemptId(), null,
          attempt.getId(), null);
    }    
    
    // Collects one operation type per changed field. When nothing changed, nothing is persisted
    // and 0 is returned.
    List<GradeHistoryDAO.OperationType> operationType = new ArrayList<GradeHistoryDAO.OperationType>();
    if (studentFeedbackChanged)
    {
      
      attempt.setFeedBackToUser(studentFeedback);
      // New student feedback is also flagged public.
      attempt.setPublicFeedbackToUser(true);
      operationType.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
    }
    if (instructorNotesChanged)
    {
      attempt.setInstructorNotes(instructorNotes);
      operationType.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
    }

    if (!operationType.isEmpty())
    {
      // The attempt is saved before logging, and the returned history date comes from the log
      // call.
      AttemptDAO.get().persist(attempt);
      historyDate =
        logAttemptChange(attempt, null,
                         operationType.toArray(new GradeHistoryDAO.OperationType[operationType.size()]));
    }
    
    return historyDate;
  }

  /**
   * Logs an attempt feedback / instructor note change
   * 
   * @param attempt
   * @param rubricEvalId
   * @param operationTypes
   */
  protected long logAttemptChange(AttemptDetail attempt,
                                Id rubricEvalId,
                                GradeHistoryDAO.OperationType... operationTypes)
  {
    // Without a context, the modifier and IP are logged as null. The event key passed is the empty
    // string.
    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    return GradeHistoryDAO.get().logAttemptChange(attempt, null, ip, modifierId, rubricEvalId,
                                                  "", operationTypes);
  }

  /**
   * Logs an attempt grade change
   * 
   * @param attemptId
   * @param rubricEvalId
   * @param eventKey
   * @return the history date
   */
  protected long logAttemptGradeChange(Id attemptId, Id rubricEvalId, String eventKey)
  {
    // Same context handling as logAttemptChange. The given event key labels the grade change in
    // history.
    Id modifierId = null;
    String ip = null;
    Context ctx = ContextManagerFactory.getInstance().getContext();
    if (ctx != null)
    {
      modifierId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }
    return GradeHistoryDAO.get().logAttemptGradeChange(attemptId, ip, modifierId, rubricEvalId,
                                                       eventKey);
  }

  /**
   * Handle notifications to send to a user that an attempt has changed
   * 
   * @param attemptId
   */
  private void notifyOfAttemptChange(Id attemptId)
  {
    // A light grade detail supplies the item and member. If no grade is found for the attempt, no
    // notification is sent.
    GradeDetail gradeDetail = GradeDetailDAO.get().getSuperLightGradeDetailByAttempt(attemptId);
    if (gradeDetail != null)
    {
      Id gradeItemId = gradeDetail.getGradableItemId();
      Id memberId = gradeDetail.getCourseUserId();
      // Uses the gradebook manager instance obtained without security check for the notification.
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().handleGradeAttemptNotification(gradeItemId,
                                                                                              attemptId,
                                                                                              memberId,
                                                                                              false);
    }
  }

  @Override
  public void createDelegatedAttempts(GradableItem item)
  {
    // Staged grading rows exist only for delegated items, so other items are left alone.
    if (item.isDelegatedGrading())
    {
      AttemptDAO.get().createStagedGradingRowsForItem(item.getId(), null);
    }
  }
  
  @Override
  public void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem item, Set<DelegatedGrader> graders)
  {
    // If graders is null no changes were made.
    if (graders == null) {
      return;
    }
    // Each grader is handled in its own try block. A failure for one grader is logged and the loop
    // moves on to the next.
    Id gradableItemId = item.getId();
    for (DelegatedGrader grader : graders) {
      try {
        if (!Id.isValidPkId(grader.getId())) {
          // If the grader has not yet been created there are no associated delegated grades to be edited/deleted
          continue;
        }
        Id graderUserId = grader.getUserId();
        DelegatedGrader.GraderType type = grader.getType();
        // A grader switched to NONE keeps no work: every needs-grading staged row for that grader,
        // individual and group, is deleted.
        if (DelegatedGrader.GraderType.NONE.equals(type)) {
          deleteAllNeedsGradingStagedAttempts(gradableItemId, graderUserId);
        } else if (DelegatedGrader.GraderType.ALL.equals(type)) {
          // Everything is graded by the grader. Do not delete.
        } else if (DelegatedGrader.GraderType.GROUPS.equals(type)) {
          // Compares the submitted groups with those stored for the grader. Only groups present in
          // storage but missing from the submission count as removed.
          Set<DelegatedGraderGroup> groups = grader.getDelegatedGroups();
          Set<DelegatedGraderGroup> persistedGroups = DelegatedGraderGroupDAO.get().loadAllByGrader(grader.getId());
          // Only delete if groups were actually removed.
          if (groups != null && persistedGroups != null && !groups.equals(persistedGroups)) {
            // Example: stored {A, B} and submitted {A} give removed {B}. Stored {A} and submitted
            // {A, B} differ but remove nothing, so no deletion runs.
            Set<DelegatedGraderGroup> deletedGroups = new HashSet<> ();
            for (DelegatedGraderGroup group : persistedGroups) {
              if (!groups.contains(group)) {
                deletedGroups.add(group);
              }
            }
            if (deletedGroups.size() > 0) {
              // The helper receives every group and directly assigned student still belonging to
              // the grader, not the removed groups, and keeps attempts covered by them.
              DelegatedAttemptsForGroupTypeHelper groupDelegatedAttemptHelper = new DelegatedAttemptsForGroupTypeHelper(
                gradableItemId, graderUserId);
              // Consider all groups and students still assigned to the grader.
              groupDelegatedAttemptHelper.deleteExtraneousDelegatedAttempts(getGroupIdsOfGroupsAssignedToGrader(grader), 
                  getCourseUserIdsOfStudentsDirectlyAssignedToGrader(grader));
            }
          }
        } else if (DelegatedGrader.GraderType.RANDOM.equals(type)) {
          try {
            // The stored grader is loaded so the old random count and type can be compared with
            // the submitted ones.
            DelegatedGrader persisted = DelegatedGraderDAO.get().loadById(grader.getId());

            // Example: stored RANDOM 5 with new 3 proceeds. Stored RANDOM 3 with new 5 skips. A
            // stored ALL proceeds whatever the count.
            long persistedCount = persisted.getRandomCount();
            long newCount = grader.getRandomCount();
            DelegatedGrader.GraderType persistedType = persisted.getType();

            // Nothing to delete unless the random count decreased or the type changed.
            if (!(persistedCount > newCount || !DelegatedGrader.GraderType.RANDOM.equals(persistedType))) {
              continue;
            }

            // The stored user set is trimmed in place by updateDelegatedGraderUsers as each
            // deletion step reports removed users.
            Set<DelegatedGraderUser> users = persisted.getDelegatedUsers();

            // Work is needed when the grader used to grade everyone, or when more users are stored
            // than the new random count allows.
            if (DelegatedGrader.GraderType.ALL.equals(persistedType) || hasExcessDelegatedUsers(newCount, users)) {
              DelegatedAttemptsForRandomTypeHelper deleteStagedAttemptsForRandomTypeHelper =
                  new DelegatedAttemptsForRandomTypeHelper(gradableItemId, graderUserId);
              List<StudentToStagedAttemptLookupItem> stagedGroupAttempts = 
                  StudentToStagedAttemptLookupItemDAO.get().loadStagedGroupAttemptLookupItems(gradableItemId, graderUserId);
              // If any staged group attempt still needs grading, only group rows are pruned for
              // this grader and the loop moves to the next grader.
              if (hasNeedsGradingStagedAttempt(stagedGroupAttempts)) {
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStagedGroupAttempts(
                    gradableItemId, graderUserId, users);
                updateDelegatedGraderUsers(users, deletedUsers);
                continue;
              }

              List<StudentToStagedAttemptLookupItem> stagedAttempts = 
                  StudentToStagedAttemptLookupItemDAO.get().loadStagedAttemptLookupItems(gradableItemId, graderUserId);
              // Individual staged attempts are pruned only if at least one still needs grading.
              if (hasNeedsGradingStagedAttempt(stagedAttempts)) {
                // The excessStudents is the count to get to the new target number.
                long excessStudents = 0;
                // Example: a stored RANDOM grader with 8 users and new count 5 must drop 3. A
                // grader previously ALL counts distinct students with staged rows instead, for
                // example 6 minus 4 gives 2.
                if (DelegatedGrader.GraderType.RANDOM.equals(persisted.getType())) {
                  excessStudents = users.size() - newCount;
                } else {
                  excessStudents = getNumberOfStudentsWithAttempts(stagedAttempts) - newCount;
                }
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStagedAttempts(
                    (int)excessStudents, users, stagedAttempts);
                updateDelegatedGraderUsers(users, deletedUsers);
              }
              // Example: 8 users with new count 5, where the previous step dropped 2, leaves 6.
              // One more student without staged attempts is removed to reach 5.
              if (hasExcessDelegatedUsers(newCount, users)) {
                // Remove remaining excess students that have no staged attempts.
                Set<DelegatedGraderUser> deletedUsers = deleteStagedAttemptsForRandomTypeHelper.deleteExtraneousStudentsWithNoStagedAttempts(
                    (users.size() - newCount), grader.getId(), users);
                updateDelegatedGraderUsers(users, deletedUsers);
              }
            }
          } catch (KeyNotFoundException | PersistenceRuntimeException e) {
            LogServiceFactory.getInstance().logError("Failed to load grader " + grader.getId().toExternalString(), e);
          }
        }
      } catch (Exception e) {
        LogServiceFactory.getInstance().logError("Failed to handle extraneous delegated attempts", e);
      }
    }
  }
  
  private void deleteNeedsGradingGroupStagedAttempts(Id gradableItemId,
                                                     Id graderUserId) 
      throws PersistenceException
  {
    // Ids are read before the bulk delete so that each row's rubric association can be removed
    // while the ids are still known.
    List<Id> stageGroupAttemptIdsToDelete = 
        GroupAttemptStagedGradingDAO.get().loadNeedsGradingByItemIdAndGrader(
            gradableItemId, graderUserId);
    deleteRubricEvaluations(stageGroupAttemptIdsToDelete);
    GroupAttemptStagedGradingDAO.get().deleteNeedsGradingByItemIdAndGrader(
        gradableItemId, graderUserId);
  }

  @Override
  public void deleteAllNeedsGradingStagedAttempts(Id gradableItemId,
                                                  Id graderUserId)
      throws PersistenceException
  {
    // Individual staged rows are pruned first, then group staged rows, each with its rubric
    // associations.
    deleteNeedsGradingStagedAttempts(gradableItemId, graderUserId);
    deleteNeedsGradingGroupStagedAttempts(gradableItemId, graderUserId);
  }

  private void deleteNeedsGradingStagedAttempts(Id gradableItemId,
                                                Id graderUserId)
      throws PersistenceException
  {
    // Ids are loaded first, then rubric associations are deleted, then the rows in one bulk call.
    List<Id> stageAttemptIdsToDelete =
        AttemptStagedGradingDAO.get().loadNeedsGradingByItemIdAndGrader(gradableItemId, graderUserId);
    deleteRubricEvaluations(stageAttemptIdsToDelete);
    AttemptStagedGradingDAO.get().deleteNeedsGradingByGradableItemAndGrader(gradableItemId, graderUserId);
  }
  
  private void deleteRubricEvaluations(List<Id> stageAttemptsToDelete) throws PersistenceException
  {
    for (Id stageAttemptToDelete : stageAttemptsToDelete) {
      // One rubric association deletion per id. An exception stops the loop and propagates before
      // the staged rows are deleted.
      RubricExtractionHelper.Factory.getInstance().deleteBaseRubricAssociationByEntityObjectId(stageAttemptToDelete);
    }
  }

  private boolean hasExcessDelegatedUsers(long newCount, Set<DelegatedGraderUser> users)
  {
    // A null set counts as no excess users.
    return users != null && users.size() > newCount;
  }

  private void updateDelegatedGraderUsers(Set<DelegatedGraderUser> users, Set<DelegatedGraderUser> deletedUsers)
  {
    if (CollectionUtils.notEmpty(deletedUsers)) {
      // Mutates the caller's set, so later excess checks see the reduced size.
      users.removeAll(deletedUsers);
    }
  }
  
  /**
   * Get the number of students with rows from a list.
   * Students could have multiple lookup rows.
   *
   * @param stagedAttempts
   * @return number of students with attempts, a count instead of Ids
   */
  private int getNumberOfStudentsWithAttempts (List<StudentToStagedAttemptLookupItem> stagedAttempts)
  {
    // Example: rows (m1, a1), (m1, a2) and (m2, a3) give 2, since a student may have several
    // lookup rows.
    Set<Id> studentIds = new HashSet<> ();
    for (StudentToStagedAttemptLookupItem item : stagedAttempts) {
      studentIds.add(item.getCourseMembershipId());
    }
    return studentIds.size();
  }

  private boolean hasNeedsGradingStagedAttempt (List<StudentToStagedAttemptLookupItem> stagedAttempts)
  {
    boolean hasNeedsGradingAttempt = false;
    for (StudentToStagedAttemptLookupItem stagedAttempt : stagedAttempts) {
      // A row needs grading when it is neither graded nor draft graded. The scan stops at the
      // first such row.
      if (!stagedAttempt.isGradedOrDraftGraded()) {
        hasNeedsGradingAttempt = true;
        break;
      }
    }
    return hasNeedsGradingAttempt;
  }

  private Set<Id> getCourseUserIdsOfStudentsDirectlyAssignedToGrader (DelegatedGrader grader)
  {
    Set<Id> courseUserIdsFromDelegatedGraderUser = new HashSet<>();
    // Returns an empty set when the grader has no directly assigned users.
    if (CollectionUtils.notEmpty(grader.getDelegatedUsers())) {
      for (DelegatedGraderUser delegatedGraderUser : grader.getDelegatedUsers()) {
        courseUserIdsFromDelegatedGraderUser.add(delegatedGraderUser.getCourseUserId());
      }
    }
    return courseUserIdsFromDelegatedGraderUser;
  }

  private Set<Id> getGroupIdsOfGroupsAssignedToGrader (DelegatedGrader grader)
  {
    Set<Id> groupIds = new HashSet<> ();
    // Returns an empty set when the grader has no assigned groups.
    if (CollectionUtils.notEmpty(grader.getDelegatedGroups())) {
      for (DelegatedGraderGroup group : grader.getDelegatedGroups()) {
        groupIds.add(group.getGroupId());
      }
    }
    return groupIds;
  }

  @Override
  public ReconcileGradesView loadReconcileGradesView(Id gradableItemId)
      throws PersistenceRuntimeException, BbSecurityException,
      ConnectionNotAvailableException, PersistenceException, SQLException
  {
    // The item is loaded without a security check and wrapped in a new view.
    GradableItem g = GradebookManagerFactory.
        getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItemId);
    return new ReconcileGradesView(g);
  }

  @Override
  public long updateAttemptGrade(AttemptDetail newAttempt,
                                 Id courseUserId,
                                 Id gradableItemId)
                                     throws BbSecurityException
                                 {
    // No rubric request accompanies this update.
    return updateAttemptGrade(newAttempt, courseUserId, gradableItemId, null);
                                 }

  @Override
  @Deprecated
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score,
      String textInput, FormattedText comments, boolean isCommentsForStudent)
      throws BbSecurityException
  {
      // Example: with isCommentsForStudent true, notes are null and comments become student
      // feedback. With false, comments become instructor notes.
      return updateAttemptGrade(courseUserId, itemId, attemptId, score, textInput, 
          isCommentsForStudent ? null : comments, isCommentsForStudent ? comments : null);
  }

  @Override
  @Deprecated
  public long updateAttemptGrade(Id courseUserId, Id itemId, Id attemptId, double score,
          String textInput, FormattedText comments, FormattedText forStudentComments)
              throws BbSecurityException {
    // The built attempt goes to the seven-argument overload. Exemption is never flagged, and notes
    // or comments are flagged only when their text is non-empty per isEmptyEx.
    AttemptDetail attempt = toAttemptDetail(courseUserId, itemId, attemptId, BigDecimal.valueOf(score), textInput,
        comments, forStudentComments);
        return updateAttemptGrade(attempt, courseUserId, itemId, (CoreGradedRubricRequest) null,
            /* don't check entitlement for exempt*/false,
            /* check entitlement for notes */ !StringUtil.isEmptyEx(comments),
        /* check entitlement for comments */ !StringUtil.isEmptyEx(forStudentComments));
  }

    @Override
    @Deprecated
    public AttemptDetail toAttemptDetail(Id courseUserId, Id itemId, Id attemptId, double score, String textInput,
        FormattedText comments, FormattedText forStudentComments) throws BbSecurityException {
      return toAttemptDetail(courseUserId, itemId, attemptId, BigDecimal.valueOf(score), textInput,
          comments, forStudentComments);
    }

  @Override
  public AttemptDetail toAttemptDetail(Id courseUserId, Id itemId, Id attemptId, BigDecimal score,
      String textInput, FormattedText comments, FormattedText forStudentComments)
      throws BbSecurityException {
    // Requires EnterItemGrades before anything is loaded or created.
    GradebookEntitlement.EnterItemGrades.checkEntitlement(_securityCheck, "Not entitled to update an attempt");

    AttemptDetail attempt;
    try {
      attempt = AttemptDAO.get().loadById(attemptId);
    } catch (KeyNotFoundException | PersistenceRuntimeException e) {
      // A failed load creates and persists a new in-progress attempt, so this method can write a
      // row even before the caller saves grades.
      attempt = createAttempt(itemId, courseUserId);
    }
    // Null arguments leave the stored feedback and notes as they were. Score and grade text are
    // replaced unconditionally below.
    if (forStudentComments != null) {
      attempt.setFeedBackToUser(forStudentComments);
    }
    if (comments != null) {
      attempt.setInstructorNotes(comments);
    }

    attempt.setScore(score);
    attempt.setGrade(textInput);
    return attempt;
  }
  @Override
  public long updateAttemptGrade(AttemptDetail attempt,
                                 Id courseUserId,
                                 Id itemId,
                                 HttpServletRequest request, 
                                 boolean exemptChanged,
                                 boolean notesChanged,
                                 boolean commentsChanged) throws BbSecurityException
  {
    // Builds the rubric request from the HTTP request parameters with a null prefix, then
    // delegates to the rubric-aware overload.
    CoreGradedRubricRequest coreGradedRubricRequest =
        RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestWithPrefix(request,
                                                                                         null
        );
    return updateAttemptGrade(attempt, courseUserId, itemId, coreGradedRubricRequest, exemptChanged, notesChanged, commentsChanged);
  }

  @Override
  public Id getCourseUserIdFromAttemptId(Id attemptId)
  {
    // Joins the attempt to its grade row to read the owning course membership. The single
    // parameter is the attempt id.
    String sql =
        "select gg.course_users_pk1 from gradebook_grade gg, attempt a where gg.pk1 = a.gradebook_grade_pk1 and a.pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);
    return query.getFirstId(CourseMembership.DATA_TYPE);
  }

  @Override
  public boolean deleteStagedAttempt(Id stagedAttemptId)
  {
    boolean success = false;
    
    // An invalid id returns false without touching rubrics or rows.
    if (!PkId.isValid(stagedAttemptId)) {
      return success;
    }

    try {

      // The rubric association is removed first for any valid id. An id of another data type then
      // deletes no row and returns false.
      RubricExtractionHelper.Factory.getInstance().deleteBaseRubricAssociationByEntityObjectId(stagedAttemptId);

      if (AttemptStagedGrading.DATA_TYPE.equals(stagedAttemptId.getDataType())) {
        AttemptStagedGradingDAO.get().deleteById(stagedAttemptId);
        success = true;
      } else if (GroupAttemptStagedGrading.DATA_TYPE.equals(stagedAttemptId.getDataType())) {
        GroupAttemptStagedGradingDAO.get().deleteById(stagedAttemptId);
        success = true;
      }
    } catch (Throwable e) {
      ExceptionUtil.checkForThreadDeath(e);
      LogServiceFactory.getInstance().logError("Failed to deleted staged attempt", e);
    }

    return success;
  }

  @Override
  public void deleteStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous)
      throws PersistenceException
  {
    // Group staged rows are deleted first, then individual ones. The anonymous flag selects which
    // rows each DAO loads and deletes.
    deleteGroupStagedAttemptsByGradableItemId(gradableItemId, anonymous);
    deleteNonGroupStagedAttemptsByGradableItemId(gradableItemId, anonymous);
  }
  
  private void deleteGroupStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous)
      throws PersistenceException
  {
    List<GroupAttemptStagedGrading> stageGroupAttemptsToDelete =
        GroupAttemptStagedGradingDAO.get().loadByGradableItemId(gradableItemId, anonymous);
    
    // Ids are collected from the loaded rows so rubric associations go before the bulk delete.
    List<Id> stageGroupAttemptIdsToDelete = Lists.newArrayList();
    
    for(GroupAttemptStagedGrading stagedGrading : stageGroupAttemptsToDelete)
    {
      stageGroupAttemptIdsToDelete.add(stagedGrading.getId());
    }
    
    deleteRubricEvaluations(stageGroupAttemptIdsToDelete);
    GroupAttemptStagedGradingDAO.get().deleteByGradableItemId(gradableItemId, anonymous);
  }
  
  private void deleteNonGroupStagedAttemptsByGradableItemId(Id gradableItemId, boolean anonymous)
      throws PersistenceException
  {
    List<AttemptStagedGrading> stageAttemptsToDelete =
        AttemptStagedGradingDAO.get().loadByGradableItemId(gradableItemId, anonymous);

    // Same order as for group rows: collect ids, delete rubric associations, then bulk delete by
    // item.
    List<Id> stageAttemptIdsToDelete = Lists.newArrayList();

    for(AttemptStagedGrading stagedGrading : stageAttemptsToDelete)
    {
      stageAttemptIdsToDelete.add(stagedGrading.getId());
    }

    deleteRubricEvaluations(stageAttemptIdsToDelete);
    AttemptStagedGradingDAO.get().deleteByGradableItemId(gradableItemId,anonymous);
  }

  @Override
  public void updateShowStagedFeedbackToStudent(Id attemptId,
                                                Boolean showStagedFeedbackToStudent)
      throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    AttemptDetail attemptDetail = getAttempt(attemptId);
    // Access is checked against the attempt's own gradebook item. This check runs even when the
    // flag is null and nothing is saved.
    GradebookSecurityUtil.checkReconcileGradesAccess(_securityCheck, ctx.getUserId(), attemptDetail.getGradebookItem());

    if (null != showStagedFeedbackToStudent) {
      GradebookSecurityUtil.confirmThatCourseMatchesContext(attemptDetail);
      ShowStagedFeedbackMode showStagedFeedbackMode =
          showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      attemptDetail.setShowStagedFeedbackMode(showStagedFeedbackMode);
      AttemptDAO.get().persist(attemptDetail);
    }
  }

  @Override
  public AttemptStagedGrading loadAnonymousRowByAttemptId(Id attemptId) 
  {
    return AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attemptId);
  }

  /**
   * Builds a mapping of gradeId to list AttemptDetail objects for each grade.
   * 
   * Only returns AttemptDetail objects with matching status types or all statuses if statusList is not set
   * 
   * @param gradableItemId
   * @param statusList
   * 
   * @return the lookup of grade id to attempts
   * 
   * @throws BbSecurityException
   *           if the context user is not enrolled in the course
   */
  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
                                                                        List<AttemptStatus> statusList)
                                                                            throws BbSecurityException, 
                                                                            KeyNotFoundException
                                                                            
  {
    // Defaults to keeping needs-grading attempts.
    return getGradeIdToAttemptsLookup(gradableItemId, statusList, false);
  }
  
  /**
   * Builds a mapping of gradeId to list AttemptDetail objects for each grade.
   * 
   * Only returns AttemptDetail objects with matching status types or all statuses if statusList is not set.
   * If filterOutNeedsGradingAttempts is true, "needs grading" attempt details are not returned.
   * 
   * @param gradableItemId
   * @param statusList
   * @param filterOutNeedsGradingAttempts
   * 
   * @return the lookup of grade id to attempts
   * 
   * @throws BbSecurityException
   *           if the context user is not enrolled in the course
   */
  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId, List<AttemptStatus> statusList, boolean filterOutNeedsGradingAttempts) throws BbSecurityException, KeyNotFoundException {
    // Defaults to leaving notes and feedback out of the load.
    return getGradeIdToAttemptsLookup(gradableItemId, statusList, filterOutNeedsGradingAttempts, false);
  }

  @Override
  public Map<Id, List<AttemptDetail>> getGradeIdToAttemptsLookup(Id gradableItemId,
      List<AttemptStatus> statusList, boolean filterOutNeedsGradingAttempts,
      boolean includeNotesAndFeedback) throws BbSecurityException, KeyNotFoundException {

    Map<Id, List<AttemptDetail>> lookup = null;
    GradableItem gradableItem = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().getGradebookItem(gradableItemId);
    // A user without ViewGradebook sees only their own grade. The membership is loaded ignoring
    // row status, and the map holds a single entry for that grade.
    if (!GradebookEntitlement.ViewGradebook.isEntitled()) {
      User currentUser = ContextManagerFactory.getInstance().getContext().getUser();
      CourseMembership membership = null;
      try {
        membership = CourseMembershipDbLoaderEx.Default.getInstance().loadByCourseAndUserIdIgnoreRowStatus(gradableItem.
            getCourseId(), currentUser.getId());
      } catch (KeyNotFoundException knfe) {
        // A missing membership becomes a security failure rather than an empty result.
        throw new BbSecurityException( "context user not entrolled in course");
      } catch (PersistenceException e) {
        throw new BbSecurityException( "error laoding context user course membership", e);
      }
      GradeDetail grade = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck().getGradeDetailWithAttemptsAndHistory(gradableItemId, membership.getId());
      List<AttemptDetail> attempts = grade.getAttempts();
      // The status filter runs in memory on the user's attempts. The two boolean options are not
      // consulted in this branch.
      if (!CollectionUtils.isEmpty(statusList)) {
        attempts = attempts.stream().filter(ad -> statusList.contains(ad.getStatus())).collect(Collectors.toList());
      }
      lookup = new HashMap<>();
      lookup.put(grade.getId(), attempts);
    } else {
      // Graders get every grade's attempts from the DAO. The filters below edit the map entries
      // and the attempt objects in place.
      lookup = AttemptDAO.get().getAttemptsByGradeForItem(gradableItemId, statusList, null, Boolean.valueOf(includeNotesAndFeedback));
      removeNeedsGradingAttemptsExplicitlyOrFromIfColumnOwnedByGradeBook(gradableItem, lookup, filterOutNeedsGradingAttempts);
      // The flattened list holds the same AttemptDetail references as the map, so score and
      // submission hiding below shows in the returned map.
      List<AttemptDetail> flattenedAttempts = flattenAttemptLists(lookup.values());
      hideScoreFromGradersIfNeeded(flattenedAttempts, gradableItem);
      hideStudentSubmissionForDraftAttemptsFromGraders(flattenedAttempts);
    }
    return lookup;
  }

  /*
   * {@inheritdoc}
   */
  @Override
  public List<Id> postAttemptGradeForGradableItem(Id gradableItemId)
  {
    // Grouping is to maximize batching of statements since items can contain many grades. 
    AtomicReference<Consumer<Boolean>> actionResetAttemptActivityCounts =
        new AtomicReference<>((Consumer<Boolean>) b -> {});
    // Holders let the overridden DAO hooks replace or extend the deferred actions. The lambdas can
    // capture these final references while still swapping their contents.
    AtomicReference<Consumer<Boolean>> actionRemoveNotification =
        new AtomicReference<>((Consumer<Boolean>) b -> {});
    AtomicReference<Consumer<AttemptDetail>> actionDeleteCachedItemStat =
        new AtomicReference<>((Consumer<AttemptDetail>) a -> {});
    AtomicReference<Consumer<AttemptDetail>> actionUpdateGradebookModifiedSetting =
        new AtomicReference<>((Consumer<AttemptDetail>) a -> {});

    // A one-off DAO subclass turns per-attempt side effects into deferred actions, so posting many
    // attempts avoids running them one by one.
    AttemptDAO dao = new AttemptDAO()
    {
      @Override
      protected void deleteCachedItemStatByAttemptId(Id attemptId)
      {
        // Replaces rather than chains the action, so only one cache deletion for the item's course
        // remains, however many attempts post.
        actionDeleteCachedItemStat.getAndUpdate(pa -> (AttemptDetail at) ->
          CachedItemStatDAO.get().deleteByCourseId(at.getGradebookItem().getCourseId()));
      }

      @Override
      protected void updateGradebookModifiedSettingByAttempt(AttemptDetail attempt)
      {
        // Also replaced rather than chained, so the gradebook-modified setting is updated once for
        // the course.
        actionUpdateGradebookModifiedSetting.getAndUpdate(pa -> (AttemptDetail at) ->
          GradeHistoryDAO.get().updateGradebookModifiedSetting(at.getGradebookItem().getCourseId()));
      }

      // Posting by grade has nothing to do when the whole item is posted.
      @Override
      protected void postAttemptGradeForGrade(AttemptDetail attempt)
      {
        // intentionally a no-op when posting a whole item
      }

      @Override
      protected void resetAttemptActivityCounts(AttemptDetail attempt, Calendar dateCompleted)
      {
        // Chains per attempt: each posted attempt adds an interactive-count reset and a
        // notification removal, replayed later in batches.
        actionResetAttemptActivityCounts.getAndUpdate(pa -> pa.andThen(b ->
          InteractiveActivityManagerFactory.getInstance().resetInteractiveCountByAttempt(attempt, Calendar.getInstance())));
        actionRemoveNotification.getAndUpdate(pa -> pa.andThen(b ->
          ScoreProviderHelper.getInstance().removeNotification(attempt, false)));
      }
    };

    // The attempts are loaded through the overriding DAO, so its hooks record work instead of
    // running it.
    List<AttemptDetail> attempts = dao.getAttemptsToPostForItem(gradableItemId);
    // Each attempt is marked COMPLETED and persisted as posted. Any hook fired during that call
    // only records deferred work.
    List<Id> attemptIds = attempts.stream().map(at ->
      {
        at.setStatus(AttemptStatus.COMPLETED);
        dao.persistAttemptPosted(at);
        return at.getId();
      }).collect(Collectors.toList());

    // Replays the chained actions with privileges. Each tryBatchSQL call passes a predicate on the
    // SQL prefix naming the statements that may be batched.
    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        UpdateDeferredBatchConnection.tryBatchSQL(sql -> sql.startsWith("update interactive_count"),
        () -> {
          actionResetAttemptActivityCounts.get().accept(true);
        });

        UpdateDeferredBatchConnection.tryBatchSQL(sql -> sql.startsWith("DELETE FROM eud_item"),
        () -> {
          actionRemoveNotification.get().accept(true);
        });

        return true;
      });
    // The course-level actions run once, using the first attempt's course. With no attempts they
    // are skipped entirely.
    attempts.stream().findFirst().ifPresent(at ->
      {
        actionDeleteCachedItemStat.get().accept(at);
        actionUpdateGradebookModifiedSetting.get().accept(at);
      });

    return attemptIds;
  }

  /*
   * {@inheritDoc}
   * 
   * @see
   * blackboard.platform.gradebook2.AttemptManager#postAttemptGradeForGrade(
   * blackboard.persist.Id)
   */
  @Override
  public List<Id> postAttemptGradeForGrade(Id gradeId)
  {

    // Posting one grade uses the regular DAO, so each attempt's side effects run immediately in
    // postAttemptGrades.
    List<AttemptDetail> attempts = AttemptDAO.get().getAttemptsToPostForGrade(gradeId);

    return postAttemptGrades(attempts);

  }

  @Override
  public Map<Id, List<AttemptDetail>> getReadyTOPostAttempts(List<Id> studentMembershipIds,
      List<Id> columnIds)
  {

    // Ready-to-post attempts for the given memberships and columns are grouped by grade id.
    List<AttemptDetail> attemptList = AttemptDAO.get()
        .getReadyTOPostAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds);

    return generateAttemptMap(attemptList);
  }

  @Override
  public Map<Id, List<AttemptDetail>> getSubmittedAttempts(List<Id> studentMembershipIds,
      List<Id> columnIds)
  {

    // Submitted attempts are grouped the same way as ready-to-post ones.
    List<AttemptDetail> attemptList = AttemptDAO.get()
        .getSubmittedAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds);
    return generateAttemptMap(attemptList);
  }

  private Map<Id, List<AttemptDetail>> generateAttemptMap(List<AttemptDetail> attemptList)
  {
    Map<Id, List<AttemptDetail>> retMap = new HashMap<>();

    for (AttemptDetail detail : attemptList)
    {
      // Example: attempts a1 and a2 of grade g1 and a3 of g2 give {g1: [a1, a2], g2: [a3]}. Order
      // within each list follows the DAO's order.
      List<AttemptDetail> detailList = retMap.get(detail.getGradeId());
      if (detailList == null)
      {
        detailList = new ArrayList<>();
        retMap.put(detail.getGradeId(), detailList);
      }
      detailList.add(detail);

    }

    return retMap;
  }

  /**
   * Mark the attempts completed and persist them as posted.
   *
   * @param attempts
   * @return the ids of the posted attempts
   */
  private List<Id> postAttemptGrades(List<AttemptDetail> attempts)
  {
    List<Id> attemptIdsPosted = new ArrayList<>();
    for (AttemptDetail attempt : attempts)
    {
      // Each attempt is marked completed before persistAttemptPosted stores it, and its id is
      // returned in input order.
      attempt.setStatus(AttemptStatus.COMPLETED);
      AttemptDAO.get().persistAttemptPosted(attempt);
      attemptIdsPosted.add(attempt.getId());
    }
    return attemptIdsPosted;
  }

  private void removeNeedsGradingAttemptsExplicitlyOrFromIfColumnOwnedByGradeBook(GradableItem gradableItem,
                                                                                  Map<Id, List<AttemptDetail>> lookupMap,
                                                                                  boolean filterOutNeedsGradingAttempts)
  {
    // Strip needs grading attempts when the column is owned by the gradebook or when explicitly requested;
    // grades left without attempts are dropped from the map.
    if (isColumnOwnedByGradeBook(gradableItem) || filterOutNeedsGradingAttempts)
    {
      // The iterator's remove is used so entries can be dropped during iteration without a
      // ConcurrentModificationException.
      Iterator<Map.Entry<Id, List<AttemptDetail>>> it = lookupMap.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<Id, List<AttemptDetail>> entry = it.next();
        List<AttemptDetail> unfilteredAttempts = entry.getValue();
        List<AttemptDetail> filteredAttempts = new ArrayList<>();
        for (AttemptDetail unfilteredAttempt : unfilteredAttempts)
        {
          // Example: a grade with [NEEDS_GRADING, COMPLETED] keeps [COMPLETED]. A grade whose only
          // attempt needs grading is removed from the map.
          if (!unfilteredAttempt.getStatus().equals(AttemptStatus.NEEDS_GRADING))
          {
            filteredAttempts.add(unfilteredAttempt);
          }
        }
        if (filteredAttempts.isEmpty())
        {
          it.remove();
        }
        else
        {
          entry.setValue(filteredAttempts);
        }
      }
    }
  }

  private boolean isColumnOwnedByGradeBook(GradableItem gradableItem)
  {
    // A column counts as gradebook-owned only when it has neither a score provider handle nor an
    // external attempt handler URL.
    return StringUtil.isEmpty(gradableItem.getScoreProviderHandle())
        && StringUtil.isEmpty(gradableItem.getExternalAttemptHandlerUrl());
  }

  private void hideScoreFromGradersIfNeeded(List<AttemptDetail> attempts, GradableItem gradableItem)
  {
    // Only users with ModifyGradebook get scores hidden. The grade text is left untouched and
    // nothing is persisted.
    if (!GradebookEntitlement.ModifyGradebook.isEntitled()) {
      return;
    }
    if (gradableItem.isHideAttempt()) {
      for (AttemptDetail attempt : attempts) {
        attempt.setScore(BigDecimal.ZERO);
      }
    }
  }

  private List<AttemptDetail> flattenAttemptLists(Collection<List<AttemptDetail>> values)
  {
    List<AttemptDetail> attempts = new ArrayList<>();
    for (List<AttemptDetail> attemptList : values) {
      attempts.addAll(attemptList);
    }
    return attempts;
  }
  
  private void hideStudentSubmissionForDraftAttemptsFromGraders(
      List<AttemptDetail> attempts)
  {
    if (!GradebookEntitlement.ModifyGradebook.isEntitled()) { 
      return;
    }
    for(AttemptDetail attempt : attempts)
    {
      // In-progress attempts shown to graders lose their submission and comments in memory only.
      if(attempt.getStatus().equals(AttemptStatus.IN_PROGRESS))
      {
        attempt.setStudentSubmission(null);
        attempt.setStudentComments(null);
      }
    }
  }

  @Override
  public Set<Id> getIncrementalAttemptIdsForGraderAndGradableItem(Id graderUserId,
                                                                  List<Id> originalStudentcmIds,
                                                                  GradableItem currentGradableItem,
                                                                  DelegatedGrader.GraderType replacedGraderType)
  {
    // Students currently assigned to the grader, or every student for a non-delegated item. An
    // empty result returns an empty set at once.
    List<Id> currentStudentList =
        getCurrentGradableItemStudentsForGrader(graderUserId, currentGradableItem, replacedGraderType);
    Set<Id> retList = new HashSet<>();

    if (currentStudentList.size() == 0)
    {
      return retList;
    }

    // remove persisted students
    currentStudentList.removeAll(originalStudentcmIds);

    // The original students were removed from the current list just above. Example: current [s1,
    // s2, s3] and original [s2] query attempts for s1 and s3.
    List<Id> attempts = AttemptDAO.get().
        getAttemptIdsByStudentMembershipsAndColumn(currentStudentList,
                                                   currentGradableItem.getId(),
                                                   true);
    retList.addAll(attempts);

    return retList;
  }

  @Override
  public Set<Id> getRemovedAttemptIdsForGraderAndGradableItem(Id graderUserId,
                                                              List<Id> originalStudentcmIds,
                                                              GradableItem currentGradableItem)
  {
    List<Id> currentStudentList =
      getCurrentGradableItemStudentsForGrader(graderUserId, currentGradableItem, null);
    Set<Id> retList = new HashSet<>();
    // Mutates the caller's list in place. Example: original [s1, s2, s3] and current [s2] leave
    // [s1, s3], whose attempts are returned.
    originalStudentcmIds.removeAll(currentStudentList);

    List<Id> attempts =
      AttemptDAO.get().getAttemptIdsByStudentMembershipsAndColumn(
          originalStudentcmIds,
          currentGradableItem.getId(),
          false);
    retList.addAll(attempts);

    return retList;
  }

  @Override
  public List<GroupAttempt> getIncrementalGroupAttemptListForGraderAndGradableItem(Id graderUserId,
                                                                                   List<Id> originalGroupIds,
                                                                                   GradableItem currentGradableItem,
                                                                                   DelegatedGrader.GraderType replacedGraderType)
  {
    List<Id> currentGroupList = new ArrayList<>();
    // A delegated item uses the grader's groups. Otherwise every group in the course is eligible.
    if (currentGradableItem.isDelegatedGrading())
    {
      currentGroupList =
          getCurrentDelegatedGroupForGrader(graderUserId, currentGradableItem, replacedGraderType);
    }
    else
    {
      // all groups are eligible
      List<Group> groupList =
          GroupDAO.get().loadByCourseId(currentGradableItem.getCourseId());
      currentGroupList = IdentifiableUtil.convertObjectListToIdList(groupList);
    }

    if (currentGroupList.size() == 0)
    {
      return new ArrayList<>();
    }

    // remove persisted Group
    currentGroupList.removeAll(originalGroupIds);
    // Only groups not in originalGroupIds remain, and their group attempts for the item are
    // returned.
    return GroupAttemptDAO.get().
        getGroupAttemptListByGroupIdsAndColumn(currentGroupList,
                                               currentGradableItem.getId(),
                                               true);
  }

  @Override
  public Set<GroupAttempt> getRemovedGroupAttemptListForGraderAndGradableItem(Id graderUserId,
                                                                              List<Id> originalGroupIds,
                                                                              GradableItem currentGradableItem)
  {
    List<Id> currentDelegatedGroupList =
        getCurrentDelegatedGroupForGrader(graderUserId, currentGradableItem, null);
    Set<GroupAttempt> retList = new HashSet<>();
    // Mutates the caller's list, leaving only groups no longer assigned to the grader.
    originalGroupIds.removeAll(currentDelegatedGroupList);

    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().
        getGroupAttemptListByGroupIdsAndColumn(originalGroupIds,
                                               currentGradableItem.getId(),
                                               false);
    retList.addAll(groupAttempts);

    return retList;
  }

  private List<Id> getCurrentGradableItemStudentsForGrader(Id graderUserId,
                                                           GradableItem currentGradableItem,
                                                           DelegatedGrader.GraderType replacedGraderType)
  {
    List<Id> currentStudentList = new ArrayList<Id>();
    // A grader not among the item's delegated graders yields an empty list. A non-null
    // replacedGraderType overrides the grader's stored type.
    if (currentGradableItem.isDelegatedGrading())
    {
      for (DelegatedGrader grader : currentGradableItem.getDelegatedGraders())
      {
        if (grader.getUserId().equals(graderUserId))
        {
          currentStudentList = DelegatedGraderDAO.get().getStudentCourseMembershipIdByGrader(graderUserId,
                                                                                             currentGradableItem.getCourseId(),
                                                            currentGradableItem.getId(),
                                                            replacedGraderType != null ?
                                                                replacedGraderType :
                                                                grader.getType()
          );
          break;
        }
      }
    }
    else
    {
      // all students are eligible
      currentStudentList =
          CourseMembershipDAO.get().loadIdsByCourseIdAndRole(currentGradableItem.getCourseId(),
                                                             CourseMembership.Role.STUDENT);
    }
    return currentStudentList;
  }
  
  private List<Id> getCurrentDelegatedGroupForGrader(Id graderUserId,
                                       GradableItem currentGradableItem,
                                       DelegatedGrader.GraderType replacedGraderType)
  {
    List<Id> currentDelegatedGroupList = new ArrayList<>();
    if (currentGradableItem.isDelegatedGrading())
    {
      for (DelegatedGrader grader : currentGradableItem.getDelegatedGraders())
      {
        if (grader.getUserId().equals(graderUserId))
        {
          DelegatedGrader.GraderType graderType = replacedGraderType == null ? grader.getType()
              : replacedGraderType;
          // ALL gives every course group and GROUPS gives the assigned groups. GROUPS then reaches
          // default, which only breaks, and other types add nothing.
          switch (graderType)
          {
            case ALL:
              currentDelegatedGroupList = IdentifiableUtil.convertObjectListToIdList(GroupDAO.get()
                  .loadByCourseId(currentGradableItem.getCourseId()));
              break;
            case GROUPS:
              for (DelegatedGraderGroup dgroup : grader.getDelegatedGroups())
              {
                currentDelegatedGroupList.add(dgroup.getGroupId());
              }
            default:
              break;
          }
        }
      }
    }
    return currentDelegatedGroupList;
  }
  
  private List<Id> getAttemptIds(Id attemptId)
  {
    try
    {
      List<Id> attemptFileIdsList = new ArrayList<>();
      // Returns the ids of the attempt's files. Null is returned both when there are no files and
      // when loading fails.
      List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptId);
      if (!CollectionUtils.notEmpty(attemptFiles)) {
        return null;
      }
      for (AttemptFile attemptFile : attemptFiles) {
        attemptFileIdsList.add(attemptFile.getId());
      }
      return attemptFileIdsList;
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("The attempt details with given attempt id not found", e);
    }
    return null;
  }
}
