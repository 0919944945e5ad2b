package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.coursecontent.GroupSubmissionManager;
import blackboard.platform.coursecontent.GroupSubmissionManagerFactory;
import blackboard.platform.coursecontent.impl.AssignmentEventManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.filesystem.manager.GradebookFileManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptFileType;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GradingQueueAttemptVO;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptManager;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.SubmissionAttempt;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class GroupAttemptManagerImpl implements GroupAttemptManager
{
  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId)
  {
    return createGroupAttempt(groupId, gradableItemId, null, null);
  }

  @Override
  public GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id groupAssignmentId, Id userId)
  {
    // The attempt starts as NOT_ATTEMPTED, with creation and modified dates set to now, and no
    // grade.
    GroupAttempt attempt = new GroupAttempt();
    try
    {
      Group ct = GroupDAO.get().loadById(groupId);
      attempt.setGroupName(ct.getTitle());
    } catch (Exception e)
    {
      // A group that cannot be loaded still gets an attempt, stored under the placeholder name
      // "--".
      attempt.setGroupName("--");
    }

    attempt.setGroupId(groupId);
    attempt.setGradableItemId(gradableItemId);
    attempt.setStatus(AttemptStatus.NOT_ATTEMPTED);
    attempt.setCreationDate(Calendar.getInstance());
    attempt.setModifiedDate(Calendar.getInstance());
    attempt.setGroupAssignmentId(groupAssignmentId);
    attempt.setUserId(userId);

    // The new-attempt notification is sent only after persist, so listeners see the saved id.
    GroupAttemptDAO.get().persist(attempt);
    handleNewGroupAttemptNotification(attempt);
    return attempt;
  }

  /**
   * Builds an unsaved placeholder row marking a grader as still owing a grade; callers decide
   * whether to persist it.
   */
  private GroupAttemptStagedGrading createNeedsGradingStagedRow(Id attemptId, Id graderUserId)
  {
    GroupAttemptStagedGrading stagedRow = new GroupAttemptStagedGrading();
    stagedRow.setGroupAttemptId(attemptId);
    stagedRow.setGraderUserId(graderUserId);
    stagedRow.setStatus(AttemptStatus.NEEDS_GRADING);
    // * * *  Do not modify the gradedDate or the anonymous boolean
    return stagedRow;
  }

  // This needs a transaction since we may be saving multiple rows
  @Override
  @Transaction
  public void saveGroupAttempt(GroupAttempt groupAttempt, boolean contextUserIsGrader)
  {
    Id graderUserId = contextUserIsGrader ? ContextManagerFactory.getInstance().getContext().getUserId() : null;
    GradableItem gradableItem = groupAttempt.getGradebookItem();

    boolean isAnonymous = false;
    boolean isDelegated = false;
    boolean isReconciled = true;
    GroupAttemptStagedGrading stagedHolder = null;
    if (gradableItem != null)
    {
      isAnonymous = gradableItem.isAnonymousGrading();
      isDelegated = gradableItem.isDelegatedGrading();

      //For delegated grading we need to determine if this is reconciled finalized or staged
      if (isDelegated)
      {
        ReconciliationMode reconMode = groupAttempt.getReconciliationMode();
        if (reconMode == null)
        {
          // No reconciliation mode means a delegated grader's own staged grade rather than a final
          // reconciled one.
          isReconciled = false;
        } else //reconciled actions
        {
          //Now check that the grader is allowed to perform a reconciled updated.
          if (!GradebookSecurityUtil.userCanReconcileGrades(graderUserId, gradableItem))
          {
            throw new PersistenceRuntimeException("Attempted to save a reconciled grade without the privilege to reconcile grades");
          }

          //A cleared grade that needs grading is no longer reconciled
          if ("".equals(groupAttempt.getGrade()) && AttemptStatus.NEEDS_GRADING.equals(groupAttempt.getStatus()))
          {
            groupAttempt.setReconciliationMode(null);
          }
        }
      }
      // Anonymous grading always goes through a staged row, and so does a delegated grader's edit
      // that carries no reconciliation mode; only reconciled or ordinary grading writes straight
      // to the group attempt.
      if (isAnonymous || (isDelegated && !isReconciled))                //This is a grader's Staged Grade Edit so we add a new staged grade row (anonymous or not)
      {
        stagedHolder = new GroupAttemptStagedGrading();
        // The attempt's grade and feedback are moved into the holder before the persist below, so
        // the group row itself does not take the grader's staged values; they are put back
        // afterwards.
        stagedHolder.stealAttemptValues(groupAttempt);
      } else //Normal Grading (no staged grading)
      {
        groupAttempt.setGradedAnonymously(false);
      }
    }

    // Read before persist because persist assigns the id of a new row; comparing old and new ids
    // is how a first save is told apart from an update.
    Id oldGroupAttemptId = groupAttempt.getId();                         //Used below to detect a newly created group attempt
    GroupAttemptDAO.get().persist(groupAttempt);
    if (Id.isNewObject(oldGroupAttemptId, groupAttempt.getId()))
    {
      handleNewGroupAttemptNotification(groupAttempt);
    }

    //Now finalize or make new staged grade
    if (stagedHolder != null)
    {
      // Must come after the persist so the holder is linked to the group attempt's real id, which
      // a new attempt only gets on persist.
      stagedHolder.restoreStolenValues(groupAttempt);
      Id groupAttemptId = groupAttempt.getId();
      stagedHolder.setRelatedAttemptId(groupAttemptId);

      boolean hasValidStagedAttempt = false;

      if (isDelegated && !isReconciled)     //Delegated Grader
      {
        // With no grader in context there is no grader row to update, so the branch below only
        // makes sure each delegated grader has a needs-grading row.
        if (Id.isValid(graderUserId))
        {
          //Now grab their needs grading staged attempt row
          GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, graderUserId);
          if (stagedRow == null)
          {
            stagedRow = createNeedsGradingStagedRow(groupAttemptId, graderUserId);
          }

          //Update grader's log with the new grade/feedback
          stagedHolder.setFromExistingRow(stagedRow);
          stagedHolder.updateGradedDates();
          if (isAnonymous)
          {
            stagedHolder.setGradedAnonymously(true);
          }
          GroupAttemptStagedGradingDAO.get().persist(stagedHolder);   //Save the staged info to the grader's row

          //Update the graded group attempt with the staged ID
          groupAttempt.setStagedAttemptId(stagedRow.getId());

          //Check whether all graders have completed their staged grades
          handlePotentialStartOfReconciliation(groupAttempt, gradableItem);

          hasValidStagedAttempt = true;
        } else //No grader in context: make sure the delegated graders have staged rows
        {
          AttemptStatus attemptStatus = groupAttempt.getStatus();
          // Staged rows are only seeded while the attempt still waits for grading; completed
          // attempts get none.
          if (attemptStatus.equals(AttemptStatus.NEEDS_GRADING) || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING))
          {
            createStagedGradingRowsHelper(groupAttempt.getGroupId(), gradableItem, groupAttemptId);
          }
        }
      } else if (isAnonymous)
      {
        //Load graders log entry
        GroupAttemptStagedGrading anonRow = loadAnonymousRowByAttemptId(groupAttemptId);

        //Update grader's log with the new grade/feedback
        stagedHolder.setFromExistingRow(anonRow);
        stagedHolder.updateGradedDates();
        stagedHolder.setPendingAnonymous(true);   //Graded anonymously
        stagedHolder.setGradedAnonymously(true);
        GroupAttemptStagedGradingDAO.get().persist(stagedHolder);   //Save the staged info to the grader's row
        hasValidStagedAttempt = true;
      } else
      {
        LogServiceFactory.getInstance().logError("Should never get here: !anon && !(isDelegated && !isReconciled) ? - not saving the staged grade - lost.");
      }

      //Update the graded group attempt with the staged ID
      if (hasValidStagedAttempt && Id.isValid(stagedHolder.getId()))
      {
        groupAttempt.setStagedAttemptId(stagedHolder.getId());
      }
    } // End of updating staged attempts

    // Reconciled delegated saves never take the staged path above, so this is the only follow-up
    // they get.
    if (isDelegated && isReconciled)   //This is a reconciled grading action
    {
      handlePotentialEndOfReconciliation(gradableItem);
    }
  }

  /**
   * Gives every delegated grader of the group a needs-grading row, skipping graders who already
   * have one, so repeated calls add no duplicates. A persistence failure is logged and swallowed,
   * so the enclosing save still goes through.
   */
  private void createStagedGradingRowsHelper(Id groupId, GradableItem gradableItem, Id groupAttemptId)
  {
    try
    {
      List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndGroup(gradableItem.getId(), groupId);
      if (delegatedGraders != null)
      {
        for (Id grader : delegatedGraders)
        {
          GroupAttemptStagedGrading stagedRow = GroupAttemptStagedGradingDAO.get().loadByAttemptAndGrader(groupAttemptId, grader);
          if (stagedRow == null)
          {
            stagedRow = createNeedsGradingStagedRow(groupAttemptId, grader);
            GroupAttemptStagedGradingDAO.get().persist(stagedRow);
          }
        }
      }
    } catch (PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Failed to create staged grading rows", e);
    }
  }

  private void handlePotentialEndOfReconciliation(GradableItem gradableItem)
  {
    //Nothing to do
  }

  /**
   * Starts reconciliation once every delegated grader has finished. No automatic mode or CUSTOM
   * waits for a person and only raises the needs-reconciliation notification; any other mode
   * reconciles right away.
   */
  private void handlePotentialStartOfReconciliation(GroupAttempt groupAttempt, GradableItem gradableItem)
  {
    if (GroupAttemptStagedGradingDAO.get().isAllCompletedForGroupAttempt(groupAttempt.getId()))
    { //All the delegated graders are finished
      ReconciliationMode autoRecon = gradableItem.getAutomaticReconciliationMode();
      if (autoRecon == null || ReconciliationMode.CUSTOM.equals(autoRecon))
      {
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().createOrUpdateNeedsReconciliationNotification(gradableItem);
      } else //Auto Reconcile
      {
        // Passed as the grade text for automatic reconciliation; the configured mode, not this
        // value, is meant to decide the result.
        String gradeTextInput = "0";
        try
        {
          // This re-enters saveGroupAttempt with a reconciliation mode set, so that save is
          // reconciled and does not come back here.
          reconcileGrade(groupAttempt.getId(), groupAttempt.getGroupId(), gradableItem.getId(), gradableItem, gradeTextInput, autoRecon, null, null, true);
        } catch (BbSecurityException e)
        {
          LogServiceFactory.getInstance().logError("Failed to automatically reconcile group attempt " + groupAttempt.getId(), e);
          // Left for a person to reconcile, as with a custom mode.
          GradebookManagerFactory.getInstanceWithoutSecurityCheck().createOrUpdateNeedsReconciliationNotification(gradableItem);
        }
      }


    }
  }

  @Override
  public List<GroupAttempt> getGroupAttemptsByContent(Id contentId)
  {
    return GroupAttemptDAO.get().loadByContent(contentId);
  }

  @Override
  public List<GroupAttempt> getGroupAttemptsByGroupAssociationIdAndColumnId(Id groupAssociationId, Id columnId)
  {
    return GroupAttemptDAO.get().loadByGroupAssociationIdAndColumnId(groupAssociationId, columnId);
  }

  @Override
  public List<GroupAttempt> getGroupAttemptsByGroupAssociationIdAndMembershipId(Id groupAssociationId, Id courseMembershipId)
  {
    return GroupAttemptDAO.get().getGroupAttemptsByGroupAssociationIdAndMembershipId(groupAssociationId, courseMembershipId);
  }

  @Override
  public AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id gradeItemId, Id courseMembershipId)
  {
    // No grade row for this member and item means there can be no individual attempt, so null is
    // returned without a further query.
    Id gradeDetailId = GradeDAO.get().getGradeId(courseMembershipId, gradeItemId);
    if (!Id.isValid(gradeDetailId))
    {
      return null;
    }
    try
    {
      return AttemptDAO.get().getAttemptByGradeAndGroup(gradeDetailId, groupAttempt.getId());
    } catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public Collection<AttemptDetail> getAllIndividualAttemptsByGroupAttempt(GroupAttempt groupAttempt)
  {
    return AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
  }

  @Override
  public GroupAttempt getGroupAttempt(Id groupAttemptId)
  {
    return GroupAttemptDAO.get().loadById(groupAttemptId);
  }

  @Override
  public AttemptDetail revertAttemptToGroupGrade(Id individualAttemptId)
  {
    AttemptDetail attempt = null;
    try
    {
      attempt = AttemptDAO.get().loadById(individualAttemptId);
    } catch (KeyNotFoundException e)
    {
      // A missing attempt returns null, since attempt is still unassigned here.
      return attempt;
    }

    GroupAttempt groupAttempt = attempt.getGroupAttempt();
    if (groupAttempt != null)
    {
      attempt.setGrade(groupAttempt.getGrade());
      attempt.setScore(groupAttempt.getScoreBigDecimal());
      attempt.setStatus(groupAttempt.getStatus());
      // A group attempt that still needs grading has no shown grade, so the copied grade is
      // blanked while the status is kept.
      if (groupAttempt.getStatus() == AttemptStatus.NEEDS_GRADING)
      {
        attempt.setGrade("");
      }
      attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
      attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
      // Reverting also drops the exemption and any override, so the member follows the group grade
      // again.
      attempt.setExempt(false);
      attempt.setOverrideStatus(BaseAttempt.OverrideStatus.NO_OVERRIDE);

      AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "revert_to_grp_grade", true, true, true, null, null, true, true);
    }
    return attempt;
  }

  @Override
  public GroupAttempt clearGroupAttempt(Id groupAttemptId)
  {
    GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
    groupAttempt.setScore(BigDecimal.ZERO);
    groupAttempt.setGrade("");
    groupAttempt.setFeedBackToUser(null);
    groupAttempt.setInstructorNotes(null);
    groupAttempt.setStatus(AttemptStatus.NEEDS_GRADING);

    // Saved with the context user as grader, so under delegated grading this clear is recorded as
    // that grader's staged edit.
    saveGroupAttempt(groupAttempt, true);

    Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
    for (AttemptDetail attempt : attempts)
    {
      // Members with a grade-and-feedback override keep their values; only the grade version is
      // bumped, so cached views refresh.
      if (BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()))
      {
        GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
      } else
      {
        attempt.setScore(BigDecimal.ZERO);
        attempt.setGrade("");
        attempt.setStatus(AttemptStatus.NEEDS_GRADING);
        attempt.setFeedBackToUser(null);
        attempt.setInstructorNotes(null);
        AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, "grp_grade_update", false, true, true, null, null, true, true);
      }
    }
    return groupAttempt;
  }

  @Override
  public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText instructorNotes, FormattedText feedbackToGroup, boolean isSubmit,
                                        CoreGradedRubricRequest coreGradedRubric, ReconciliationMode reconciliationMode, GradableItem gradableItem, Boolean showStagedFeedbackToStudent)
          throws BbSecurityException
  {
    return gradeGroupAttempt(groupAttemptId, grade, instructorNotes, feedbackToGroup, isSubmit,
            coreGradedRubric, reconciliationMode, gradableItem, showStagedFeedbackToStudent, null, false, false, true);
  }

  @Override
  public GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText instructorNotes, FormattedText feedbackToGroup, boolean isSubmit,
                                        CoreGradedRubricRequest coreGradedRubric, ReconciliationMode reconciliationMode, GradableItem gradableItem, Boolean showStagedFeedbackToStudent,
                                        Boolean readyToPost, boolean alwaysUpdateIndividuals, boolean clearOverride, boolean isGrader)
          throws BbSecurityException
  {
    GroupAttempt attempt = GroupAttemptDAO.get().loadById(groupAttemptId);

    // Set only when this call moves the attempt into COMPLETED on submit; re-submitting an already
    // completed attempt leaves it false, so individuals are not re-posted.
    boolean isPostingGrade = false;   // true for isSubmit, and !=COMPLETED for the incoming groupAttempt (before we set it)

    if (null != readyToPost) attempt.setReadyToPost(readyToPost);

    GradebookSecurityUtil.confirmThatCourseMatchesContext(attempt.getGradebookItem());

    if (reconciliationMode != null)
    {
      attempt.setReconciliationMode(reconciliationMode);
    }

    // The grade could be letters
    double score = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck().translateTextToScore(gradableItem, grade);

    attempt.setScore(BigDecimal.valueOf(score));
    // "-" and the empty string both mean no grade and put the attempt back to NEEDS_GRADING,
    // whatever isSubmit says.
    if (!"-".equals(grade) && !"".equals(grade))
    {
      grade = BigDecimal.valueOf(score).toPlainString();
      if (isSubmit)
      {
        isPostingGrade = (AttemptStatus.COMPLETED != attempt.getStatus());
        attempt.setStatus(AttemptStatus.COMPLETED);
      }
    } else
    {
      grade = "";
      attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    }

    attempt.setGrade(grade);

    // Empty feedback and notes are saved as empty HTML text rather than null.
    if (StringUtil.isEmptyEx(feedbackToGroup))
    {
      feedbackToGroup = new FormattedText("", FormattedText.Type.HTML);
    }

    if (StringUtil.isEmptyEx(instructorNotes))
    {
      instructorNotes = new FormattedText("", FormattedText.Type.HTML);
    }

    attempt.setFeedBackToUser(feedbackToGroup);
    attempt.setInstructorNotes(instructorNotes);
    if (null != showStagedFeedbackToStudent)
    {
      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      attempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
    }
    // Read before saveGroupAttempt, which may clear the mode on a reset grade; the individuals get
    // the mode the caller worked with.
    ReconciliationMode origMode = attempt.getReconciliationMode();      // Kept before saving so it can be passed to the individual attempts
    saveGroupAttempt(attempt, isGrader);            //Notification of new attempt is handled here

    GradableItem gradableItemForSubmit = attempt.getGradebookItem();

    if (alwaysUpdateIndividuals)
    {
      // Passes trustAttemptStatus and postGradeForIndividuals so that individuals are posted when
      // this call first completes the attempt.
      updateIndividualAttempts(attempt, coreGradedRubric, origMode, gradableItemForSubmit.isDelegatedGrading(), false, true, isPostingGrade, clearOverride);
    }

    if (isSubmit)
    {
      // Skipped when the call above already updated the individuals, so no attempt is written
      // twice.
      if (!alwaysUpdateIndividuals) updateIndividualAttempts(attempt, coreGradedRubric, origMode, gradableItemForSubmit.isDelegatedGrading(), false);

      // Under delegated grading a completed grade is only final when it comes with a
      // reconciliation mode; only then may the item be de-anonymized.
      if (AttemptStatus.COMPLETED.equals(attempt.getStatus()) && (!gradableItemForSubmit.isDelegatedGrading() || reconciliationMode != null))
      {
        try
        {
          GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemIfReleasable(gradableItemForSubmit, true);
        } catch (BbSecurityException e)
        {
          LogServiceFactory.getInstance().logError("Failed to deanonymize item", e);
        }
      }
    }

    // The rubric is saved last, after the grade, so it goes with the final attempt state.
    if (coreGradedRubric != null)
    {
      GroupAttemptDAO.get().persistRubricEvaluationForGroupAttempt(attempt, coreGradedRubric);
    }

    return attempt;
  }

  private void updateIndividualAttempts(GroupAttempt groupAttempt, CoreGradedRubricRequest gradedRubric, ReconciliationMode reconMode, boolean isDelegatedGrading, boolean updateStagedFeedbackOnly)
  {
    updateIndividualAttempts(groupAttempt, gradedRubric, reconMode, isDelegatedGrading, updateStagedFeedbackOnly, false, false, false);
  }

  /**
   * Updates every {@link AttemptDetail} of the {@link GroupAttempt} with the group attempt's data and the other
   * passed parameters.
   *
   * @param groupAttempt      The main source of data
   * @param gradedRubric      Provides persisting the grading rubric at the same time
   * @param reconMode         Used to determine if the {@code attempt} has an override status
   * @param isDelegatedGrading Used to determine if the {@code attempt} has an override status
   * @param updateStagedFeedbackOnly
   * @param trustAttemptStatus
   * @param postGradeForIndividuals
   * @param clearOverride
   */
  @Override
  public void updateIndividualAttempts(GroupAttempt groupAttempt, CoreGradedRubricRequest gradedRubric, ReconciliationMode reconMode, boolean isDelegatedGrading,
                                       boolean updateStagedFeedbackOnly, boolean trustAttemptStatus, boolean postGradeForIndividuals, boolean clearOverride)
  {
    Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
    for (AttemptDetail attempt : attempts)
    {
      // Under delegated grading without reconciliation, the override is read from the context
      // grader's staged row, not from the shared attempt.
      boolean isOverride = false;
      // Delegated grading without reconciliation: check the grader's staged attempt
      if (isDelegatedGrading && null == reconMode)
      {
        AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(), ContextManagerFactory.getInstance().getContext().getUserId());
        if (stagedRow != null)
        {
          isOverride = BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(stagedRow.getOverrideStatus());
        }
      } else
      {
        isOverride = BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus());
      }
      // Overridden members are skipped unless the override is being cleared or grades are being
      // posted.
      if (!isOverride || clearOverride || postGradeForIndividuals)				// NOTE that we ALWAYS update if clearing override
      {
        attempt.setShowStagedFeedbackMode(groupAttempt.getShowStagedFeedBackMode());

        if (updateStagedFeedbackOnly)
        {
          AttemptDAO.get().persist(attempt);
        } else
        {
          boolean gradeChanged = false;
          boolean notesChanged = false;
          boolean commentsChanged = false;
          String eventKey = null;     // grade_detail_event_key, set here when clearing an override
          boolean exemptChanged = false;

          if (postGradeForIndividuals)
          {
            AttemptStatus curStatus = attempt.getStatus();
            // Posting only moves members that wait for grading and are ready to post; any other
            // member is left untouched.
            if (!(AttemptStatus.NEEDS_GRADING == curStatus || AttemptStatus.NEEDS_MORE_GRADING == curStatus) || !attempt.isReadyToPost())
            {
              continue;   // move on to next attempt
            }
            attempt.setStatus(AttemptStatus.COMPLETED);
            gradeChanged = true;
            notesChanged = true;
            commentsChanged = true;
          } else
          {
            if (isOverride && clearOverride)
            {
              attempt.setOverrideStatus(BaseAttempt.OverrideStatus.NO_OVERRIDE);
              attempt.setExempt(false);
              // Clearing an override reverts to the grade for the Group Attempt
              exemptChanged = true;
              eventKey = "revert_to_grp_grade";
            }

            if (!isOverride || clearOverride)
            {
              attempt.setReconciliationMode(reconMode);

              attempt.setScore(groupAttempt.getScoreBigDecimal());
              attempt.setGrade(groupAttempt.getGrade());
              attempt.setStatus(groupAttempt.getStatus());
              attempt.setReadyToPost(groupAttempt.isReadyToPost());
              attempt.setAttemptDate(groupAttempt.getAttemptedDate());
              attempt.setGroupAttemptStagedId(groupAttempt.getStagedAttemptId());
              gradeChanged = true;

              // A feedback-only override keeps the member's own feedback and notes while the grade
              // still follows the group.
              if (!BaseAttempt.OverrideStatus.FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()) || clearOverride)
              {
                attempt.setFeedBackToUser(groupAttempt.getFeedBackToUser());
                attempt.setInstructorNotes(groupAttempt.getInstructorNotes());
                notesChanged = true;
                commentsChanged = true;
              }
            }
          }

          // The history key is "revert_to_grp_grade" when an override was cleared,
          // "grp_reconcile_grade" when a mode is given, and "grp_grade_update" otherwise.
          eventKey = (null == eventKey ? ((null != reconMode) ? "grp_reconcile_grade" : "grp_grade_update") : eventKey);
          AttemptDAO.get().persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged, null, gradedRubric, true, gradeChanged, trustAttemptStatus);
        }
      } else
      {
        // Skipped members still get a version bump so that cached grade views refresh.
        GradeDetailDAO.get().increaseVersion(attempt.getGradeId());
      }
    }
  }

  @Override
  public boolean isUserMemberOfGroupAttempt(Id groupAttemptId, Id userId)
  {
    Collection<GroupAttempt.Submitter> submitters = GroupAttemptDAO.get().getSubmitters(groupAttemptId);
    for (GroupAttempt.Submitter submitter : submitters)
    {
      // Ids are compared by their external string form, not by object identity.
      if (submitter.getUserId().toExternalString().equals(userId.toExternalString()))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  @Deprecated
  public boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper groupAttemptViewHelper, User user)
  {

    return isUserMemberOfGroupAttempt(groupAttemptViewHelper.getId(), user.getId());
  }

  public void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content)
  {
    AssignmentEventManager.Factory.getInstance().handleGroupAssignmentAttemptSubmission(groupAttempt, courseMembership, content);
  }

  @Override
  public void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt)
  {
    if (groupAttempt != null)
    {
      GradeEventManager.Factory.getInstance().registerGroupGradeAttemptChanged(groupAttempt);
    }
  }

  @Override
  public void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    if (gradeItem != null && groupAttempt != null && individualAttempts != null && individualAttempts.size() > 0)
    {
      GradeEventManager.Factory.getInstance().registerGroupAttemptCleared(gradeItem, groupAttempt, individualAttempts);
    }
  }

  @Override
  public void handleNewGroupAttemptNotification(GroupAttempt groupAttempt)
  {
    if (groupAttempt != null)
    {
      GradeEventManager.Factory.getInstance().registerNewGroupAttemptSaved(groupAttempt);
    }
  }

  @Override
  public GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id groupId, Id gradableItemId, String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
  {
    return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, null, gradeTextInput, instructorNotes, feedbackToGroup, lastViewedTime, gradedRubric, null, false, true);
  }

  @Override
  public GroupAttempt saveDraftGroupAttempt(Id groupAttemptId, Id groupId, Id gradableItemId, String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
  {
    return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, null, gradeTextInput, instructorNotes, feedbackToGroup, lastViewedTime, gradedRubric, null, false, false);
  }

  private GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id groupId, Id gradableItemId, GradableItem gradableItem, String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup, Calendar lastViewedTime,
                                                          CoreGradedRubricRequest gradedRubric, ReconciliationMode reconciliationMode, Boolean showStagedFeedbackToStudent, boolean isSubmit)
  {
    try
    {
      boolean isSubmitOverride = isSubmit;
      if (Id.isValid(gradableItemId))
      {
        // Missing member attempts are created before the group is graded, so updating the
        // individuals reaches every student.
        boolean isInitialAttemptCreation = createIndividualAttemptsIfRequired(gradableItemId, groupAttemptId, groupId);
        if (!isSubmit && isInitialAttemptCreation)
        {
          // When this draft save had to create member attempts, it is turned into a submit, so the
          // new attempts do not stay without a status.
          isSubmitOverride = true;  //Newly created attempts are saved as submitted so they aren't left without a status
        }
      }
      GroupAttempt groupAttempt = gradeGroupAttempt(groupAttemptId, gradeTextInput, instructorNotes, feedbackToGroup, isSubmitOverride, gradedRubric,
              reconciliationMode, gradableItem, showStagedFeedbackToStudent);

      if (isSubmit)
      {
        // Activity counts are only reset on a real submit, not on a draft that was turned into
        // one.
        InteractiveActivityManagerFactory.getInstance().resetGroupActivityCounts(groupAttemptId, lastViewedTime);
      }
      return groupAttempt;
    } catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Error saving grade for group attempts", e);
      // Any failure, including a security exception, is logged and rethrown as unchecked, so
      // callers need not declare it.
      throw new PersistenceRuntimeException(e);
    }
  }

  @Override
  public GroupAttempt reconcileGrade(Id groupAttemptId, Id groupId, Id gradableItemId, GradableItem gradableItem, String gradeTextInput,
                                     ReconciliationMode reconciliationMode, CoreGradedRubricRequest coreGradedRubric,
                                     FormattedText reconciledFeedback, Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    GradebookSecurityUtil.checkReconcileGradesAccess(true, ctx.getUserId(), gradableItem);
    // A null id or item skips this check; a mismatch would grade one item under another item's
    // rules.
    if (gradableItem != null && gradableItemId != null && !gradableItemId.equals(gradableItem.getId()))
    {
      throw new IllegalArgumentException("GradableItem did not match passed id");
    }

    return gradeGroupAttemptAndLogGradeChange(groupAttemptId, groupId, gradableItemId, gradableItem, gradeTextInput, null, reconciledFeedback, null, coreGradedRubric, reconciliationMode, showStagedFeedbackToStudent, true);
  }

  /**
   * @param gradableItemId
   * @param groupAttemptId
   * @param groupId
   * @return true for initial attempt creation
   * @throws PersistenceException
   */
  private boolean createIndividualAttemptsIfRequired(Id gradableItemId, Id groupAttemptId, Id groupId) throws PersistenceException
  {
    //create individual attempts for the student group members if they are missing
    List<GroupMembership> groupMems = GroupMembershipDbLoader.Default.getInstance().loadByGroupAndRole(groupId, CourseMembership.Role.STUDENT);

    GradableItem gradableItem = GradableItemDAO.get().loadById(gradableItemId);
    boolean isInitialAttemptCreation = false;

    for (GroupMembership groupMember : groupMems)
    {
      // A member without a grade row gets one first, because the attempt has to point at it.
      GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, groupMember.getCourseMembershipId());
      if (gradeDetail == null)
      {
        gradeDetail = new GradeDetail();
        gradeDetail.setCourseUserId(groupMember.getCourseMembershipId());
        gradeDetail.setGradableItemId(gradableItemId);
        GradeDetailDAO.get().persist(gradeDetail);
      }
      Id attemptId = GradebookManagerFactory.getInstance().getGradeAttemptId(gradableItem, gradeDetail);
      AttemptDetail attempt = null;
      if (Id.isValid(attemptId))
      {

        attempt = AttemptDAO.get().loadById(attemptId);
      }
      boolean persist = false;
      if (null == attempt)  //No attempt yet, create a new one
      {
        attempt = new AttemptDetail();
        attempt.setGroupAttemptId(groupAttemptId);
        attempt.setGradeId(gradeDetail.getId());
        attempt.setStatus(AttemptStatus.IN_PROGRESS);
        persist = true;
      } else
      {
        // An existing attempt is linked to the group attempt only when it has no group attempt
        // yet; a link that is already set is kept.
        if (!Id.isValid(attempt.getGroupAttemptId()))
        {
          attempt.setGroupAttemptId(groupAttemptId);
          persist = true;
        }
        if (!gradeDetail.getId().equals(attempt.getGradeId()))
        {
          attempt.setGradeId(gradeDetail.getId());
          persist = true;
        }
      }

      if (persist)
      {
        AttemptDAO.get().persist(attempt);
        isInitialAttemptCreation = true;
      }
    }

    return isInitialAttemptCreation;
  }

  @Override
  public void syncGroupName(Id groupId, String title)
  {
    // A null or empty title is ignored, so stored group names never become blank.
    if (title == null || title.length() == 0)
    {
      return;
    }

    JdbcQueryHelper update = new JdbcQueryHelper("update group_attempt set group_name = ? where groups_pk1 = ?");
    update.setNString(1, title);
    update.setId(2, groupId);
    update.executeUpdate();
  }

  @Override
  public void createDelegatedAttempts(GradableItem item)
  {
    if (item.isDelegatedGrading())
    {
      Content content = item.getCourseContent();
      if (content != null && content.getIsGroupContent())
      {
        // Only attempts that are not reconciled, meaning the mode is null, still need staged rows
        // for the graders.
        StringBuilder sql = new StringBuilder("select ga.pk1, ga.groups_pk1 from group_attempt ga where ga.gradebook_main_pk1=? and ga.reconciliation_mode is null");
        JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
        query.setId(1, item.getId());

        while (query.next())
        {
          Id groupAttemptId = query.getId(1, GroupAttempt.DATA_TYPE);
          Id groupId = query.getId(2, Group.DATA_TYPE);
          createStagedGradingRowsHelper(groupId, item, groupAttemptId);
        }
      }
    }
  }

  @Override
  public void updateShowStagedFeedbackToStudent(Id groupAttemptId, Boolean showStagedFeedbackToStudent) throws BbSecurityException
  {
    if (null != showStagedFeedbackToStudent)
    {
      GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptId);
      GradebookSecurityUtil.confirmThatCourseMatchesContext(groupAttempt.getGradebookItem());

      ShowStagedFeedbackMode showStagedFeedbackMode = showStagedFeedbackToStudent ? ShowStagedFeedbackMode.SHOW_ALL : ShowStagedFeedbackMode.NONE;
      groupAttempt.setShowStagedFeedbackMode(showStagedFeedbackMode);
      GroupAttemptDAO.get().persist(groupAttempt);
      updateIndividualAttempts(groupAttempt, null, null, groupAttempt.getGradebookItem().isDelegatedGrading(), true);  //Update the staged feedback mode of the individual attempts
    }
  }


  /**
   * Loads the anonymous staged grade row of a group attempt.
   *
   * @param groupAttemptId used to determine the staged grade that anonymous graders have worked on
   * @return the row used to set up or resume a staged grading
   */
  @Override
  public GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId)
  {
    return GroupAttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(groupAttemptId);
  }

  @Override
  public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(
          GradableItem gradableItem, List<AttemptStatus> statusList,
          boolean filterOutNeedsGradingAttempts) throws BbSecurityException
  {
    List<GroupAttempt> groupAttempts = GroupAttemptDAO.get().loadByColumnAndStatus(gradableItem.getId(),
            statusList);
    Map<Id, List<GroupAttempt>> lookup = new HashMap<Id, List<GroupAttempt>>();
    // For gradebook-owned (manual) columns, attempts that need grading are always filtered out,
    // whatever the flag says.
    boolean isColumnOwnedByGradeBook = gradableItem.isManual();
    for (GroupAttempt groupAttempt : groupAttempts)
    {
      groupAttempt.setGradebookItem(gradableItem);
      if (isColumnOwnedByGradeBook || filterOutNeedsGradingAttempts)
      {
        if (groupAttempt.getStatus().equals(AttemptStatus.NEEDS_GRADING))
          continue;
      }
      Id gaId = groupAttempt.getGroupAssignmentId();
      // if 'gaId' is null here, then this 'attempt' isn't applicable to
      // any group, so no reason to retain it
      if (null == gaId)
        continue;
      List<GroupAttempt> gaList = null;
      // Groups the attempts by group association id, keeping the order in which the query returned
      // them.
      if (lookup.containsKey(gaId))
      {
        gaList = lookup.get(gaId);
      } else
      {
        gaList = new ArrayList<GroupAttempt>();
        lookup.put(gaId, gaList);
      }
      gaList.add(groupAttempt);
    }
    return lookup;
  }

  @Override
  public Map<Id, List<GroupAttempt>> getGroupAssociationIdToGroupAttemptsLookup(
          GradableItem gradableItem, List<AttemptStatus> statusList) throws BbSecurityException
  {
    return getGroupAssociationIdToGroupAttemptsLookup(gradableItem, statusList, false);
  }

  @Override
  public List<GroupAttempt> getGroupAttemptsBySearch(GroupAttemptSearch search) throws BbSecurityException
  {
    return GroupAttemptDAO.get().loadBySearchCriteria(search);
  }

  @Override
  public GroupAttempt getAssociatedGroupAttempt(SubmissionAttempt attempt)
  {
    // Assumes a non-group attempt is an AttemptDetail; any other SubmissionAttempt type would fail
    // on the cast.
    return attempt.isTheActualGroupAttempt() ? (GroupAttempt) attempt : ((AttemptDetail) attempt).getGroupAttempt();
  }

  /**
   * For overridden group attempts or individual attempts, posts pending manual grades.
   */
  @Override
  public long postOverriddenAndPendingGradesForCourseContentGroup(GroupAssignment courseContentGroup,
                                                                  GradableItem gItem)
  {
    // Get the ids that are already posted
    List<Id> groupAttemptIdsPosted = GroupAttemptDAO.get().getGroupAttemptsPostedByCourseContentGroupId(
            courseContentGroup.getId());
    // A single group association is wrapped in a mutable list so it can use the shared posting
    // path.
    return postOverriddenAndPendingGradesForGroupAssociations(groupAttemptIdsPosted, new ArrayList<GroupAssignment>(
            Arrays.asList(courseContentGroup)), gItem.getId());
  }

  @Override
  public long postOverriddenAndPendingGradesForGradableItem(
          List<GroupAssignment> courseContentGroups, GradableItem gItem)
  {
    return postOverriddenAndPendingGradesForGroupAssociations(
            GroupAttemptDAO.get().getGroupAttemptsPostedByGradableItemId(gItem.getId()), courseContentGroups, gItem.getId());
  }

  private long postOverriddenAndPendingGradesForGroupAssociations(
          List<Id> groupAttemptIdsPosted, List<GroupAssignment> courseContentGroups, Id gItemId)
  {
    GradebookManager gradeBookMgr = GradebookManagerFactory.getInstance();
    AttemptDAO attemptDao = AttemptDAO.get();
    GradeDetailDAO gdDao = GradeDetailDAO.get();
    GroupMembershipDAO gmDao = GroupMembershipDAO.get();
    // Counts grade rows actually posted; members that were already posted or are not pending add
    // nothing.
    long count = 0L;

    // Load the individual attempts of the posted group attempts
    for (Id groupAttemptId : groupAttemptIdsPosted)
    {
      Collection<AttemptDetail> attempts = attemptDao.loadAttemptsByGroupAttempt(groupAttemptId);
      for (AttemptDetail attempt : attempts)
      {
        if (gradeBookMgr.postGradeDetailIfOverriddenAndPending(gdDao.getGradeDetailByAttempt(attempt.getId())))
        {
          count++;
        }
      }
    }

    // Now handle groups whose members are all overridden
    for (GroupAssignment courseContentGroup : courseContentGroups)
    {
      // Groups whose members were all graded one by one have no posted group attempt, so they are
      // handled apart from the loop above.
      List<GradeDetail> gdList = getNotEmptyGradeListIfAllGroupMembersAreOverridden(gmDao, gdDao, courseContentGroup, gItemId);
      for (GradeDetail gd : gdList)
      {
        if (gradeBookMgr.postGradeDetailIfOverriddenAndPending(gd))
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * If all members of the group have a manual or pending manual grade, returns their grade details.
   *
   * @param gmDao               Group Membership
   * @param gdDao               Grade Detail
   * @param courseContentGroup  Course Content Association with a Group
   * @param gItemId             The id of the gradable item
   * @return the grade details of all group members, or an empty list if any member has no manual or pending manual grade
   */
  private List<GradeDetail> getNotEmptyGradeListIfAllGroupMembersAreOverridden(GroupMembershipDAO gmDao,
                                                                               GradeDetailDAO gdDao, GroupAssignment courseContentGroup, Id gItemId)
  {
    List<GradeDetail> gdList = new ArrayList<>();

    // for all the group members, see if the individual is overridden before posting
    List<GroupMembership> membership = gmDao.loadByGroupId(courseContentGroup.getGroupId());
    for (GroupMembership groupMembership : membership)
    {
      // A member without a grade row for the item has no manual grade, so the group stays hidden.
      GradeDetail gd = gdDao.getGradeDetail(gItemId, groupMembership.getCourseMembershipId());
      // We have a mixed group, leave it hidden
      if (null == gd || (null == gd.getManualGrade() && null == gd.getPendingManualGrade()))
      {
        // One member without a manual or pending grade stops the whole group from being posted.
        return Collections.emptyList();
      } else
      {
        gdList.add(gd);
      }
    }
    return gdList;
  }

  @Override
  public List<Id> loadGroupsWithGroupAttempts(Id courseId)
  {
    return GroupAttemptDAO.get().groupsWithGroupAttempts(courseId);
  }

  @Override
  public void associateIndividualAttemptToGroupAttempt(AttemptDetail attemptDetail, GradingQueueAttemptVO attemptVO,
                                                       GradingQueueAttemptVO groupAttemptVO, Group group) throws PersistenceException, FileSystemException, IOException
  {
    GroupAttempt groupAttempt = GroupAttemptDAO.get().loadById(groupAttemptVO.getGroupAttemptId());
    GradableItem gradableItem = AssignmentManagerFactory.getInstance()
            .getGradableItem(groupAttempt.getGroupAssignment().getContentId());
    Id gradableItemId = gradableItem.getId();

    // Logged before any change, so the state before the merge can be recovered from the log.
    logAttemptAssociationDetails(attemptDetail, groupAttempt, group.getId());

    // update individual attempt with the groupAttempt
    attemptDetail.setGroupAttemptId(groupAttemptVO.getGroupAttemptId());
    AttemptDAO.get().persist(attemptDetail);

    // update groupAttempt with data from the individual attempt
    updateGroupAttempt(attemptDetail, groupAttempt);

    // copy user-added attempt files into a group-owned attempt file
    moveAttemptFileToGroupAttemptFile(attemptDetail, groupAttempt, group);

    // Runs after the group attempt takes the individual's data, so that newly created member
    // attempts are synced from it below.
    createIndividualAttemptsIfRequired(gradableItemId, groupAttemptVO.getGroupAttemptId(), group.getId());

    // make sure every student group member has an attempt for this group attempt
    createAttemptsForMissedGroupMembers(gradableItemId, group.getId(), groupAttempt.getId());

    CoreGradedRubricRequest coreGradedRubric = RubricExtractionHelper.Factory.getInstance()
            .createGradedRubricRequestForGroupAttemptId(gradableItemId, groupAttempt.getId());

    // clearOverride is true, so every member, including overridden ones, takes the merged group
    // data.
    updateIndividualAttempts(groupAttempt, coreGradedRubric, null,
            groupAttempt.getGradebookItem().isDelegatedGrading(), false, true, false, true);
  }

  /**
   * Logs some information about the association to the system log file.
   *
   * @param attemptDetail The {@link AttemptDetail} whose data will be moved to a group attempt
   * @param groupAttempt  The {@link GroupAttempt} representing the merged group
   * @param groupId       The group id that the individual attempt is associated with
   */
  private void logAttemptAssociationDetails(AttemptDetail attemptDetail, GroupAttempt groupAttempt, Id groupId)
  {
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("Associating individual attempt ").append(PlatformUtil.EOL());
    logMessage.append(attemptDetail.toString());
    logMessage.append(" with group attempt ").append(PlatformUtil.EOL());
    logMessage.append(groupAttempt.toString());

    try
    {
      List<GroupMembership> groupMems = GroupMembershipDbLoader.Default.getInstance()
              .loadByGroupAndRole(groupId, CourseMembership.Role.STUDENT);
      logMessage.append("Attempts will be created or updated for the following group members : ")
              .append(PlatformUtil.EOL());
      // Written as a warning so the record is kept even when info-level logging is off.
      groupMems.forEach(member -> logMessage.append(member.toString()));

      List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptDetail.getId());
      if (attemptFiles.size() > 0)
      {
        logMessage.append("The following attempts file will be copied over to the group attempt : ")
                .append(PlatformUtil.EOL());
        attemptFiles.forEach(file -> logMessage.append(file.toString()));
      }
    } catch (PersistenceException e)
    {
      logMessage.append("There was an exception getting group member or attempt file info.")
              .append(PlatformUtil.EOL());
      if (e != null)
        logMessage.append(e.getFullMessageTrace())
                .append(PlatformUtil.EOL());
    }

    LogServiceFactory.getInstance().logWarning(logMessage.toString());
  }

  /**
   * Updates the group attempt with the data from the provided individual attempt.
   *
   * @param attemptDetail The source of data
   * @param groupAttempt  The group attempt to update
   */
  private void updateGroupAttempt(AttemptDetail attemptDetail, GroupAttempt groupAttempt)
  {
    groupAttempt.setStatus(attemptDetail.getStatus());
    groupAttempt.setScore(attemptDetail.getScoreBigDecimal());
    groupAttempt.setGrade(attemptDetail.getGrade());
    groupAttempt.setInstructorNotes(attemptDetail.getInstructorNotes());
    groupAttempt.setStudentSubmission(attemptDetail.getStudentSubmission());
    groupAttempt.setFeedBackToUser(attemptDetail.getFeedBackToUser());
    // Instructor notes are set twice; the second call sets the same value, so the result is
    // unchanged.
    groupAttempt.setInstructorNotes(attemptDetail.getInstructorNotes());
    groupAttempt.setAttemptedDate(attemptDetail.getAttemptedDate());
    GroupAttemptDAO.get().persist(groupAttempt);
  }

  /**
   * Copies the data from each AttemptFile to a group attempt file, then deletes the temporary file and the
   * original file.
   *
   * @param attemptDetail The {@link AttemptDetail} whose files are moved
   * @param groupAttempt  The {@link GroupAttempt} to map the data towards
   * @param group   The {@link Group}
   * @throws PersistenceException Thrown if there is a problem loading the data
   * @throws FileSystemException  Thrown if there is a problem loading or deleting the originating file
   * @throws IOException          Thrown if there is a problem with the InputStream
   */
  private void moveAttemptFileToGroupAttemptFile(AttemptDetail attemptDetail, GroupAttempt groupAttempt, Group group)
          throws PersistenceException, FileSystemException, IOException
  {
    // Get attempt files
    List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptDetail.getId());
    GroupSubmissionManager groupSubmissionMgr = GroupSubmissionManagerFactory.getInstance();
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course course = ctx.getCourse();

    PrivateDocumentManager documentManager = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();

    for (AttemptFile attemptFile : attemptFiles)
    {
      // Copied out before the save; the finally block below removes the temp copy even when the
      // save fails, while the stored source is removed only after a successful save.
      File sourceAttemptFile = getSourceAttemptFile(attemptDetail.getId(), group, course, attemptFile);
      try
      {
        groupSubmissionMgr.saveGroupAttemptFile(groupAttempt, sourceAttemptFile, attemptFile.getName(),
                attemptFile.getLinkName(), convertToAttemptFileType(attemptFile.getFileType()));
        // Now delete the existing file
        String xythosPath = getXythosPath(attemptDetail.getId(), group, course, attemptFile);
        documentManager.removeResource(course, xythosPath);
      } finally
      {
        // Delete the temp file
        sourceAttemptFile.delete();
      }
    }
  }

  /**
   * Copies the file data to a temporary file for the caller to use, which also needs to delete it.
   *
   * @param attemptId   The {@link Id}
   * @param group The {@link Group}
   * @param course      The {@link Course}
   * @param attemptFile The {@link AttemptFile}
   * @return Returns a {@link File} representation for the user.  Caller needs to delete it.
   * @throws FileSystemException        Thrown if there is a problem loading the file
   * @throws PersistenceException       Thrown if there is a problem loading the data
   * @throws IOException                Thrown if there is a problem with the InputStream
   */
  private File getSourceAttemptFile(Id attemptId, Group group, Course course, AttemptFile attemptFile)
          throws FileSystemException, PersistenceException, IOException
  {
    // Get file attachment
    String xythosPath = getXythosPath(attemptId, group, course, attemptFile);

    PrivateDocumentManager documentManager = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    ResourceFile resourceFile = documentManager.loadFile(course, xythosPath);

    // Write xythos attempt file into system file
    String strFileNameStub = UuidFactory.createFormattedUuid() + "_" + attemptFile.getName();
    File file = File.createTempFile(strFileNameStub, ".tmp");
    // A backstop in case the caller never deletes the file; it only takes effect when the JVM
    // exits.
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file))
    {
      IOUtils.copy(resourceFile.getContents(), out);
    }
    return file;
  }

  private String getXythosPath(Id attemptId, Group group, Course course, AttemptFile attemptFile)
          throws FileSystemException
  {
    GradebookFileManager gMgr = (GradebookFileManager) FileSystemServiceFactory.getInstance().getFileManager(
            GradableItem.DATA_TYPE);
    File dir = gMgr.getAttemptDirectory(group.getCourseId(), attemptId, convertToAttemptFileType(attemptFile.getFileType()));
    File file = new File(dir, attemptFile.getName());
    return LocationUtil.getRelativeLink(course.getCourseId(), file);
  }

  private AttemptFileType convertToAttemptFileType(AttemptFile.FileType fileType)
  {
    if (fileType == AttemptFile.FileType.STUDENT)
    {
      return AttemptFileType.STUDENT;
    } else if (fileType == AttemptFile.FileType.INSTRUCTOR_COMMENTS)
    {
      return AttemptFileType.INSTRUCTOR_COMMENTS;
    } else if (fileType == AttemptFile.FileType.INSTRUCTOR_NOTES)
    {
      return AttemptFileType.INSTRUCTOR_NOTES;
    } else
    {
      return AttemptFileType.STUDENT;
    }
  }

  private void createAttemptsForMissedGroupMembers(Id gradableItemId, Id groupId, Id groupAttemptId) throws PersistenceException {
    List<GroupMembership> groupMems = GroupMembershipDbLoader.Default.getInstance().loadByGroupAndRole(groupId, CourseMembership.Role.STUDENT);

    for (GroupMembership groupMember : groupMems) {
      GradeDetail gradeDetail = GradeDetailDAO.get().getGradeDetail(gradableItemId, groupMember.getCourseMembershipId());
      try {
        // Only KeyNotFoundException means there is no attempt yet; any other failure propagates.
        AttemptDAO.get().getAttemptByGradeAndGroup(gradeDetail.getId(), groupAttemptId);
      } catch (KeyNotFoundException e) {
        // only make attempt if we didn't find one
        AttemptDetail attempt = new AttemptDetail();
        attempt.setGroupAttemptId(groupAttemptId);
        attempt.setGradeId(gradeDetail.getId());
        attempt.setStatus(AttemptStatus.IN_PROGRESS);
        AttemptDAO.get().persist(attempt);
      }
    }
  }

  @Override
  public void setComments(GroupAttempt groupAttempt
                          , FormattedText userFeedback
                          , FormattedText instructorNotes) throws BbSecurityException {
    if(!(GradebookEntitlement.EnterGradingFeedback.isEntitled() || GradebookEntitlement.EnterItemGrades.isEntitled())) {
      throw new BbSecurityException("The user is not authorized to set comments on the group attempt.");
    }
    // Comments are only saved on completed attempts; otherwise the call returns quietly without an
    // error.
    if(!AttemptStatus.COMPLETED.equals(groupAttempt.getStatus())) {
      // refuse to save the comments if the group attempt is not completed
      return;
    }
    boolean userFeedbackChanged = !Objects.equals(userFeedback, groupAttempt.getFeedBackToUser());
    boolean instructorNotesChanged = !Objects.equals(instructorNotes, groupAttempt.getInstructorNotes());
    if(userFeedbackChanged || instructorNotesChanged) {
      groupAttempt.setFeedBackToUser(userFeedback);
      // Any change to feedback or notes also marks the feedback as public.
      groupAttempt.setPublicFeedbackToUser(true);
      groupAttempt.setInstructorNotes(instructorNotes);
      GroupAttemptDAO.get().persist(groupAttempt);
      Collection<AttemptDetail> individualAttempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());
      AttemptManager attemptManager = GradebookManagerFactory.getAttemptManager();
      for (AttemptDetail individualAttempt : individualAttempts) {
        // The change flags are passed on so each member updates only the parts that changed.
        attemptManager.setComments(individualAttempt, userFeedback, instructorNotes, userFeedbackChanged, instructorNotesChanged);
      }
    }
  }

}
