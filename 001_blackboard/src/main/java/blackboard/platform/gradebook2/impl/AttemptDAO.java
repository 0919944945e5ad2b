package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.AttemptReceipt;
import blackboard.data.gradebook.impl.AttemptReceiptFile;
import blackboard.data.gradebook.impl.AttemptReceiptUser;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.db.MaxResultLimitedSql;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.CountMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.DbObjectMapWrapper;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.gradebook2.AttemptDTO;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptInfo;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseAttempt;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookPrivateDocumentStoreUtil;
import blackboard.platform.gradebook2.GradebookSecurityUtil;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.platform.gradebook2.InteractiveActivityManagerFactory;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.rubric.RubricExtractionHelper;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.security.impl.SimpleProcedureQuery;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Functions;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class AttemptDAO extends SimpleDAO<AttemptDetail>
{
  private static HashMap<AttemptManager.AttemptSelectionOption, String> ATTEMPT_TYPE_MAP;
  private static DbObjectMap ONLY_GRADE;

  protected AttemptDAO()
  {
    super(AttemptDetail.class, "Grade");
  }

  public static AttemptDAO get()
  {
    return new AttemptDAO();
  }

  /**
   * Can be used in cases when you only want the grade or exempt status.
   * 
   * @return DAOSupport<AttemptDetail> whose map leaves out the instructor notes and the feedback to the user
   */
  private synchronized DAOSupport<AttemptDetail> getOnlyGradeDAOSupport()
  {
    if(ONLY_GRADE == null)
    {
      DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
      map.removeMapping("instructorNotes");
      map.removeMapping("feedbackToUser");
      ONLY_GRADE = map;
    }
    return new DAOSupport<AttemptDetail>(ONLY_GRADE);
  }

  /**
   * @see blackboard.persist.impl.BaseDAO#getMap()
   */
  public DbObjectMap getMap()
  {
    return AnnotationMappingFactory.getMap(AttemptDetail.class);
  }

  /**
   * Override the persist method so you can detect if you are persisting a new object or modifying an old one.
   * Use this instead of getDAOSupport().persist().
   * 
   * @see blackboard.persist.dao.impl.DAOSupport#persist(blackboard.persist.IdentifiableObject)
   */
  @Override
  public void persist(AttemptDetail attemptDetail)
  {
    Id oldAttemptId = attemptDetail.getId();
    super.persist(attemptDetail);
    if(Id.isNewObject(oldAttemptId, attemptDetail.getId()))
    {
      GradeEventManager.Factory.getInstance().registerNewAttemptSaved(attemptDetail);
    }
  }

  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged, boolean notesChanged,
                                                boolean commentsChanged, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric,
                                                boolean contextUserIsGrader, boolean gradeChanged)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged, notesChanged, commentsChanged,
                                             lastViewedTime, gradedRubric, contextUserIsGrader, gradeChanged, false);
  }

  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey, boolean exemptChanged, boolean notesChanged,
                                                boolean commentsChanged, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric,
                                                boolean contextUserIsGrader, boolean gradeChanged,
                                                boolean trustAttemptStatus)
  {
    // reverting to the group grade takes the rubric evaluation of the group attempt
    if("revert_to_grp_grade".equals(eventKey))
    {
      gradedRubric = RubricExtractionHelper.Factory.getInstance().createGradedRubricRequestForGroupAttemptId(attempt.getGradebookItem().getId(), attempt.getGroupAttemptId());
    }
    return persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, commentsChanged, lastViewedTime, gradedRubric,
                              trustAttemptStatus, contextUserIsGrader, eventKey, gradeChanged, false);
  }

  /**
   * The status is taken as given and no history change flags are set, so an in-progress save
   * writes no history row.
   */
  public void persistAttemptInProgress(AttemptDetail attempt)
  {
    persistAttemptGradeHelper(attempt, false, false, false, null, null, true, false, null, false, false);
  }

  /**
   * Posting takes the status as given, the context user as the grader and the grade as changed,
   * and sets postingGrade so notes and feedback that are not empty are logged.
   */
  public void persistAttemptPosted(AttemptDetail attempt)
  {
    persistAttemptGradeHelper(attempt, false, false, false, null, null, true, true, null, true, true);
  }

  /**
   * @param attempt Attempt that should be persisted
   * @param exemptChanged true if the exempt field changed between what is currently in the DB and the new version
   * @param notesChanged true if instructor notes field changed between what is currently in the DB and the new version
   * @param commentsChanged true if feedback field changed between what is currently in the DB and the new version
   * @param lastViewedTime the time that this attempt has been viewed by the instructor/grader.
   * @param gradedRubric the rubric grading associated with this attempt. Can be null.
   * @return grade history date or 0 if nothing changed
   * @deprecated use the overload that also takes postingGrade
   */
  @Deprecated
  public long persistAttemptGradeHelper(AttemptDetail attempt, boolean exemptChanged, boolean notesChanged,
                                  boolean commentsChanged, Calendar lastViewedTime,
                                  CoreGradedRubricRequest gradedRubric, boolean trustAttemptStatus,
                                  boolean contextUserIsGrader, String eventKey, boolean gradeChanged)
  {
    return persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, commentsChanged, lastViewedTime,
      gradedRubric, trustAttemptStatus, contextUserIsGrader, eventKey, gradeChanged, false);
  }


  /**
   * @param attempt Attempt that should be persisted
   * @param exemptChanged true if the exempt field changed between what is currently in the DB and the new version
   * @param notesChanged true if instructor notes field changed between what is currently in the DB and the new version
   * @param commentsChanged true if feedback field changed between what is currently in the DB and the new version
   * @param lastViewedTime the time that this attempt has been viewed by the instructor/grader.
   * @param gradedRubric the rubric grading associated with this attempt. Can be null.
   * @return grade history date or 0 if nothing changed
   */
  public long persistAttemptGradeHelper(AttemptDetail attempt, boolean exemptChanged, boolean notesChanged,
                                  boolean commentsChanged, Calendar lastViewedTime,
                                  CoreGradedRubricRequest gradedRubric, boolean trustAttemptStatus,
                                  boolean contextUserIsGrader, String eventKey, boolean gradeChanged,
                                  boolean postingGrade)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Id userId = null;
    String ip = null;
    if(ctx != null)
    {
      userId = ctx.getUserId();
      ip = ctx.getIPAddress();
    }

    Id oldAttemptId = attempt.getId();

    // determine if we'll need to later on copy all of the group attempt files over to
    // the new attempt overrides

    boolean needsCopyOfGroupAttemptFiles = false;

    // The override check must run before the save: once the attempt is stored with the override,
    // isAttemptOverride would return true and the group files would never be copied.
    if(attempt.isGroupAttempt() && BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()))
    {
      // if this is a new object or if there was not previously an override, then the files need
      // to be copied over now
      needsCopyOfGroupAttemptFiles = !Id.isValid(attempt.getId()) ||
                                       !isAttemptOverride(attempt.getId());
    }

    // Feedback is always made public on this path, whatever value the caller set.
    attempt.setPublicFeedbackToUser(true);
    String textInput = attempt.getGrade();
    boolean attemptCleared = false;

    // Unless the caller vouches for the status, it is derived from the grade text: any text other
    // than "-" or "" completes the attempt, and "-" or "" clears the grade, score and status.
    if(!trustAttemptStatus)
    {
      if (!"-".equals(textInput) && !"".equals(textInput))
      {
        // a valid grade was entered, set it to completed
        attempt.setStatus(AttemptStatus.COMPLETED);
      }
      else
      {
        attempt.setStatus(AttemptStatus.NEEDS_GRADING);
        attempt.setScore(BigDecimal.ZERO);
        // If the grade was not already empty, this is a change worth notifying
        if(!"".equals(textInput))
        {
          gradeChanged = true;
        }
        attempt.setGrade("");
        attemptCleared = true;
      }
    }
    // The shared map is cloned because mappings are removed below for this save only; removing
    // them from the shared map would stop other saves from writing those columns.
    DbObjectMap map = (DbObjectMap)getDAOSupport().getMap().clone();

    // Without a group attempt Id the column is left out of the save, so a null Id never overwrites
    // a link already stored in the database.
    if(attempt.getGroupAttemptId() == null)
    {
      map.removeMapping("groupAttemptId");
    }
    // A mapping removed here means the column keeps its stored value, so callers must pass true
    // for every field they really changed.
    if(!exemptChanged)
    {
      // do not overwrite the exempt flag if it did not change
      map.removeMapping("exempt");
    }
    if(!notesChanged)
    {
      // do not overwrite instructor notes
      map.removeMapping("instructorNotes");

      // When a grade the user edited earlier is posted, notes that are not empty count as changed,
      // so they reach the grade history even though the column is not rewritten.
      if (postingGrade)
      {
        // This is posting a grade that was previously edited by the user. The change they made need to be logged to the grade history
        notesChanged = StringUtil.notEmpty(attempt.getInstructorNotes());
      }
    }
    else if (StringUtil.isEmptyEx(attempt.getInstructorNotes()))
    {
      // Otherwise if the notesChanged is true, we need to make sure that an empty String is not set to null on the entity
      // to distinguish the reset of the notes from an intermediate action on the attempt detail
       attempt.setInstructorNotes(new FormattedText("", FormattedText.Type.HTML));
      }
    
    if(!commentsChanged)
    {
      // do not overwrite FeedbackToUser
      map.removeMapping("feedbackToUser");

      if (postingGrade)
      {
        // This is posting a grade that was previously edited by the user. The change they made need to be logged to the grade history
        commentsChanged = StringUtil.notEmpty(attempt.getFeedBackToUser());
      }
    }
    else if (StringUtil.isEmptyEx(attempt.getFeedBackToUser()))
    {
      attempt.setFeedBackToUser(new FormattedText("", FormattedText.Type.HTML));
    }

    GradableItem gradableItem = attempt.getGradebookItem();
    boolean isAnonymous = false;
    boolean isDelegated = false;
    boolean isReconciled = true;
    Id delegatedGradingStagedRowId = null;

    AttemptStagedGrading stagedHolder = null;
    if (gradableItem != null)
    {
      isAnonymous = gradableItem.isAnonymousGrading();
      isDelegated = gradableItem.isDelegatedGrading();

      if(isDelegated)
      {
        ReconciliationMode reconMode = attempt.getReconciliationMode();
        if(reconMode == null)
        {
          isReconciled = false;
        }
        else
        {
          // Saving an attempt that already has a reconciliation mode needs the reconcile
          // privilege, and the save is refused before anything is written.
          if(!GradebookSecurityUtil.userCanReconcileGrades(ctx.getUserId(),gradableItem))
          {
            throw new PersistenceRuntimeException("Attempted to save a reconciled grade without the privilege to reconcile grades");
          }
          else if(attemptCleared)
          {
            // Clearing a grade should also clear the reconciliation
            attempt.setReconciliationMode(null);
            attempt.setOverrideStatus(BaseAttempt.OverrideStatus.NO_OVERRIDE);
          }
        }
      }

      // The staged holder should contain all information of attempt BEFORE we make changes
      if( isAnonymous ||
          (isDelegated && !isReconciled) )
      {
        stagedHolder = new AttemptStagedGrading();
        // stealAttemptValues moves the grading values into the staged holder, so the attempt row
        // saved next does not hold the grade entered under anonymous or unreconciled delegated
        // grading.
        stagedHolder.stealAttemptValues(attempt);
      }
      else
      {
        // not anonymous and no unreconciled delegated grading, so the attempt is not graded anonymously
        attempt.setGradedAnonymously(false);
      }
    }

    // save or update the AttemptDetail object
    new DAOSupport<AttemptDetail>(map).persist(attempt, new InsertProcedureQuery(map, attempt));

    // restore the stolen values and link the staged grading row to the saved attempt
    if(stagedHolder != null)
    {
      // After the attempt is saved it has an Id, so the staged row can now point at it; restoring
      // the values keeps the in-memory attempt complete for the history log and the later steps.
      stagedHolder.restoreStolenValues(attempt);
      stagedHolder.setRelatedAttemptId(attempt.getId());

      // Unreconciled delegated grading is checked before anonymity, so an item that is both
      // anonymous and delegated stores its grade in the grader's own staged row, flagged as graded
      // anonymously.
      if(isDelegated && !isReconciled)
      {
        // Grade saved by a delegated grader with a known user
        if(contextUserIsGrader && Id.isValid(userId))
        {
          // check if the user has already created a row
          AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(), userId);
          if(stagedRow == null)
          {
            stagedRow = prepareNeedsGradingStagedRow(attempt.getId(), userId);
          }

          stagedHolder.setFromExistingRow(stagedRow);
          stagedHolder.updateGradedDates();

          if(isAnonymous)
          {
            stagedHolder.setGradedAnonymously(true);
          }

          AttemptStagedGradingDAO.get().persist(stagedHolder);
          delegatedGradingStagedRowId = stagedHolder.getId();

          // Saving a grader's row can complete the last outstanding staged row for the attempt, so
          // reconciliation may start from here.
          handlePotentialStartOfReconciliation(attempt, gradableItem);
        }
        else
        {
          // make sure every delegated grader has a staged row for an attempt that still needs grading
          AttemptStatus attemptStatus = attempt.getStatus();
          if(attemptStatus.equals(AttemptStatus.NEEDS_GRADING) || attemptStatus.equals(AttemptStatus.NEEDS_MORE_GRADING))
          {
            createStagedGradingRowsForAttempt(attempt.getId(), attempt.getGradeId(), gradableItem.getId());
          }
        }
      }
      else if(isAnonymous)
      {
        // Anonymous grading without pending delegated grading: the grade is kept in the anonymous staged row
        AttemptStagedGrading anonRow = AttemptStagedGradingDAO.get().loadAnonymousRowByAttemptId(attempt.getId());

        stagedHolder.setFromExistingRow(anonRow);
        stagedHolder.updateGradedDates();
        stagedHolder.setPendingAnonymous(true);
        stagedHolder.setGradedAnonymously(true);

        AttemptStagedGradingDAO.get().persist(stagedHolder);
      }
      else
      {
        LogServiceFactory.getInstance().logError("Should never get here: !anon && !(isDelegated && !isReconciled) ? - not saving the staged grade - lost.");
      }
    }

    // Use the group attempt id, unless there is none or this attempt overrides the group feedback,
    // so that clearing the grade also clears the associated rubric evaluation.
    Id attemptId = attempt.getGroupAttemptId();
    if (!Id.isValid(attemptId) || 
        BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()))
    {
      attemptId = attempt.getId();
    }
    
    Id rubricEvalId = null;
    // A cleared grade removes the rubric evaluation. A failed delete is only logged, so the grade
    // is still cleared and the history is still written.
    if (attemptCleared)
    {
      try
      {
        RubricExtractionHelper.Factory.getInstance().deleteBaseAssociationEntityByEntityObjectId(attemptId);
      }
      catch (PersistenceException e)
      {
        LogServiceFactory.getInstance().logError("Failed to delete rubric evaluation", e);
      }
    }
    else if (gradedRubric != null)
    {
      Id evaluationEntityId = null;

      // A group rubric is saved against the staged group row when one exists, otherwise against
      // the group attempt, unless this attempt overrides the group feedback or is being reverted
      // to the group grade.
      if(attempt.isGroupAttempt() &&
          !BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()) &&
          !"revert_to_grp_grade".equals(eventKey))
      {
        // use separate data/table to save rubric group evaluations
        if(Id.isValid(attempt.getGroupAttemptStagedId()))
        {
          evaluationEntityId = attempt.getGroupAttemptStagedId();
        }
        else
        {
          evaluationEntityId = attempt.getGroupAttemptId();
        }
      }
      else if(stagedHolder != null)
      {
        evaluationEntityId = stagedHolder.getId();
      }
      else
      {
        evaluationEntityId = attemptId;
      }

      rubricEvalId = RubricExtractionHelper.Factory.getInstance().persistRubricEvaluation(
          gradedRubric, attempt.getScoreBigDecimal(), evaluationEntityId);
    }

    // The grade detail is recalculated from the saved attempt before the activity counts are reset
    // and before the history is logged.
    updateGrade(attempt.getId());
    resetAttemptActivityCounts(attempt, lastViewedTime);

    // This is for the case when you first override the feedback in a group attempt
    if(needsCopyOfGroupAttemptFiles)
    {
      GradebookPrivateDocumentStoreUtil.copyGroupAttemptFilesToAttempt(attempt.getGroupAttemptId(), attempt.getGroupAttemptStagedId(), attempt.getId(), delegatedGradingStagedRowId);
    }

    long historyDate = 0;

    AttemptStatus attemptStatus = attempt.getStatus();
    // In-progress statuses write no grade history, so the method returns 0 for them.
    if (attemptStatus.equals(AttemptStatus.IN_PROGRESS) || attemptStatus.equals(AttemptStatus.IN_MORE_PROGRESS))
    {
      //We don't need to log a record for this status.        
    }
    else
    {
      if(eventKey == null)
      {
        eventKey = "";
      }
      
      // A save that produced a delegated grader's staged row is logged under the delegate form of
      // the event key.
      if(Id.isValid(delegatedGradingStagedRowId))
      {
        eventKey = GradeHistoryEntry.convertEventToDelegateEvent(eventKey);
      }      
      // The anonymous subclass sends the history's gradebook-modified update through this DAO's
      // own method, using the attempt object, so subclasses overriding
      // updateGradebookModifiedSettingByAttempt are honoured.
      historyDate = new GradeHistoryDAO()
      {
        @Override
        protected void updateGradebookModifiedSettingByAttemptId(Id atId)
        {
          AttemptDAO.this.updateGradebookModifiedSettingByAttempt(attempt);
        }
      }.logAttemptChange(attempt, delegatedGradingStagedRowId, ip, userId,
          rubricEvalId,
          eventKey,
          GradeHistoryDAO.OperationType.PERSISTED,
          (gradeChanged) ? GradeHistoryDAO.OperationType.GRADE_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
          (commentsChanged) ? GradeHistoryDAO.OperationType.COMMENT_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
          (notesChanged) ? GradeHistoryDAO.OperationType.NOTE_MODIFIED : GradeHistoryDAO.OperationType.PERSISTED,
          (exemptChanged) ? GradeHistoryDAO.OperationType.EXEMPTED : GradeHistoryDAO.OperationType.PERSISTED,
          (isAnonymous ? GradeHistoryDAO.OperationType.GRADED_ANONYMOUSLY : GradeHistoryDAO.OperationType.PERSISTED),
          (isDelegated && !isReconciled ? GradeHistoryDAO.OperationType.DELEGATED_GRADER : GradeHistoryDAO.OperationType.PERSISTED));
    }

    if (attemptStatus.equals(AttemptStatus.COMPLETED))
    {
      // Only attempts outside a group can trigger de-anonymizing the item here.
      boolean deanon = !Id.isValid(attempt.getGroupAttemptId());

      // A delegated item reaches de-anonymizing and the end-of-reconciliation check only through
      // the "reconcile_grade" event. A plain delegated grading that is completed does neither.
      if(!isDelegated || "reconcile_grade".equals(eventKey))
      {
        if(deanon)
        {
          try
          {
            GradebookManagerFactory.getInstanceWithoutSecurityCheck().deanonymizeItemIfReleasable(gradableItem,true);
          }
          catch(BbSecurityException e)
          {
            LogServiceFactory.getInstance().logError("Failed to deanonymize item", e);
          }
        }

        if(isDelegated)
        {
          if(isReconciled)
          {
            // they actually reconciled this.
            // we have to make sure there aren't other reconciliations left
            handlePotentialEndOfReconciliation( gradableItem );
          }
        }
      }
    }

    // Make sure the cached item stat rows are refreshed.
    deleteCachedItemStatByAttemptId( attempt.getId() );

    // The new-attempt event fires only when the save assigned the first valid Id, and never on an
    // update.
    if (Id.isNewObject(oldAttemptId, attempt.getId()))
    {
      GradeEventManager.Factory.getInstance().registerNewAttemptSaved(attempt);
    }
    postAttemptGradeForGrade(attempt);

    return historyDate;
  }

  /**
   * Activity counts are reset only for completed attempts. The reset runs as a privileged action,
   * so it does not depend on the caller's permissions.
   */
  protected void resetAttemptActivityCounts(final AttemptDetail attempt, final Calendar since)
  {
    AttemptStatus attemptStatus = attempt.getStatus();
    if(attemptStatus.equals(AttemptStatus.COMPLETED))
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          InteractiveActivityManagerFactory.getInstance().resetActivityCounts(attempt, since);
          return null;
        }
      });
    }
  }

  protected void updateGradebookModifiedSettingByAttempt(AttemptDetail attempt)
  {
    GradeHistoryDAO.get().updateGradebookModifiedSettingByAttemptId(attempt.getId());
  }

  /**
   * Posts the attempt grades for the grade detail when the attempt is COMPLETED or when at least one attempt
   * of the grade detail has already been posted.
   */
  protected void postAttemptGradeForGrade(AttemptDetail attempt)
  {
    // A completed attempt always posts; any other status posts only once the grade already has at
    // least one posted attempt.
    boolean doPostAllReadyToPostAttempts = AttemptStatus.COMPLETED.equals(attempt.getStatus()) ||
        countAttemptsPostedForGrade(attempt.getGradeId()) > 0;
    if(doPostAllReadyToPostAttempts)
    {
      GradebookManagerFactory.getInstance().postAttemptGradeForGrade(attempt.getGradeId());
    }
  }

  protected void deleteCachedItemStatByAttemptId( Id attemptId )
  {
    CachedItemStatDAO.get().deleteByAttemptId( attemptId );
  }

  /**
   * Build and persist an AttemptReceipt and its associated AttemptReceiptUser(s) and AttemptReceiptFile(s) based on an
   * AttemptDetail.
   * 
   * @param attemptDetail
   *          AttemptDetail
   * @throws PersistenceRuntimeException
   *           if there is a problem persisting the receipt
   * @throws KeyNotFoundException
   *           if GradeDetail for AttemptDetail cannot be loaded
   * @throws PersistenceException
   *           if there is a problem loading the GradeDetail
   */
  public void persistAttemptReceipt(AttemptDetail attemptDetail) throws PersistenceRuntimeException,
      KeyNotFoundException, PersistenceException
  {
    GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
    CourseMembership cm = CourseMembershipDbLoader.Default.getInstance().loadById(gradeDetail.getCourseUserId());

    AttemptReceipt attemptReceipt = new AttemptReceipt(attemptDetail, gradeDetail.getGradableItem());

    CourseUserInformation courseUserInfo = CourseUserInformationDAO.get().getStudent(cm.getId());
    AttemptReceiptUser attemptReceiptUser = new AttemptReceiptUser(cm.getUserId(), courseUserInfo);
    attemptReceipt.setAttemptReceiptUsers(attemptReceiptUser);

    List<AttemptFile> attemptFiles = AttemptFileDbLoader.Default.getInstance().loadByAttemptId(attemptDetail.getId());

    if(attemptFiles != null)
    {
      List<AttemptReceiptFile> attemptReceiptFiles = new ArrayList<AttemptReceiptFile>();

      for(AttemptFile attemptFile : attemptFiles)
      {
        AttemptReceiptFile attemptReceiptFile = new AttemptReceiptFile(attemptFile);
        attemptReceiptFiles.add(attemptReceiptFile);
      }

      attemptReceipt.setAttemptReceiptFiles(attemptReceiptFiles);
    }

    AttemptReceiptDAO.get().persist(attemptReceipt);
  }

  /**
   * Build and persist an AttemptReceipt and its associated AttemptReceiptUser(s) and AttemptReceiptFile(s) based on an
   * GroupAttempt.
   * 
   * @param groupAttempt
   *          GroupAttempt
   * @throws PersistenceRuntimeException
   *           if there is a problem persisting the receipt
   * @throws KeyNotFoundException
   *           if the GradableItem or a GradeDetail cannot be loaded
   * @throws PersistenceException
   *           if there is a problem loading the GradeDetail
   */
  public void persistGroupAttemptReceipt(GroupAttempt groupAttempt) throws PersistenceRuntimeException,
      KeyNotFoundException, PersistenceException
  {
    GradableItem gradableItem = GradableItemDAO.get().loadById(groupAttempt.getGradableItemId());
    AttemptReceipt attemptReceipt = new AttemptReceipt(groupAttempt, gradableItem);

    List<AttemptReceiptUser> attemptReceiptUsers = new ArrayList<AttemptReceiptUser>();

    Collection<AttemptDetail> attempts = AttemptDAO.get().loadAttemptsByGroupAttempt(groupAttempt.getId());

    Id submitterId = groupAttempt.getUserId();

    CourseUserInformationDAO courseUserInformationDAO = CourseUserInformationDAO.get();

    for(AttemptDetail attemptDetail : attempts)
    {
      GradeDetail gradeDetail = GradeDetailDAO.get().loadById(attemptDetail.getGradeId());
      CourseMembership cm = CourseEnrollmentManagerFactory.getInstance().loadById(gradeDetail.getCourseUserId());
      CourseUserInformation courseUserInfo = courseUserInformationDAO.getStudent(cm.getId());

      Id userId = cm.getUserId();
      attemptReceiptUsers.add(new AttemptReceiptUser(userId, courseUserInfo, cm.getUserId().equals(submitterId)));
    }
    attemptReceipt.setAttemptReceiptUsers(attemptReceiptUsers);

    List<GroupAttemptFile> groupAttemptFiles = GroupAttemptFileDAO.get().loadByGroupAttemptId(groupAttempt.getId());
    List<AttemptReceiptFile> attemptReceiptFiles = new ArrayList<AttemptReceiptFile>();

    if(groupAttemptFiles != null)
    {
      for(GroupAttemptFile groupAttemptFile : groupAttemptFiles)
      {
        AttemptReceiptFile attemptReceiptFile = new AttemptReceiptFile(groupAttemptFile);
        attemptReceiptFiles.add(attemptReceiptFile);
      }
    }

    attemptReceipt.setAttemptReceiptFiles(attemptReceiptFiles);
    AttemptReceiptDAO.get().persist(attemptReceipt);
  }

  /**
   * Handle anything that might need to be done in the gradebook when this attempt is done reconciling.
   * If there aren't any other attempts that need reconciling, clear the appropriate grader notification
   * 
   */
  protected void handlePotentialEndOfReconciliation( GradableItem gradableItem )
  {
    long outstandingReconciliations = countOutstandingAttemptsNeedingReconciliation( gradableItem.getId(), gradableItem.isAnonymousGrading() );
    if( outstandingReconciliations==0 )
    {
      //clear the notification
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().deleteNeedsReconciliationNotification(gradableItem);
    }
  }

  /**
   * Count all of the attempts in the given column that still need to be reconciled.
   *  
   * @param gradableItemId
   * @param isAnonymous
   * @return the number of attempts needing reconciliation
   */
  public long countOutstandingAttemptsNeedingReconciliation(Id gradableItemId, boolean isAnonymous)
  {
    // Anonymous items use a separate query, chosen by the "_anon" suffix on the key. An empty
    // result counts as 0.
    String queryKey = "gradebook2/gradebook/gradebook.count_attempts_needing_reconciliation"+(isAnonymous?"_anon":"");
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryKey);
    query.setValue("gradableItemId", gradableItemId);
    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  /**
   * Handle anything that might need to be done in the gradebook when a delegated grader is starting the
   * reconciliation process.
   * Create the notification that can be viewed by anyone that has the privilege to perform, or delegate
   * an attempt grade reconciliation
   *
   */
  protected void handlePotentialStartOfReconciliation(AttemptDetail attempt, GradableItem gradableItem)
  {
    // Attempts that are part of a group are not handled here
    if(Id.isValid(attempt.getGroupAttemptId()))
    {
      return;
    }

    // If all of the staged grading rows for this student's attempt have been completed,
    // create a notification, or reconcile right away for an automatic reconciliation mode.

    if(AttemptStagedGradingDAO.get().isAllCompletedForAttempt(attempt.getId()))
    {
      ReconciliationMode autoRecon = gradableItem.getAutomaticReconciliationMode();
      // With no automatic mode, or a custom one, a person has to reconcile, so only a notification
      // is raised. Any other mode reconciles right away through the manager, which runs without a
      // security check.
      if(autoRecon == null || ReconciliationMode.CUSTOM.equals(autoRecon))
      {
        GradebookManagerFactory.getInstanceWithoutSecurityCheck().
          createOrUpdateNeedsReconciliationNotification(gradableItem);
      }
      else
      {
        String gradeTextInput="0";
        try
        {
          GradebookManagerFactory.getInstanceWithoutSecurityCheck().reconcileGrade( attempt.getId(), gradableItem, gradeTextInput,
              autoRecon, null, null, false );
        }
        catch ( BbSecurityException e )
        {
          //this should never fail since we are not checking the user anyway
        }
      }
    }
  }

  protected void createStagedGradingRowsForAttempt(Id attemptId, Id gradeDetailId, Id gradableItemId)
  {
    try
    {
      GradeDetail gradeDetail = GradeDetailDAO.get().loadById(gradeDetailId);
      Id studentCourseUserId = gradeDetail.getCourseUserId();
      createStagedGradingRowsForAttemptHelper(attemptId, studentCourseUserId, gradableItemId);
    }
    catch (KeyNotFoundException | PersistenceRuntimeException e)
    {
      LogServiceFactory.getInstance().logError("Failed to create staged grading rows",e);
    }
  }

  /**
   * A staged row is created only for graders who have none yet, so calling this again creates no
   * duplicates. A null grader list does nothing.
   */
  private void createStagedGradingRowsForAttemptHelper(Id attemptId, Id studentCourseUserId, Id gradableItemId)
  {
    List<Id> delegatedGraderUserIds = DelegatedGraderDAO.get().loadAllForColumnAndCourseUser(gradableItemId, studentCourseUserId);// user IDs of delegated graders

    if(delegatedGraderUserIds != null)
    {
      for(Id grader : delegatedGraderUserIds)
      {
        AttemptStagedGrading stagedRow = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attemptId, grader);

        if(stagedRow == null)
        {
          stagedRow = prepareNeedsGradingStagedRow(attemptId,grader);
          AttemptStagedGradingDAO.get().persist(stagedRow);
        }
      }
    }
  }

  /**
   * update score for given attempt, update column score if score changed due to column schema change
   * This should be triggered from scheme deletion or point-to-percentage conversion, not for regular grading
   * @param attempt
   */
  public void updateScoreForColumnSchemaChange(AttemptDetail attempt)
  {
    Id attemptId = attempt.getId();
    //set the score only
    JdbcQueryHelper query = new JdbcQueryHelper(
        "update attempt set score = ? where pk1 = ?");
    query.setBigDecimal(1, attempt.getScoreBigDecimal());
    query.setId(2, attemptId);
    query.execute();
    //update gradebook_grade.score
    updateGrade(attemptId);
  }

  /**
   * Sync the expected end date of the attempts.
   */
  public void syncExpectedEndDate()
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
      "assessment/assessment_db_specific/sync.expected.end.date");
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  protected AttemptStagedGrading prepareNeedsGradingStagedRow(Id attemptId, Id graderUserId)
  {
    AttemptStagedGrading stagedRow = new AttemptStagedGrading();
    stagedRow.setAttemptId( attemptId );
    stagedRow.setGraderUserId( graderUserId );
    stagedRow.setStatus(AttemptStatus.NEEDS_GRADING);
    return stagedRow;
  }

  /**
   * A missing row counts as not overridden.
   */
  public boolean isAttemptOverride(Id attemptId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select override_ind from attempt where pk1 = ?");
    query.setId(1, attemptId);
    query.executeQuery();
    try
    {
      if(!query.next())
      {
        return false;
      }

      return BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.getMappingKey().equals(
          query.getString(1));
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Check if the specific attempt is associated with a given group attempt
   * 
   * @param attemptId
   * @param groupAttemptId
   * @return
   */
  public boolean isAttemptAssociatedWithGroupAttempt(Id attemptId, Id groupAttemptId)
  {
    // Invalid Ids return false without querying. The query returns 1 when the row matches, and the
    // default 0 means no match.
    if(!Id.isValid(attemptId) || !Id.isValid(groupAttemptId))
    {
      return false;
    }

    JdbcQueryHelper query = new JdbcQueryHelper("select 1 from attempt where pk1 = ? and group_attempt_pk1 = ?");
    query.setId(1, attemptId);
    query.setId(2, groupAttemptId);
    return 0 != query.getFirstInt(0);
  }

  @Deprecated
  public long persistAttemptGradeWithHistoryLog(Id attemptId, Id gradeId,
                                                double score, String textInput)
  {
    return persistAttemptGradeWithHistoryLog(attemptId, gradeId, BigDecimal.valueOf(score), textInput);
  }

  public long persistAttemptGradeWithHistoryLog(Id attemptId, Id gradeId,
    BigDecimal scoreBD, String textInput)
  {
    // A missing attempt falls through to a new AttemptDetail with the given Id and grade Id.
    AttemptDetail attempt = null;

    if (Id.isValid(attemptId))
    {
      try
      {
        attempt = loadById(attemptId);

        // Grading a group member's attempt here always turns it into a grade and feedback
        // override.
        if(attempt.isGroupAttempt() &&
          !BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE.equals(attempt.getOverrideStatus()))
        {
          attempt.setOverrideStatus(BaseAttempt.OverrideStatus.GRADE_FEEDBACK_OVERRIDE);
        }
      }
      catch (KeyNotFoundException e)
      {
        // a new attempt is created below
      }
    }
    if (null == attempt)
    {
      attempt = new AttemptDetail();
      attempt.setId(attemptId);
      attempt.setGradeId(gradeId);
    }
    boolean feedbackChanged = false;
    boolean notesChanged = false;
    // "-" and "" clear the grade, unless the attempt is in progress, in which case the method
    // returns 0 and saves nothing. Clearing marks feedback and notes as changed so the reset is
    // stored and logged.
    if (textInput.equals("-") ||
        textInput.equals(""))
    {
      // In cases of clearing an attempt, or entering "-" for a grade
      //  the grade state should be set back to NEEDS_GRADING
      if (AttemptStatus.IN_PROGRESS.equals(attempt.getStatus()))
      {
        // we can never clear the grade if there's an attempt in-progress
        return 0;
      }

      // We set a flag and let persist set all the related rows and history
      attempt.setToClearAttemptState(true);
      feedbackChanged = true;
      notesChanged = true;
    }
    else
    {
      attempt.setStatus(AttemptStatus.COMPLETED);
      // A null score is stored as zero.
      attempt.setScore(scoreBD == null ? BigDecimal.ZERO : scoreBD);
      attempt.setGrade(textInput);
    }

    // A grade clears the exempt state, which is then logged to the history

    boolean exemptChanged =false;

    // Giving a grade removes an exemption, and the removal is logged as an exempt change.
    if(attempt.isExempt())
    {
      exemptChanged = true;
      attempt.setExempt(false);
    }

    // The status was set above, so it is trusted; the context user counts as the grader and the
    // grade as changed.
    return persistAttemptGradeHelper(attempt, exemptChanged, notesChanged, feedbackChanged, null, null, true, true, null, true, false);
  }

  /**
   * Adjust this attempt to reflect the gradebook_grade grade and score for an
   * single attempt
   * 
   * @param attemptId
   *          Id
   */
  public void updateGrade(Id attemptId)
  {
    // The stored procedure recalculates the grade detail from this attempt, and the cached stats
    // are then dropped so they match.
    SimpleProcedureQuery query = new SimpleProcedureQuery("update_gradebook_grade");
    query.addInputParameter(new IdMapping("attempt_pk1", AttemptDetail.DATA_TYPE, "attempt_pk1",
        Mapping.Use.INPUT, Mapping.Use.NONE, false), attemptId);
    this.getDAOSupport().execute(query);

    deleteCachedItemStatByAttemptId(attemptId);
  }

  /**
   * check if the attempt associated with group already. It could be extended to check if user belongs to any group
   * 
   * @param attemptId
   * @return
   */
  public boolean belongsToGroup(String attemptId)
  {
    AttemptDetail attempt;
    try
    {
      attempt = super.loadById(Id.generateId(AttemptDetail.DATA_TYPE, attemptId));

      return null != attempt.getGroupAttemptId();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static class AttemptByGraderRowHandler implements RowHandler
  {
    @Override
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      AttemptDetail row = new AttemptDetail();

      row.setGradeId(DbUtil.getId(rst, "gradebook_grade_pk1", GradeDetail.DATA_TYPE));
      row.setPublicFeedbackToUser(DbUtil.getBoolean(rst, "comment_public_ind", true));

      row.setAttemptDate(DbUtil.getCalendar(rst, "attempt_date", null));
      row.setExempt(DbUtil.getBoolean(rst, "exempt_ind", false));

      row.setGroupAttemptId(DbUtil.getId(rst, "group_attempt_pk1", GroupAttempt.DATA_TYPE));
      // basically used to determine if it's a group attempt

      row.setStudentComments(DbUtil.getString(rst, "student_comments", null));

      // A missing override indicator is read as "N".
      row.setOverrideStatus(BaseAttempt.OverrideStatus.getStatusByKey(DbUtil.getString(rst, "override_ind", "N")));
      row.setStudentSubmission(DbUtil.getFormattedText(rst, "student_submission",
          "text_format_type"));
      row.setShowStagedFeedbackMode(ShowStagedFeedbackMode.fromDbValue(rst
          .getString("show_staged_feedback")));
      row.setGrade(rst.getString("grade"));
      // A null score is read as zero.
      row.setScore(DbUtil.getBigDecimal(rst, "score", BigDecimal.ZERO,true));
      row.setInstructorNotes(DbUtil.getFormattedText(rst, "instructor_notes",
          "notes_format_type"));
      row.setFeedBackToUser(DbUtil.getFormattedText(rst, "instructor_comments",
          "feedback_format_type"));
      row.setCreationDate(DbUtil.getCalendar(rst, "date_added", null));
      row.setDateModified(DbUtil.getCalendar(rst, "date_modified", null));
      row.setFirstGradedDate(DbUtil.getCalendar(rst, "first_graded_date", null));
      row.setLastGradedDate(DbUtil.getCalendar(rst, "last_graded_date", null));
      row.setStatus(AttemptStatus.fromDbValue(rst.getString("status")));
      row.setGradedAnonymously(DbUtil.getBoolean(rst, "graded_anonymously_ind", false));
      row.setReconciliationMode(ReconciliationMode.fromDbValue(rst.getString("reconciliation_mode")));
      row.setId(DbUtil.getId(rst, "pk1", AttemptDetail.DATA_TYPE));
      row.setExpectedEndDate(DbUtil.getCalendar(rst, "expected_end_date", null));
      
      return row;

    }
  }
  
  /**
  * Return a GradeDetail's AttemptDetail list for a grader
  *
  * @param gradeId Id
  * @param graderUserId Id
  * @return List<AttemptDetail>
  */
 public List<AttemptDetail> getAttemptsByGradeAndGrader(Id gradeId, Id graderUserId)
 {

   ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.getAttemptsForGrader");

   query.setValue("gradeId", gradeId);
   query.setValue("grader_user_id", graderUserId);
   
   RowHandler handler = new AttemptByGraderRowHandler();
   query.setRowHandler(handler);

   try
   {
     query.run();
   }
   catch(PersistenceException e)
   {
     throw new PersistenceRuntimeException(e);
   }

   return new QueryLoader<AttemptDetail>().getResults(query);

 }

  /**
   * Return a GradeDetail's AttemptDetail list
   * 
   * @param gradeId
   *          Id
   * @return List<AttemptDetail>
   */
  public List<AttemptDetail> getAttemptsOrderedByDate(Id gradeId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    q.addOrderBy("attemptDate", true);

    return getDAOSupport().loadList(q);
  }

  /**
   * Get the last attempt for a GradeDetail
   * 
   * @param gradeId
   * @return
   */
  public AttemptDetail getLastAttemptByGradeId(Id gradeId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(),
        "a");
    query.setSingleObject(true);
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.Inner,
        GradeDetailDAO.get().getMap(), "g", "lastAttemptId", "id", false);
    Criteria joinCriteria = join.getCriteria();
    joinCriteria.add(joinCriteria.createBuilder("g").equal("id", gradeId));
    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }

  public Id getLastAttemptId(Id itemId, Id courseMembershipId)
  {
    // Ordering by attempt_date descending and limiting the result to one row gives the most recent
    // attempt, or no Id if the member has none for this item.
    String sql = "select a.pk1 from attempt a join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 where "
        + "g.course_users_pk1=? and g.gradebook_main_pk1=? order by a.attempt_date desc";

    DbTypeLimit dbTypeLimit = BbDatabase.getDefaultInstance().getType().getLimit();
    MaxResultLimitedSql limitSql = dbTypeLimit.limitMaximumResults(sql, 1);

    JdbcQueryHelper query = new JdbcQueryHelper(limitSql.getLimitedSql());

    // Some databases want the row limit bound before the filter values and others after it, so the
    // position of each parameter depends on shouldBindFirst; the limit value is 1 in both cases.
    int index = 1;
    if(limitSql.shouldBindFirst())
    {
      query.setInt(index, 1);
      index++;
    }

    query.setId(index++, courseMembershipId);
    query.setId(index++, itemId);

    // The limit is bound after the two filter values only when it was not already bound first, so
    // exactly one of the two branches ever sets it.
    if(!limitSql.shouldBindFirst())
    {
      query.setInt(index, 1);
    }
    
    return query.getFirstId(AttemptDetail.DATA_TYPE);
  }

  public List<Id> getExemptedAttemptIds(Id gradeId)
  {

    String sql = "select pk1 from attempt where exempt_ind = 'Y' and gradebook_grade_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);
    List<Id> attemptIds = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while(query.next())
      {
        attemptIds.add(query.getId(1, FullAttempt.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }
    return attemptIds;
  }

  /**
   * Load a single AttemptDetail by Id.
   * 
   * @param attemptId
   * @return
   * @throws PersistenceRuntimeException
   * @throws KeyNotFoundException
   */
  @Override
  public AttemptDetail loadById(Id attemptId) throws PersistenceRuntimeException, KeyNotFoundException
  {
    return super.loadById(attemptId);
  }
  
  /**
   * Loads an AttemptDetail together with its GradeDetail and GradableItem in one query.
   * The loaded GradeDetail and GradableItem are returned by the attempt and the grade detail instead of being
   * loaded again.
   * @param courseId course Id
   * @param gradableItemId gradable item Id, used as criteria when valid
   * @param attemptId attempt Id
   * @return the AttemptDetail, or null if none was found
   */
  public AttemptDetail loadById(final Id courseId, final Id gradableItemId, final Id attemptId)
  {
    // The array is shared by the row transform and the overridden getters: slot 0 holds the
    // attempt, slot 1 the grade detail, slot 2 the gradable item. The attempt and its grade detail
    // return the joined objects instead of loading them again.
    final Object[] results = new Object[3];
    
    SimpleJoinQuery query = new SimpleJoinQuery( new DbObjectMapWrapper(AnnotationMappingFactory.getMap(AttemptDetail.class)) {
      @Override
      public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
      {
        return new AttemptDetail()
        {
          @Override
          public GradeDetail retrieveGradeDetail()
          {
            return (GradeDetail)results[1];
          }
        };
      }

      @Override
      public DbUnmarshaller getUnmarshaller(String tableAlias) {
        return new DbBbObjectMapUnmarshaller(this, tableAlias);
      }
    }, "a") {
      @Override
      protected Object transformRow(List<Object> objects)
      {
        AttemptDetail attempt = (AttemptDetail)objects.get(0);
        results[0] = attempt;        
        results[1] = objects.get(1);
        results[2] = objects.get(2);

        return attempt;
      }
    };
    
    DbObjectMap gradeDetailMap = new DbObjectMapWrapper(AnnotationMappingFactory.getMap(GradeDetail.class)) {
      @Override
      public Object newObjectInstance(ResultSet rst, String strTableAlias) throws SQLException, PersistenceException
      {
        return new GradeDetail()
        {
          @Override
          public GradableItem getGradableItem()
          {
            return (GradableItem)results[2];
          }
        };
      }

      @Override
      public DbUnmarshaller getUnmarshaller(String tableAlias) {
        return new DbBbObjectMapUnmarshaller(this, tableAlias);
      }
    };
    
    SimpleJoinQuery.Join gradeJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, gradeDetailMap, "gd", "id", "gradeId", true);
    // The gradable item filter is added only for a valid primary key Id; without it the attempt is
    // still limited by its Id and the course.
    if (Id.isValidPkId(gradableItemId))
    {
      // use the gradable item as criteria, thereby limiting the size of the return results
      gradeJoin.getCriteria().add(gradeJoin.getCriteria().equal("gradableItemId", gradableItemId));
    }
    
    SimpleJoinQuery.Join columnJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, new DbObjectMapDelegate(AnnotationMappingFactory.getMap(GradableItem.class)), "g", "id", "gd", "gradableItemId", true);
    columnJoin.getCriteria().add(columnJoin.getCriteria().equal("courseId", courseId));
    
    query.getCriteria().add( query.getCriteria().equal("id", attemptId) );
    
    // If the attempt is not in the given course, or not under the given item, the result is null
    // and no exception is thrown.
    return getDAOSupport().loadList(query).stream().findFirst().orElse(null);
  }

  /**
   * Return a list of AttemptDetail objects from a list of attempt Ids.
   * 
   * @param attemptIds
   * @return
   * @throws PersistenceRuntimeException
   */
  public List<AttemptDetail> loadByIds(Id[] attemptIds) throws PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), "a");
    Criteria criteria = query.getCriteria();
    CriterionBuilder builder = criteria.createBuilder("a");
    criteria.add(builder.in("id", (Object[])attemptIds));

    return getDAOSupport().loadList(query);
  }
  
  /**
  * Return the number of AttemptDetail that belongs or tied to a group
  *
  * @param groupAttemptId Id
  * @return int
  */
 public int loadAttemptCountWithGroupAttemptId(Id groupAttemptId) throws PersistenceRuntimeException
 {
   String sql = "select count(group_attempt_pk1) from attempt where group_attempt_pk1 = ?";
   JdbcQueryHelper query = new JdbcQueryHelper(sql);
   query.setId(1, groupAttemptId);
   try
   {
     query.executeQuery();
     // -1 means the count query returned no row, which is different from a count of 0.
     return query.next() ? query.getInt(1) : -1;
   }
   finally
   {
     query.close();
   }

 }

  /**
   * Return the number of unique submissions for an item.
   * 
   * @param gradableItemId
   * @return
   * @throws PersistenceRuntimeException
   */
  public int getNumberOfUniqueSubmissions(Id gradableItemId) throws PersistenceRuntimeException
  {
    String sql = "select count(distinct a.gradebook_grade_pk1) from attempt a JOIN gradebook_grade g on "
        + "a.gradebook_grade_pk1 = g.pk1 where g.gradebook_main_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    try
    {
      query.executeQuery();
      return query.next() ? query.getInt(1) : -1;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Return the number of unique group submissions for an item.
   * 
   * @param gradableItemId
   * @return
   * @throws PersistenceRuntimeException
   */
  public int getNumberOfUniqueGroupSubmissions(Id gradableItemId) throws PersistenceRuntimeException
  {
    String sql = "select count(distinct groups_pk1) from group_attempt where gradebook_main_pk1 = ?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    try
    {
      query.executeQuery();
      return query.next() ? query.getInt(1) : -1;
    }
    finally
    {
      query.close();
    }
  }

  /**
   * Return the number of submissions of a delegated item that need the given grader.
   * 
   * @param gradableItemId
   * @param graderUserId
   * @return
   * @throws PersistenceRuntimeException
   */
  public long getNumberOfSubmissionsForDelegatedItem(Id gradableItemId, Id graderUserId)
      throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.count_attempts_needing_delegated_user");
    query.setValue("gradableItemId", gradableItemId);
    query.setValue("graderUserId", graderUserId);
    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  /**
   * Return the number of group submissions of a delegated item that need the given grader.
   * 
   * @param gradableItemId
   * @param graderUserId
   * @return
   * @throws PersistenceRuntimeException
   */
  public long getNumberOfSubmissionsForGroupDelegatedItem(Id gradableItemId, Id graderUserId)
      throws PersistenceRuntimeException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.count_group_attempts_needing_delegated_user");
    query.setValue("gradableItemId", gradableItemId);
    query.setValue("graderUserId", graderUserId);
    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  /**
   * Load the AttemptDetail using GradeDetail and GroupAttempt Ids.
   * 
   * @param gradeId
   * @param groupAttemptId
   * @return
   * @throws KeyNotFoundException
   */
  public AttemptDetail getAttemptByGradeAndGroup(Id gradeId, Id groupAttemptId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {

    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("gradeId", gradeId);
    q.addWhere("groupAttemptId", groupAttemptId);

    return getDAOSupport().load(q);
  }

  /**
   * Get the attempt for the given attemptId if given attempt counts toward grade otherwise get latest counted attempt
   * along with countsTowardGrade flag updated
   * 
   * @param attemptId
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceRuntimeException
   */
  public AttemptDetail getAttemptWithCountsTowardGrade(Id attemptId) throws KeyNotFoundException,
      PersistenceRuntimeException
  {

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_attempt_with_counts_toward_grade", getDAOSupport().getMap());
    query.setValue("attemptId", attemptId);
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery innerQuery, ResultSet rst) throws SQLException, PersistenceException
      {
        // The mapped columns are read by the query's unmarshaller; counts_toward_grade is true
        // only when it is 'Y'.
        AttemptDetail attempt = (AttemptDetail)((ExternalSelectQuery) innerQuery).getUnmarshaller().unmarshall();
        attempt.setCountsTowardGrade(DbUtil.getChar(rst, "counts_toward_grade") == 'Y');
        return attempt;
      }
    });

    return getDAOSupport().load(query);
  }

  /**
   * Delete an individual attempt and then reset the grade for grade detail.
   * 
   * @param attemptId
   *          attempt id
   */
  public void deleteIndividualAttemptOfGroupAttemptById(Id attemptId) throws PersistenceRuntimeException
  {
    deleteIndividualAttemptOfGroupAttemptById(attemptId, AttemptStatus.IN_PROGRESS);
  }

  /**
   * Delete an individual attempt and then reset the grade for grade detail.
   * 
   * @param attemptId
   *          attempt id
   */
  public void deleteIndividualAttemptOfGroupAttemptById(Id attemptId, AttemptStatus allowStatus)
      throws PersistenceRuntimeException
  {
    AttemptDetail attempt;
    try
    {
      attempt = loadById(attemptId);
      if(!attempt.isGroupAttempt())
      {
        throw new PersistenceRuntimeException("Should only delete the attempt that associated with group attempt");
      }
      // Only attempts whose status value is not above allowStatus may be deleted; by default that
      // limit is IN_PROGRESS.
      if(attempt.getStatus().getDbIntValue() > allowStatus.getDbIntValue())
      {
        throw new PersistenceRuntimeException(
            "Should only delete the attempt which status is not higher than " + allowStatus.getXmlName());
      }
      // we still need to delete the cached_item_stat in this case
      deleteCachedItemStatByAttemptId(attemptId);

      SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
      query.addWhere("id", attemptId);
      getDAOSupport().execute(query);

      // The grade detail is recalculated after the delete, so it no longer counts the removed
      // attempt.
      GradeDetailDAO.get().updateGrade(attempt.getGradeId());
    }
    catch(KeyNotFoundException e)
    {
      // the individual attempt which needs to be deleted does not exist
    }
  }

  /**
   * @see blackboard.persist.dao.impl.SimpleDAO#deleteById(blackboard.persist.Id)
   */
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    deleteCachedItemStatByAttemptId(id);

    DeleteProcedureQuery query = new DeleteProcedureQuery(getDAOSupport().getMap());
    query.addParameter("id", id);
    getDAOSupport().execute(query);
  }
  
  /**
   * @param id
   * @param logDelete
   * @throws PersistenceRuntimeException
   */
  public void deleteById(final Id id, boolean logDelete) throws PersistenceRuntimeException
  {
    if (logDelete)
    {
      this.deleteById(id);
    }
    else
    {
      deleteCachedItemStatByAttemptId(id);

      // delete without logging the deletion
      StoredProcedureQuery query = new StoredProcedureQuery("attempt_rm", new String[] { "p1", "log_delete" })
      {
        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException
        {
          Bb5Util.setId(stmt, 1, id);
          DbUtil.setChar(stmt, 2, 'N');
        }
      };
        
      getDAOSupport().execute(query);
    }    
  }
  
  /**
   * @param groupAttemptId
   * @param logDelete
   * @throws PersistenceRuntimeException
   */
  public void deleteByGroupAttemptId(final Id groupAttemptId, boolean logDelete) throws PersistenceRuntimeException
  {
    String[] params = new String[] {"group_attempt_pk1","log_delete"};
    StoredProcedureQuery query = new StoredProcedureQuery("attempt_rm", params)
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        Bb5Util.setId(stmt, 1, groupAttemptId);
        // log_delete is 'Y' only when logDelete is true.
        DbUtil.setChar(stmt, 2, logDelete?'Y':'N');
      }
    };

    getDAOSupport().execute(query);
  }

  /**
   * Returns all the attempt ids that are associated with the gradable item or its associated object
   * 
   * @param id
   *          is the id of one of: gradable item, QTI assessment object, course content
   * @return
   * @throws IllegalArgumentException
   *           if the id is not one  the type supported
   */
  public List<Id> getNonStudentAttemptIds(Id id) throws IllegalArgumentException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.nonStudentAttemptsForColumn");
    // The Id type decides which column filter the query uses; a type other than these three is
    // rejected before the query runs.
    boolean usingItemPk1           = GradableItem.DATA_TYPE.equals(id.getDataType());
    boolean usingQtiAsiDataPk1     = "blackboard.data.qti.asi.AsiObject".equals( id.getDataType().toString() );
    boolean usingCourseContentsPk1 = Content.DATA_TYPE.equals(id.getDataType());
    
    query.setVariable("usingItemPk1", usingItemPk1);
    query.setVariable("usingQtiAsiDataPk1", usingQtiAsiDataPk1);
    query.setVariable("usingCourseContentsPk1", usingCourseContentsPk1);
    
    if(!usingItemPk1 && !usingQtiAsiDataPk1 && !usingCourseContentsPk1 )
    {
      throw new IllegalArgumentException("not supported types for erasing by attempt: " + id.getDataType());
    }

    query.setValue( "column_id", id);
      
    query.setRowHandler(new RowHandler()
    {
      @Override
      public Object processRow(SelectQuery inquery, ResultSet rst) throws SQLException, PersistenceException
      {
        return Id.toId(AttemptDetail.DATA_TYPE,rst.getLong(1));
      }
    });
    getDAOSupport().execute( query );
    return query.getResults();
  }

  /**
   * The map is built lazily. The null check is not synchronized, but initializeAttemptTypeMap
   * checks again under its lock, so it is only filled once.
   */
  private String getAttemptTypeColumn(AttemptManager.AttemptSelectionOption type)
  {
    if(ATTEMPT_TYPE_MAP == null)
    {
      initializeAttemptTypeMap();
    }
    return ATTEMPT_TYPE_MAP.get(type);
  }

  /**
   * All-attempts and by-date options read the attempt's own pk1; the other options read the
   * matching per-grade attempt column.
   */
  private static synchronized void initializeAttemptTypeMap()
  {
    if(ATTEMPT_TYPE_MAP == null)
    {
      ATTEMPT_TYPE_MAP = new HashMap<AttemptManager.AttemptSelectionOption, String>();
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.LASTATTEMPT, "last_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.FIRSTATTEMPT, "first_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.HIGHESTATTEMPT, "highest_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.LOWESTATTEMPT, "lowest_attempt_pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.ALLATTEMPTS, "pk1");
      ATTEMPT_TYPE_MAP.put(AttemptManager.AttemptSelectionOption.BYDATE, "pk1");
    }
  }

  private String getAttemptQuery(AttemptManager.AttemptSelectionOption type)
  {
    if(AttemptManager.AttemptSelectionOption.ALLATTEMPTS == type)
    {
      return "gradebook2/gradebook/gradebook.get_item_attempt_ids";
    }
    else if(AttemptManager.AttemptSelectionOption.BYDATE == type)
    {
      return "gradebook2/gradebook/gradebook.get_item_attempt_ids_between_dates";
    }
    else
    {
      return "gradebook2/gradebook/gradebook.get_grade_attempt_ids";
    }
  }

  /**
   * Builds a map with GradeDetail ID as the key and list of ATTEMPTS of that GradeDetail ID as value
   * 
   * @param gradableItemId
   *          The Id of the gradable item to use for fetching the attempts
   * @return a map of grade Ids against the list of attempts
   */
  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId)
  {
    return getAttemptsByGradeForItem(gradableItemId, null);
  }

  /**
   * Builds a map with GradeDetail ID as the key and list of ATTEMPTS of that GradeDetail ID as value
   * 
   * @param gradableItemId
   *          The Id of the gradable item to use for fetching the attempts
   * @param statusList
   *          The list of AttemptStatus values that the returned set of AttemptDetail objects should have. If null or
   *          empty, attempts are not filtered by status.
   * @return a map of grade Ids against the list of attempts
   */
  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId, List<AttemptStatus> statusList)
  {
    return getAttemptsByGradeForItem(gradableItemId, statusList, null);
  }

  /**
   * Builds a map with GradeDetail ID as the key and list of ATTEMPTS of that GradeDetail ID as value
   * 
   * @param gradableItemId
   *          The Id of the gradable item to use for fetching the attempts
   * @param statusList
   *          The list of AttemptStatus values that the returned set of AttemptDetail objects should have. If null or
   *          empty, attempts are not filtered by status.
   * @param readyToPost - When true only attempts which are ready to post will be returned.  
   *                             If set False only attempts which are not ready to post will be returned.  If null,
   *                             ignored and all attempts will be returned that satisfy other criteria.
   * @return a map of grade Ids against the list of attempts
   */
  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId, List<AttemptStatus> statusList,
                                                                Boolean readyToPost)
  {
  
    return getAttemptsByGradeForItem(gradableItemId, statusList, readyToPost, null);
  }

  
  /**
   * Builds a map with GradeDetail ID as the key and list of ATTEMPTS of that GradeDetail ID as value
   * 
   * @param gradableItemId
   *          The Id of the gradable item to use for fetching the attempts
   * @param statusList
   *          The list of AttemptStatus values that the returned set of AttemptDetail objects should have. If null or
   *          empty, attempts are not filtered by status.
   * @param readyToPost - When true only attempts which are ready to post will be returned.  
   *                             If set False only attempts which are not ready to post will be returned.  If null,
   *                             ignored and all attempts will be returned that satisfy other criteria.
   * @param includeNotesAndFeedback - if true, will include all attempt data        
   * @return a map of grade Ids against the list of attempts
   */
  public Map<Id, List<AttemptDetail>> getAttemptsByGradeForItem(Id gradableItemId, List<AttemptStatus> statusList,
                                                                Boolean readyToPost,  Boolean includeNotesAndFeedback)
  {
    // Notes and feedback are loaded only when explicitly requested as true; null or false uses the
    // reduced map.
    DAOSupport<AttemptDetail> daoSupport = (includeNotesAndFeedback!=null && includeNotesAndFeedback) ? getDAOSupport() : getOnlyGradeDAOSupport();
    
    SimpleJoinQuery q = new SimpleJoinQuery(daoSupport.getMap(), "a");
    q.addJoin(SimpleJoinQuery.JoinType.Inner, GradeDetailDAO.get().getMap(), "g", "id", "gradeId", false);
    Criteria c = q.getCriteria();
    c.add(c.createBuilder("g").equal("gradableItemId", gradableItemId));
    q.setSingleObject(true);
    
    // A null or empty status list adds no status filter, and a null readyToPost adds no posting
    // filter.
    if(CollectionUtils.notEmpty(statusList))
    {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.in("status", statusList.toArray()));
    }
    
    if(readyToPost != null)
    {
      CriterionBuilder cb = c.createBuilder();
      c.add(cb.equal("ready_to_post_ind", readyToPost));  
    }

    Map<Id, List<AttemptDetail>> results = new HashMap<Id, List<AttemptDetail>>();
    for (AttemptDetail ad : daoSupport.loadList(q))
    {
      Id gradeId = ad.getGradeId();
      
      List<AttemptDetail> attempts;
      if (results.containsKey(gradeId))
      {
        attempts = results.get(gradeId);
      }
      else
      {
        results.put(gradeId, attempts = new ArrayList<AttemptDetail>());
      }
      attempts.add(ad);
    }
    return results;
  }
  
  public List<AttemptDetail> getAttemptsToPostForItem(Id gradableItemId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.load_attempts_to_post_for_item");
    query.addMap(getDAOSupport().getMap());
    query.setValue("itemId", gradableItemId);
    
    
    try
    {
      final GradableItem item = GradableItemDAO.get().loadById(gradableItemId);
      List<AttemptDetail> attempts = getDAOSupport().loadList(query);
      
      // The grade details are loaded in one batch, only the first time any attempt asks for one,
      // and are then shared by all attempts of the item.
      Supplier<Map<Id, GradeDetail>> grades = Suppliers.memoize(() ->
        GradeDetailDAO.get().loadByIds(
          attempts.stream().map(AttemptDetail::getGradeId).collect(Collectors.toList()))
        .stream().collect(Collectors.toMap(AbstractIdentifiable::getId, Functions.identity())));
      attempts.forEach(at -> {
        at.setGradableItem(item);
        at.overrideGradeDetailSupplier(() -> grades.get().get(at.getGradeId()));
      });
      
      return attempts;
    }
    catch (KeyNotFoundException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    
  }

  public List<AttemptDetail> getAttemptsToPostForGrade(Id gradeId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.load_attempts_to_post_for_grade");
    query.addMap(getDAOSupport().getMap());
    query.setValue("gradeId", gradeId);
    return getDAOSupport().loadList(query);
  }

  public long countAttemptsPostedForGrade(Id gradeId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.count_attempts_posted_for_grade");
    query.setValue("gradeId", gradeId);

    return ExternalQueryPatterns.getFirstLong(query, 0L);
  }

  public Map<Id,Long> countAttemptsPostedForGradeByCourseMembership(Id courseMembershipId)
  {
    final ImmutableMap.Builder<Id,Long> builder = new ImmutableMap.Builder<Id,Long>();
    
    // The transform writes each grade's count into the builder and returns null, so the result
    // comes only from the builder.
    SimpleJoinQuery query = new SimpleJoinQuery(
        new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GradeDetail.class)), "g") {
          @Override
          protected Object transformRow(List<Object> objects)
          {
            GradeDetail grade = (GradeDetail) objects.get(0);
            Integer count = (Integer) objects.get(1);
            builder.put(grade.getId(), count.longValue());
            return null;
          }
    };
    // A left outer join keeps grades with no matching attempts. Only attempts that are not exempt
    // and whose status is above NEEDS_GRADING are counted.
    SimpleJoinQuery.Join join = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, 
        new FilteredDbObjectMap(AnnotationMappingFactory.getMap(AttemptDetail.class)) {
          CountMapping cnt = new CountMapping("a", super.getMappingList().get(0));

          @Override
          public ArrayList<Mapping> getMappingList()
          {
            return new ArrayList<Mapping>(Arrays.asList(cnt));
          }
          @Override
          public DbUnmarshaller getUnmarshaller(final String tableAlias) {
            return new DbUnmarshaller() {
              Container _container;
              ResultSet _rst;

              @Override
              public void init(Container container, ResultSet rst) {
                _container = container;
                _rst = rst;
              }

              @Override
              public Object unmarshall() throws SQLException, PersistenceException {
                return cnt.unmarshall(_container, _rst, "a");
              }
            };
          }
        }, "a", "gradeId", "id", true);
    join.getCriteria().add(join.getCriteria().equal("exempt", false));
    join.getCriteria().add(join.getCriteria().greaterThan("status", AttemptStatus.NEEDS_GRADING));

    query.getCriteria().add(query.getCriteria().equal("courseUserId", courseMembershipId));

    query.getGroupBy().add("id");
    
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return builder.build();
  }
  
  /**
   * @param itemId
   * @param type
   * @param courseId
   * 
   * @return list of student attempt ids for the item in the course
   */
  public List<Id> getStudentAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_student_item_attempt_ids");
    query.setResultHandler(new AttemptIdResultHandler(type));
    query.setValue("item_id", itemId);
    query.setValue("course_id", courseId);
    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return query.getResults();
  }

  /**
   * Get attempt ids for tests without preview course memberships included
   * 
   * @param itemId
   * @param type
   * @param courseId
   * 
   * @return list of attempt ids for all courseMemberships, excluding preview course memberships
   */
  public List<Id> getStudentAttemptIdsExcludePreviewer(Id itemId, AttemptManager.AttemptSelectionOption type, Id courseId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "gradebook2/gradebook/gradebook.get_student_item_attempt_ids_exclude_previewer");
    query.setResultHandler(new AttemptIdResultHandler(type));
    query.setValue("item_id", itemId);
    query.setValue("course_id", courseId);
    query.setValue("registry_key", (Object)"preview.owner.user.id");
    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return query.getResults();
  }

  public List<Id> getAttemptIds(Id itemId, AttemptManager.AttemptSelectionOption type, Calendar startDate, Calendar endDate)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(getAttemptQuery(type));
    query.setResultHandler(new AttemptIdResultHandler(type));
    query.setValue("item_id", itemId);
    if(null != startDate)
    {
      query.setValue("start_date", new Timestamp(startDate.getTime().getTime()));
    }
    if(null != endDate)
    {
      query.setValue("end_date", new Timestamp(endDate.getTime().getTime()));
    }
    try
    {
      query.run();
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
    return query.getResults();
  }

  /**
   * Collects the attempt ids from the column that matches the given attempt selection option.
   */
  class AttemptIdResultHandler implements ResultHandler
  {
    private String _type = null;

    public AttemptIdResultHandler(AttemptManager.AttemptSelectionOption type)
    {
      _type = getAttemptTypeColumn(type);
    }

    @Override
    public List<Object> processResults(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      List<Object> lst = new ArrayList<Object>();
      while(rst.next())
      {
        long attemptId = rst.getLong(_type);
        // A null in the selected column skips the row instead of producing an Id of 0.
        if(!rst.wasNull())
        {
          lst.add(Id.generateId(AttemptDetail.DATA_TYPE, attemptId));
        }
      }
      return lst;
    }
  }

  public Collection<AttemptDetail> loadAttemptsByGroupAttempt(Id groupAttemptId)
  {
    SimpleSelectQuery q = new SimpleSelectQuery(getDAOSupport().getMap());
    q.addWhere("groupAttemptId", groupAttemptId);
    return getDAOSupport().loadList(q);
  }

  public List<Id> getAttemptsByGroupAndStatus(Id groupAttemptId, AttemptStatus status)
  {
    String sql = "select pk1 from attempt where group_attempt_pk1 = ? and status = ? ";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, groupAttemptId);
    query.setInt(2, status.getDbIntValue());
    List<Id> attempts = new ArrayList<Id>();
    try
    {
      query.executeQuery();
      while(query.next())
      {
        attempts.add(query.getId(1, AttemptDetail.DATA_TYPE));
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }

  public List<AttemptInfo> getAttemptInfos(Id gradableItemId, AttemptStatus status)
  {
    String sql = "select a.pk1, g.course_users_pk1, a.status, a.date_added, a.attempt_date, a.score " +
        "from attempt a " +
        "     join gradebook_grade g ON a.gradebook_grade_pk1 = g.pk1 " +
        "     where gradebook_main_pk1 = ? ";
    if(null != status)
    {
      sql += "and a.status=?";
    }
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    if(null != status)
    {
      query.setInt(2, status.getDbIntValue());
    }
    try
    {
      List<AttemptInfo> result = new ArrayList<AttemptInfo>();
      while(query.next())
      {
        result.add(new AttemptInfo(query.getId(1, AttemptDetail.DATA_TYPE),query.getId(2, CourseMembership.DATA_TYPE),
            AttemptStatus.fromDbValue(query.getString(3)), query.getCalendar(4), query.getCalendar(5), query.getBigDecimal(6)));
      }
      return result;
    }
    finally
    {
      query.close();
    }
  }

  public boolean maxInProgressAttemptsReached(Id gradableItemId, Id courseUserId, int maxInProgressAttemptsAllowed)
  {
    // A maximum of 0 means no limit.
    return (maxInProgressAttemptsAllowed != 0
        && getNumberOfAttemptsbyUser(gradableItemId, courseUserId, true, AttemptStatus.IN_PROGRESS) >= maxInProgressAttemptsAllowed);
  }

  public boolean maxAttemptReached(Id gradableItemId, Id courseUserId, int maxAttemptsAllowed)
  {
    return (maxAttemptsAllowed != 0 && getNumberOfAttemptsbyUser(gradableItemId, courseUserId, true) >= maxAttemptsAllowed);
  }

  public int getNumberOfAttemptsbyUser(Id gradableItemId, Id courseUserId, boolean ignoreIgnored)
  {
    return getNumberOfAttemptsbyUser(gradableItemId, courseUserId, ignoreIgnored, null);
  }

  public int getNumberOfAttemptsbyUser(Id gradableItemId, Id courseUserId, boolean ignoreIgnored, AttemptStatus status)
  {
    // When ignoreIgnored is true, exempt attempts are not counted.
    String sql = "select count(1) from attempt a ," + "gradebook_grade g where a.gradebook_grade_pk1 = g.pk1  and g.gradebook_main_pk1 = ? and g.course_users_pk1 = ? "
        + (ignoreIgnored ? "and a.exempt_ind <> 'Y'" : "");
    if(null != status)
    {
      sql += "and a.status=?";
    }
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradableItemId);
    query.setId(2, courseUserId);
    if(null != status)
    {
      query.setInt(3, status.getDbIntValue());
    }
    
    return query.getFirstInt(0);
  }

  public List<AttemptViewHelper> getAttemptViews(Id gradeId)
  {
    String sql = "SELECT pk1,attempt_date FROM attempt WHERE gradebook_grade_pk1=? and status IN ('6','7') order by attempt_date DESC";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, gradeId);
    List<AttemptViewHelper> attempts = new ArrayList<AttemptViewHelper>();
    try
    {
      query.executeQuery();
      while(query.next())
      {
        AttemptViewHelper attemptView = new AttemptViewHelper(query.getId(1, AttemptDetail.DATA_TYPE), query.getCalendar(2));
        attempts.add(attemptView);
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }
  
  /**
   * Load all Attempt's that could belong to a Group 
   * 
   * @param itemId 
   * @param groupId 
   * @return
   * @throws PersistenceRuntimeException 
   */
  public Collection<AttemptDetail> loadNonGroupAttemptsForGroup(Id itemId, Id groupId)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
          "gradebook2/gradebook/gradebook.load_non_group_attempts_for_group");
    query.setValue("item_id", itemId);
    query.setValue( "group_id", groupId);
    
    query.addMap( getOnlyGradeDAOSupport().getMap() );

    try
    {
      query.run();
    }
    catch(PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }

    return new QueryLoader<AttemptDetail>().getResults(query);
  }

  public static class AttemptViewHelper
  {
    private Id _id;
    private Calendar _attemptDate;

    public AttemptViewHelper(Id id, Calendar attemptDate)
    {
      this._id = id;
      this._attemptDate = attemptDate;
    }

    public Calendar getAttemptDate()
    {
      return _attemptDate;
    }

    public void setAttemptDate(Calendar attemptDate)
    {
      this._attemptDate = attemptDate;
    }

    public Id getId()
    {
      return _id;
    }

    public void setId(Id id)
    {
      this._id = id;
    }

  }

  public List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId, Id userId, Id courseId)
  {
    String sql = "select g.course_users_pk1, a.pk1, a.group_attempt_pk1, ccg.groups_pk1, ccg.group_name " +
        " from attempt a " +
        " join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 " +
        " join gradebook_main i on i.pk1 = g.gradebook_main_pk1 " +
        " left outer join group_attempt ga on ga.pk1 = a.group_attempt_pk1 " +
        " left outer join course_content_group ccg on ccg.pk1 = ga.course_content_group_pk1 " +
        " where cast(a.status as varchar(1)) like ? and i.pk1 = ? and i.crsmain_pk1 = ? ";
    if(null != userId)
    {
      sql += " and g.course_users_pk1 = ?";
    }
    sql += " order by a.date_added";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    // With no status, "%" matches every status through LIKE on the status cast to text.
    query.setString(1, (null == status) ? "%" : status.getDbValue());
    query.setId(2, itemId);
    query.setId(3, courseId);
    if(null != userId)
    {
      query.setId(4, userId);      
    }        

    List<AttemptDTO> attempts = new ArrayList<AttemptDTO>();
    try
    {
      query.executeQuery();
      List<Id> groupAttemptIdList = new ArrayList<Id>();
      while(query.next())
      {
        // course_users_pk1, a.pk1, a.group_attempt_pk1, ccg.groups_pk1, ccg.group_name
        AttemptDTO attemptDTO = new AttemptDTO(query.getId(1, CourseMembership.DATA_TYPE), query.getId(2, AttemptDetail.DATA_TYPE));
        Id groupAttemptId = query.getId(3, GroupAttempt.DATA_TYPE);
        // Group attempts appear once per member row, so only the first row of each group attempt
        // is kept, in date_added order; non-group attempts are all kept.
        if(null != groupAttemptId)
        {
          if(!groupAttemptIdList.contains(groupAttemptId))
          {
            attemptDTO.setGroupAttemptId(groupAttemptId);
            attemptDTO.setGroupId(query.getId(4, Group.DATA_TYPE));
            attemptDTO.setGroupName(query.getString(5));
            attempts.add(attemptDTO);
            groupAttemptIdList.add(groupAttemptId);
          }
        }
        else
        {
          attempts.add(attemptDTO);
        }
      }
    }
    finally
    {
      query.close();
    }
    return attempts;
  }
  
 /**
  * Checks if the given attempt is set to exempt.
  * @param attemptId
  * @return
  */
  public boolean isExempt(Id attemptId)
  {
    String sql = "select exempt_ind from attempt where pk1 = ? ";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);
    
    try
    {
      query.executeQuery();
      if(!query.next())
      {
        return false;
      }

      return query.getYesNo(1);
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * The update writes nothing new; its only effect is to lock the row and report whether an
   * attempt at status 6 or above exists.
   */
  public int lockGrade(Id attemptId)
  {
    String sql = "update attempt set score = score where pk1 = ? and status >= 6";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);

    return query.executeUpdate();
  }
  
  /**
   * adjust the grade for this attempt
   * @param attemptId attempt id
   * @param delta update value
   * @return
   */
  @Deprecated
  public boolean adjustAttemptGrade(Id attemptId, float delta)
  {
    return adjustAttemptGrade(attemptId, BigDecimal.valueOf(delta));
  }
  
  /**
   * adjust the grade for this attempt
   * @param attemptId attempt id
   * @param deltaBD update value
   * @return
   */
  public boolean adjustAttemptGrade(Id attemptId, BigDecimal deltaBD)
  {
    // An unknown attempt leaves the score null, so nothing is updated and false is returned.
    BigDecimal score = null;
    try {
      AttemptDetail attempt = loadById(attemptId);
      score = attempt.getScoreBigDecimal().add(deltaBD);
    } catch (KeyNotFoundException e) {
      //ignore
    }
    if (score!=null)
    {
      // The stored grade text becomes the plain form of the new score, for example a score of 8
      // plus 1.5 is stored as "9.5".
      String sql = "update attempt set score = ?, grade = ? where pk1 = ? and status in ( 6, 7, 8, 9 ) and grade is not null";
      JdbcQueryHelper query = new JdbcQueryHelper(sql);
      query.setBigDecimal(1, score);
      query.setString(2, score.toPlainString()); 
      query.setId(3, attemptId);
      int numAffected = query.executeUpdate();
      updateGrade(attemptId);
      return numAffected > 0;
    }
    
    return false;
  }
  

  /**
   * Set the attempt grade for attempt and mark it as completed.
   * 
   * @param attemptId
   *          attempt id
   * @param grade
   *          grade to set as score and grade text
   * @return true if the attempt was updated
   */
  @Deprecated
  public boolean setAttemptGrade(Id attemptId, double grade)
  {
    return setAttemptGrade( attemptId, BigDecimal.valueOf(grade) );
  }
  
  /**
   * Set the attempt grade for attempt and mark it as completed.
   * 
   * @param attemptId
   *          attempt id
   * @param gradeBD
   *          grade to set as score and grade text
   * @return true if the attempt was updated
   */
  public boolean setAttemptGrade(Id attemptId, BigDecimal gradeBD)
  {
    // The grade detail is recalculated only when a row was updated.
    JdbcQueryHelper update = new JdbcQueryHelper("update attempt set score = ?, grade = ?, status = 7 where pk1 = ?");

    update.setBigDecimal(1, gradeBD);
    update.setString(2, gradeBD.toPlainString());
    update.setId(3, attemptId);

    if(update.executeUpdate() > 0)
    {
      updateGrade(attemptId);
      return true;
    }

    return false;
  }

  /**
   * Set the attempt AttemptStatus to to 6 for the given attemptId
   * 
   * @param attemptId
   * @return
   */

  public boolean setAttemptToNeedsGrading(Id attemptId)
  {
    // An attempt already at status 6 is left alone and returns false, so the grade is not
    // recalculated.
    String sql = "update attempt set status = 6, score = 0, grade = null where pk1 = ? and status <> 6";
    JdbcQueryHelper update = new JdbcQueryHelper(sql);
    update.setId(1, attemptId);
    if(update.executeUpdate() > 0)
    {
      updateGrade(attemptId);
      return true;
    }
    return false;
  }
  
  /**
   * Set the exempt flag of the given attempt in the given course
   * 
   * @param courseId
   * @param attemptId
   * @param isIgnored
   */

  public void setAttemptIgnored(Id courseId, Id attemptId, boolean isIgnored)
  {
    // The subquery limits the update to an attempt in the given course; an attempt from another
    // course is not changed.
    String sql = "update attempt set exempt_ind = ? where pk1 in ( select a.pk1 from attempt a join gradebook_grade g on g.pk1 = a.gradebook_grade_pk1 " +
                 "join gradebook_main gm on gm.pk1 = g.gradebook_main_pk1 where gm.crsmain_pk1=? and a.pk1=?)";
    JdbcQueryHelper update = new JdbcQueryHelper(sql);
    update.setYesNo(1, isIgnored);
    update.setId(2, courseId);
    update.setId(3, attemptId);
    update.executeUpdate();
    updateGrade(attemptId);
  }

  public AttemptDetail deanonymizeAttempt(AttemptStagedGrading annonAttempt)
      throws PersistenceException
  {
    AttemptDetail attempt = loadById(annonAttempt.getAttemptId());
    // The attempt counts as graded anonymously only when the anonymous grading was completed.
    if(annonAttempt.getStatus().equals(AttemptStatus.COMPLETED))
    {
      attempt.setGradedAnonymously(Boolean.TRUE);
    }
    else
    {
      attempt.setGradedAnonymously(Boolean.FALSE);
    }
    attempt.setScore(annonAttempt.getScoreBigDecimal());
    attempt.setGrade(annonAttempt.getGrade());
    attempt.setFeedBackToUser(annonAttempt.getFeedBackToUser());
    attempt.setInstructorNotes(annonAttempt.getInstructorNotes());
    attempt.setStatus(annonAttempt.getStatus());
    attempt.setFirstGradedDate(annonAttempt.getFirstGradedDate());
    attempt.setLastGradedDate(annonAttempt.getLastGradedDate());
    attempt.setReconciliationMode(annonAttempt.getReconciliationMode());
    persist(attempt);
    updateGrade(attempt.getId());
    // The rubric evaluation is moved from the staged row to the attempt; a missing evaluation is
    // ignored.
    try
    {
      RubricExtractionHelper.Factory.getInstance().reassociateEntityObject(annonAttempt.getId(), attempt.getId());
    }
    catch(KeyNotFoundException e)
    {
      // an attempt may not have a rubric associated with it
    }
    
    return attempt;
  }

  public void createStagedGradingRowsForItem(Id gradableItemId, Id studentCourseUserId)
  {
    // Only attempts without a reconciliation mode get staged rows. An invalid student Id covers
    // every student of the item.
    StringBuilder sql = new StringBuilder("select a.pk1, g.course_users_pk1 from attempt a, gradebook_grade g where a.gradebook_grade_pk1=g.pk1 and gradebook_main_pk1=? and a.reconciliation_mode is null");
    if(Id.isValid(studentCourseUserId))
    {
      sql.append(" and g.course_users_pk1=?");
    }
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql.toString());
    query.setId(1, gradableItemId);
    if(Id.isValid(studentCourseUserId))
    {
      query.setId(2, studentCourseUserId);
    }
    try
    {
      while(query.next())
      {
        Id attemptId = query.getId(1,AttemptDetail.DATA_TYPE);
        studentCourseUserId = query.getId(2,CourseMembership.DATA_TYPE);
        createStagedGradingRowsForAttemptHelper(attemptId,studentCourseUserId,gradableItemId);
      }
    }
    finally
    {
      query.close();
    }
  }
  
  public List<AttemptDetail> getReadyTOPostAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds, List<Id> columnIds)
  {
    return getAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds, 
        "gradebook2/gradebook/gradebook.load_attempts_to_post_for_grade_by_studentmemberships_and_columns");
  }
  
  public List<AttemptDetail> getSubmittedAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds,
      List<Id> columnIds)
  {
    return getAttemptsByColumnsAndStudentMemberships(studentMembershipIds, columnIds, 
        "gradebook2/gradebook/gradebook.load_submitted_attempts_for_grade_by_studentmemberships_and_columns");
  }
  
  private List<AttemptDetail> getAttemptsByColumnsAndStudentMemberships(List<Id> studentMembershipIds,
      List<Id> columnIds, String externalSql)
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(externalSql);
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradeDetail.class, "gradebook_grade");
    gradeDbMap.addMapping(new IdMapping("course_users_pk1", CourseMembership.DATA_TYPE, "course_users_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    gradeDbMap.addMapping(new IdMapping("gradebook_main_pk1", GradableItem.DATA_TYPE, "gradebook_main_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria columnCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "gradebook_main_pk1", columnIds);   
    Criteria studentMembershipCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "course_users_pk1", studentMembershipIds);
    
    query.setVariable("column_ids", columnCriteria);
    query.setVariable("studentmembership_ids", studentMembershipCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{columnCriteria, studentMembershipCriteria}));
    query.addMap(getDAOSupport().getMap());
    return getDAOSupport().loadList(query);
  }
  
  public List<Id> getAttemptIdsByStudentMembershipsAndColumn(List<Id> studentMembershipIds, Id columnId, boolean needGradingOnly)
  {
    // An empty or null list returns an empty result without running the query.
    if(CollectionUtils.isEmpty(studentMembershipIds))
    {
      return new ArrayList<Id>();
    }
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("gradebook2/gradebook/gradebook.get_attempt_id_by_student_and_colum");
    
    DbBbObjectMap gradeDbMap = new DbBbObjectMap(GradeDetail.class, "gradebook_grade");
    gradeDbMap.addMapping(new IdMapping("course_users_pk1", CourseMembership.DATA_TYPE, "course_users_pk1", Mapping.Use.OUTPUT, Mapping.Use.OUTPUT, false));
    Criteria studentMembershipCriteria = QueryUtil.createInCriteria(gradeDbMap, "gg", "course_users_pk1", studentMembershipIds);
    query.setValue("columnId", columnId);
    query.setVariable("studentcmIds", studentMembershipCriteria);
    query.setStatementPreparer(QueryUtil.createStatementPreparer(query.getHelper(), new Criteria[]{studentMembershipCriteria}));
    query.setVariable("needGradingOnly", needGradingOnly);
    query.addMap(getDAOSupport().getMap());
    return ExternalQueryPatterns.getIdList(query, AttemptDetail.DATA_TYPE);
  }
  
  public void updateAttemptDate(Id attemptId)
  {
    // The attempt date is set to the current time.
    JdbcQueryHelper query = new JdbcQueryHelper("update attempt set attempt_date = ? where pk1 = ?");
    query.setId(2, attemptId);
    query.setCalendar(1, Calendar.getInstance());
    query.executeUpdate();
  }

  public List<AttemptDetail> getFakeAttemptsByCourse(Id courseId)
  {
    String sql = "select a.pk1, a.score, a.grade ,a.status,  gg.pk1 as gradebook_grade_pk1 ,a.instructor_notes, a.first_graded_date from gradebook_grade gg, attempt a , gradebook_main gm" +
            " where a.status in (6,7) and a.gradebook_grade_pk1=gg.pk1 and gg.gradebook_main_pk1 =gm.pk1 and " +
            " a.qti_result_data_pk1 is null and gm.score_provider_handle = 'resource/x-bb-assessment-ultraassignment' and gm.crsmain_pk1= ?";
    
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, courseId);
    List<AttemptDetail> attempts = new ArrayList<AttemptDetail>();
    
    try
    {
      query.executeQuery();
      while(query.next())
      {
        AttemptDetail detail = new AttemptDetail();
        detail.setId(query.getId(1, AttemptDetail.DATA_TYPE));
        detail.setScore(query.getBigDecimal(2));
        detail.setGrade(query.getString(3));
        detail.setStatus(AttemptStatus.fromDbValue(query.getInt(4)+""));
        detail.setGradeId(query.getId(5, GradeDetail.DATA_TYPE));
        detail.setInstructorNotes(FormattedText.toFormattedText(query.getString(6)));
        detail.setFirstGradedDate(query.getCalendar(7));
        attempts.add(detail);
      }
    }
    finally 
    {
      query.close();
    }
    
    return attempts;
     
  }
  
  public Id getUserIdFromAttemptId(Id attemptId)
  {
    String sql = "select cu.users_pk1 from course_users cu, gradebook_grade gg, attempt a where gg.pk1 = a.gradebook_grade_pk1 and gg.course_users_pk1 = cu.pk1 and a.pk1=?";
    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setId(1, attemptId);
    
    return query.getFirstId(User.DATA_TYPE);
  }
  
  //----------------------------------------------------
  //-----Less likely to be used overrides from here-----
  /**
   * @param attempt Attempt that should be persisted
   * @param eventKey
   * @param exemptChanged true if the exempt field changed between what is currently in the DB and the new version
   * @param notesChanged true if instructor notes field changed between what is currently in the DB and the new version
   * @param commentsChanged true if feedback field changed between what is currently in the DB and the new version
   * @return grade history date or 0 if nothing changed
   */
  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey,
                                                boolean exemptChanged, boolean notesChanged, boolean commentsChanged)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged,
                                             notesChanged, commentsChanged, null);
  }

  /**
   * @param attempt Attempt that should be persisted
   * @param eventKey
   * @param exemptChanged true if the exempt field changed between what is currently in the DB and the new version
   * @param notesChanged true if instructor notes field changed between what is currently in the DB and the new version
   * @param commentsChanged true if feedback field changed between what is currently in the DB and the new version
   * @param gradedRubric the rubric grading associated with this attempt. Can be null.
   * @return grade history date or 0 if nothing changed
   */
  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey,
                                                boolean exemptChanged, boolean notesChanged,
                                                boolean commentsChanged, CoreGradedRubricRequest gradedRubric)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged,
                                             notesChanged, commentsChanged, null, gradedRubric, true, true);
  }

  /**
   * @param attempt Attempt that should be persisted
   * @param eventKey
   * @param exemptChanged true if the exempt field changed between what is currently in the DB and the new version
   * @param notesChanged true if instructor notes field changed between what is currently in the DB and the new version
   * @param commentsChanged true if feedback field changed between what is currently in the DB and the new version
   * @param lastViewedTime the time that this attempt has been viewed by the instructor/grader.
   * @param gradedRubric the rubric grading associated with this attempt. Can be null.
   * @return grade history date or 0 if nothing changed
   */
  @Deprecated
  public long persistAttemptGradeWithHistoryLog(AttemptDetail attempt, String eventKey,
                                                boolean exemptChanged, boolean notesChanged,
                                                boolean commentsChanged, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric)
  {
    return persistAttemptGradeWithHistoryLog(attempt, eventKey, exemptChanged,
                                             notesChanged, commentsChanged, lastViewedTime, gradedRubric, true, true);
  }

}
