package blackboard.persist.gradebook.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.impl.AttemptDAO;

/**
 * Deletes attempts through the gradebook's AttemptDAO, which also drops the cached statistics of the
 * attempt's column.
 */
public class AttemptDbPersisterImpl extends NewBaseDbPersister<AttemptDetail> implements AttemptDbPersister
{
  @Override
  public void deleteById(Id attemptId) throws PersistenceException
  {
    try
    {
      AttemptDAO.get().deleteById(attemptId);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
