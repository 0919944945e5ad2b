package blackboard.platform.gradebook2;

/**
 * Hands out the attempt manager with security checks (GradebookManagerFactory.getAttemptManager).
 */
public final class AttemptManagerFactory
{
  private AttemptManagerFactory()
  {
  }

  public static AttemptManager getInstance()
  {
    // A shortcut only: the manager comes from GradebookManagerFactory.
    return GradebookManagerFactory.getAttemptManager();
  }
}
