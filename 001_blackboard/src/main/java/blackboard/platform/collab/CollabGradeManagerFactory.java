package blackboard.platform.collab;

import blackboard.db.TransactionInterfaceFactory;
import blackboard.platform.collab.impl.CollabGradeManagerImpl;

/**
 * Hands out the shared CollabGradeManager (grades of collaboration sessions, blogs and other
 * group tools), wrapped so that its @Transaction methods run in a transaction.
 */
public class CollabGradeManagerFactory
{
  private static final CollabGradeManager _manager = TransactionInterfaceFactory.getInstance(
      CollabGradeManager.class, new CollabGradeManagerImpl());

  private CollabGradeManagerFactory()
  {
  }

  public static CollabGradeManager getInstance()
  {
    return _manager;
  }
}
