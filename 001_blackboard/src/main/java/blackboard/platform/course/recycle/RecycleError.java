package blackboard.platform.course.recycle;

/**
 * One failure of a recycle run: which component failed and why.
 */
public class RecycleError
{
  private final Recycler.Component _component;
  private final String _message;

  public RecycleError( Recycler.Component component, String message )
  {
    _component = component;
    _message = message;
  }

  public Recycler.Component getComponent()
  {
    return _component;
  }

  /**
   * @return the component and the reason, for the log and the task's status
   */
  public String getMessage()
  {
    // The name is the enum constant, so a content error reads "CONTENT: " followed by the reason.
    return _component.getName() + ": " + _message;
  }
}
