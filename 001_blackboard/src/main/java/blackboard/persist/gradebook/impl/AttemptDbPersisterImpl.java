package blackboard.persist.gradebook.impl;

import blackboard.data.ValidationException;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.platform.gradebook2.impl.AttemptDAO;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Deletes attempts through the gradebook's AttemptDAO, which also drops the cached statistics of the
 * attempt's column.
 */
public class AttemptDbPersisterImpl extends NewBaseDbPersister<Object> implements AttemptDbPersister
{
  public AttemptDbPersisterImpl()
  {
    // the attempt table takes plain INSERTs; its key comes from the table's sequence
    super(false);
  }

  /**
   * Saves an attempt of the old gradebook API through AttemptDbMap, then refreshes the first, last,
   * highest and lowest attempt pointers of its grade.
   */
  @Override
  public void persist(Attempt attempt) throws ValidationException, PersistenceException
  {
    // The attempt row is saved before the procedure runs, so the recomputed first, last, highest
    // and lowest pointers include this attempt.
    super.doPersist(AttemptDbMap.MAP, attempt, null);
    // Read into a final local because the anonymous query class below uses it.
    final Id gradeId = attempt.getOutcomeId();
    // a null attempt asks the procedure to recompute the pointers from all attempts of the grade
    runQuery(new StoredProcedureQuery("update_gradebook_grade", new String[] { "attempt_pk1", "gradebook_grade_pk1" })
    {
      @Override
      protected void marshallParams(CallableStatement stmt) throws SQLException
      {
        // JDBC parameters start at 1. Their order follows the names given to the query: attempt
        // first, grade second.
        Bb5Util.setId(stmt, 1, null);
        Bb5Util.setId(stmt, 2, gradeId);
      }
    }, null);
  }

  @Override
  public void deleteById(Id attemptId) throws PersistenceException
  {
    try
    {
      AttemptDAO.get().deleteById(attemptId);
    }
    catch (PersistenceRuntimeException e)
    {
      // The DAO throws the unchecked PersistenceRuntimeException. It is wrapped so that callers
      // get the checked PersistenceException the interface declares.
      throw new PersistenceException(e);
    }
  }
}
