package blackboard.db;

import blackboard.persist.PersistenceRuntimeException;

/**
 * Generic database work handler that may throw {@link PersistenceRuntimeException}.
 */
@FunctionalInterface
public interface DatabaseOperation
{
  /**
   * Unchecked persistence failures pass straight through to the caller.
   */
  void doOperation() throws PersistenceRuntimeException;
}
