package blackboard.platform.gradebook2.impl;

import blackboard.persist.dao.impl.SimpleDAO;

/**
 * Data access for whole attempt rows (FullAttempt), used to copy or rewrite attempts as they are.
 */
public class FullAttemptDAO extends SimpleDAO<FullAttempt>
{
  /**
   * Private; get() returns a new DAO on every call.
   */
  private FullAttemptDAO()
  {
    super(FullAttempt.class, "Grade");
  }

  public static FullAttemptDAO get()
  {
    return new FullAttemptDAO();
  }
}
