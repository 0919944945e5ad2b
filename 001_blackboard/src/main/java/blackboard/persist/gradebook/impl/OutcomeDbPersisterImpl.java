package blackboard.persist.gradebook.impl;

import blackboard.base.AppVersion;
import blackboard.base.FormattedText;
import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.CachedItemStatDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GradeEventManager;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The Grade Persister Impl. Persists a grade (Outcome) together with its attempts.
 *
 */
@Deprecated
public class OutcomeDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements OutcomeDbPersister {

  private final GradeHistoryDAO _gradeHistoryDao = GradeHistoryDAO.get();

  @Override
  public void init(BbPersistenceManager persistenceMgr, AppVersion v) {
    super.init(persistenceMgr, v);
    initPermissions("Outcome");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(Outcome grade, Connection c) throws ValidationException, PersistenceException {
    // Ids are captured before the transaction so that attempts which gain an id during the save
    // can be told apart from ones that already had one.
    List<Id> oldAttemptIds = Arrays.stream(grade.getAttempts())
    				.map(a -> a.getId())
    				.collect(Collectors.toList());
    
    PersistDatabaseTransaction pt = new PersistDatabaseTransaction(grade);
    GradebookUtil.performTransaction(pt, _bbDatabase, c);
    // The index pairs each attempt with its pre-save id by position, which relies on getAttempts
    // returning the same order before and after the transaction.
    AtomicInteger index = new AtomicInteger(0);
    Arrays.stream(grade.getAttempts())
    	.forEach( a -> {
    			// Only attempts that were new before this save raise the new-attempt event;
    			// updates to existing attempts raise nothing.
    			if (Id.isNewObject(oldAttemptIds.get(index.getAndIncrement()), a.getId()))
    			{
    				GradeEventManager.Factory.getInstance().registerNewAttemptSaved(a);
    			}
    		}
    	);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(Outcome grade) throws ValidationException, PersistenceException {
    persist(grade, null);
  }

  /**
   * Delete a grade + it's attempts based on inputed pk1.
   *
   * @param gradeId pk1 of the grade to delete
   */
  @Override
  public void deleteById(Id gradeId) throws KeyNotFoundException, PersistenceException {
    deleteById(gradeId, null);
  }

  /**
   * Deletes the grade based on inputed pk1.
   *
   * @param id        pk1 of the grade to delete
   * @param c         connection to use
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void deleteById(Id id, Connection c) throws KeyNotFoundException, PersistenceException {
    try {
      // Verify permission
      SecurityUtil.checkPermission(_deletePermission);
      // Cached statistics for the grade are removed before the grade row so that no cache entry
      // outlives it.
      CachedItemStatDAO.get().deleteByGradeId(id);
      DeleteByIdQuery deleteGradeQuery = new DeleteByIdQuery("gradebook_grade_rm", id);
      super.runQuery(deleteGradeQuery, c);
    } catch (PersistenceRuntimeException e) {
      // Runtime persistence failures are converted so that callers only see the checked exception.
      e.convertToCheckedPE();
    }
  } // end delete

  /**
   * Deletes all grades and their attempts based on the OutcomeDefinitionId
   * @param outcomeDefId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void deleteByOutcomeDefId(Id outcomeDefId) throws KeyNotFoundException, PersistenceException
  {
    deleteByOutcomeDefId(outcomeDefId, null);
  }
  
  /**
   * Deletes all grades and their attempts based on the OutcomeDefinitionId
   * @param outcomeDefId
   * @param con
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  @Override
  public void deleteByOutcomeDefId(Id outcomeDefId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // The same gradebook_grade_rm procedure as deleteById, but keyed by the definition, so it
    // removes every grade of that item.
    ClearGradebookAttemptsQuery rmAttemptsQuery = new ClearGradebookAttemptsQuery(outcomeDefId);
    runQuery(rmAttemptsQuery, con);
  }
  
  /**
   * A stored procedure call for removing the grades of an outcome definition.
   * 
   *
   */
  private static class ClearGradebookAttemptsQuery extends StoredProcedureQuery
  {
    private static final String OUTCOMEDEF_ID_PARAMETER = "gradebook_main_pk1";    
    private final Id _outcomeDefId;
    
    /**
     * Constructor!
     * @param outcomeDefId
     */
    public ClearGradebookAttemptsQuery(Id outcomeDefId)
    {
      // The procedure is bound by parameter name; it must match the name the stored procedure
      // declares.
      super("gradebook_grade_rm");
      addInputParameter(OUTCOMEDEF_ID_PARAMETER);
      _outcomeDefId = outcomeDefId;
    }
    
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition(OUTCOMEDEF_ID_PARAMETER), _outcomeDefId);
    }
  }
  
  /**
   * A stored procedure call for updating the attempts on the gradebook_grade table.
   * 
   *
   */
  private static class UpdateGradebookGradeAggQuery extends StoredProcedureQuery
  {
    private static final String ATTEMPT_ID_PARAMETER = "attempt_pk1";
    private static final String GRADEBOOK_GRADE_ID = "gradebook_grade_pk1";
    
    private final Id _outcomeObjectId;
    
    /**
     * Constructor!
     * @param outcomeObjectId
     */
    public UpdateGradebookGradeAggQuery(Id outcomeObjectId)
    {
      super("update_gradebook_grade");
      addInputParameter(ATTEMPT_ID_PARAMETER);
      _outcomeObjectId = outcomeObjectId;
      addInputParameter(GRADEBOOK_GRADE_ID);
    }
    
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // A null attempt id asks the procedure to recompute the aggregates from all attempts of the
      // grade, not from one attempt.
      Bb5Util.setId(stmt, getColumnPosition(ATTEMPT_ID_PARAMETER), null);
      Bb5Util.setId(stmt, getColumnPosition(GRADEBOOK_GRADE_ID), _outcomeObjectId);
    }
  }

  /*** DatabaseTransaction Class - handles Outcome & its Attempts ***/
  private class PersistDatabaseTransaction extends DatabaseTransaction
  {
    private final Outcome _outcome;

    private PersistDatabaseTransaction(Outcome outcome)
    {
      super("OutcomeDbPersisterImpl.persist");
      _outcome = outcome;
    }

    @Override
    public void run(Connection con) throws PersistenceException, ValidationException
    {
      // When inserting a grade, determine if a grade record already exists.
      // If yes, then get that grade id and run the persist on that instead.
      Id userId = null;
      String ip = null;
      Context ctx = ContextManagerFactory.getInstance().getContext();
      if(ctx != null)
      {
        userId = ctx.getUserId();
        ip = ctx.getIPAddress();
      }
      
      // Whether the row is new decides both insert versus update and how much history is logged
      // below.
      boolean isNew = PersistUtil.willRequireInsert(_outcome.getId());

      if (isNew)
      {
          // A course membership has at most one grade per definition; reusing an existing row
          // avoids inserting a duplicate.
          Id gradeid = GradeDAO.get().getGradeId(_outcome.getCourseMembershipId(), _outcome.getOutcomeDefinitionId());
          if (gradeid != null)
          {
            gradeid.setDataType(Outcome.DATA_TYPE);
            _outcome.setId(gradeid);
            isNew = false;
          }
      }

      // The grade must be saved before its attempts so that a new grade has an id they can
      // reference.
      OutcomeDbPersisterImpl.super.doPersist(OutcomeDbMap.MAP, _outcome, con);

      //don't log a new grade whose status is NEEDSGRADING
      if (!isNew || _outcome.getGradebookStatus() != Outcome.GradebookStatus.NEEDSGRADING)
      {
        // Log this change along with the comment (if one exists) to the history table.
        GradeHistoryDAO.OperationType[] ot;
        if(isNew)
        {
          List<GradeHistoryDAO.OperationType> otList = new ArrayList<GradeHistoryDAO.OperationType>();
          otList.add(GradeHistoryDAO.OperationType.PERSISTED);

          String manualGrade = _outcome.getManualGrade();
          Id lowestAttemptId = _outcome.getLowestAttemptId();
          Id highestAttemptId = _outcome.getHighestAttemptId();
          BigDecimal manualScoreBD = _outcome.getManualScoreBigDecimal();
          BigDecimal averageScoreBD = _outcome.getAverageScoreBigDecimal();
           
          // A new grade counts as graded only when it carries a non-blank manual grade, a score
          // above zero, or a lowest or highest attempt. A zero score alone does not count.
          if((manualGrade != null && (manualGrade = manualGrade.trim()).length() > 0) ||
             (manualScoreBD != null && manualScoreBD.compareTo(BigDecimal.ZERO) > 0) ||
             (averageScoreBD != null && averageScoreBD.compareTo(BigDecimal.ZERO) > 0) || 
             (lowestAttemptId != null && lowestAttemptId.isSet()) || (highestAttemptId != null && highestAttemptId.isSet())
            )
          {
            otList.add(GradeHistoryDAO.OperationType.GRADE_MODIFIED);
          }
          String commnet = _outcome.getStudentComments();
          if(commnet != null && commnet.trim().length() > 0) {
            otList.add(GradeHistoryDAO.OperationType.COMMENT_MODIFIED);
          }
          FormattedText notesAsFormattedText = _outcome.getInstructorCommentsAsFormattedText();
          if(StringUtil.notEmpty(notesAsFormattedText)) {
            otList.add(GradeHistoryDAO.OperationType.NOTE_MODIFIED);
          }
          ot = otList.toArray(new GradeHistoryDAO.OperationType[otList.size()]);
        }
        else
        {
          ot = new GradeHistoryDAO.OperationType[]{
            GradeHistoryDAO.OperationType.PERSISTED,
            GradeHistoryDAO.OperationType.GRADE_MODIFIED,
            GradeHistoryDAO.OperationType.COMMENT_MODIFIED,
            GradeHistoryDAO.OperationType.NOTE_MODIFIED};
        }
        // A history row that holds nothing but PERSISTED is skipped. Updates always log, because
        // their array has four entries.
        if(ot.length > 1 || ot[0] != GradeHistoryDAO.OperationType.PERSISTED) {
          _gradeHistoryDao.logGradeChange(con, _outcome.getId(), ip, userId, "", ot);
        }
      }

      //persist the attempts in pk1 order
      Attempt[] attempts = _outcome.getAttempts();
      // The attempts are copied before sorting so that the Outcome's own array order stays
      // unchanged; persist above relies on that order.
      ArrayList<Attempt> alAttempts = new ArrayList<Attempt>(Arrays.asList(attempts));
      Collections.sort(alAttempts, Attempt.AttemptPk1Comparator);
      
      for(Attempt attempt : alAttempts)
      {
        // Attempts that do not yet point at a valid grade are attached to this grade's id, which
        // is set only after the save above.
        if (!_pm.isValidId(attempt.getOutcomeId()))
        {
          attempt.setOutcomeId(_outcome.getId());
        }
        
        OutcomeDbPersisterImpl.super.doPersist(AttemptDbMap.MAP, attempt, con);
        
        //Log the change if the status is NEEDS_GRADING or COMPLETED
        IAttempt.Status status = attempt.getStatus();
        // Attempts in any other status are saved but leave no history entry.
        if(status == IAttempt.Status.NEEDS_GRADING || status == IAttempt.Status.COMPLETED) {
          _gradeHistoryDao.logAttemptChange(con, attempt.getId(), ip, userId, null, "",
            GradeHistoryDAO.OperationType.PERSISTED, GradeHistoryDAO.OperationType.GRADE_MODIFIED,
            GradeHistoryDAO.OperationType.COMMENT_MODIFIED, GradeHistoryDAO.OperationType.NOTE_MODIFIED);
        }
      }
      
      //trigger an update of the gradebook_grade "agg" attempts after persisting any attempt
      if (_outcome.getAttemptCount() > 0)
      {
        // This runs on the same connection so the recomputed aggregates stay in the same
        // transaction as the attempts.
        UpdateGradebookGradeAggQuery updtAsmQuery = new UpdateGradebookGradeAggQuery(_outcome.getId());
        OutcomeDbPersisterImpl.this.runQuery(updtAsmQuery, con);
      }
      
      // Delete the cached statistics that we have for this grade.
      CachedItemStatDAO.get().deleteByItemId(_outcome.getOutcomeDefinitionId());

    } // end run
  } // end DatabaseTransaction Class - handles Outcome & its Attempts
}
