package blackboard.data;

/**
 * An object that tracks whether it has changed since it was last loaded or saved.
 */
public interface StateTracker
{
  /**
   * Returns true when the object holds changes that are not yet persisted.
   */
  public boolean getIsDirty();

  /**
   * Marks the object as changed (true) or as in step with the persistence layer (false).
   */
  public void setIsDirty( boolean isDirty );
}
