package blackboard.data;

/**
 * An object that can be made available or unavailable to users.
 */
public interface Available
{
  /**
   * Returns whether the object is available.
   */
  public boolean getIsAvailable();

  /**
   * Sets whether the object is available.
   */
  public void setIsAvailable( boolean isAvailable );
}
