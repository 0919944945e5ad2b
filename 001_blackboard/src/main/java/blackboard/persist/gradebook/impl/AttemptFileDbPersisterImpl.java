/*
 * Saves and deletes AttemptFile records through one SimpleDAO built on the AttemptFile mapping.
 * Both methods turn the DAO's unchecked PersistenceRuntimeException into the checked
 * PersistenceException that AttemptFileDbPersister declares.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Persists attempt file rows through the annotation mapping of AttemptFile.
 */
public class AttemptFileDbPersisterImpl extends NewBaseDbPersister<AttemptFile> implements AttemptFileDbPersister
{
  /**
   * One DAO per persister instance, shared by persist and deleteById.
   */
  private final SimpleDAO<AttemptFile> _dao = new SimpleDAO<>(AttemptFile.class, "Grade");

  @Override
  public void persist(AttemptFile attemptFile) throws PersistenceException
  {
    try
    {
      _dao.persist(attemptFile);
    }
    catch (PersistenceRuntimeException e)
    {
      // Wrapping keeps the DAO's failure as the cause.
      throw new PersistenceException(e);
    }
  }

  @Override
  public void deleteById(Id id) throws PersistenceException
  {
    try
    {
      _dao.deleteById(id);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
