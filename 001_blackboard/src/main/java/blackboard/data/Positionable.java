package blackboard.data;

/**
 * An object with a position among its siblings.
 */
public interface Positionable
{
  /**
   * Returns the position among siblings; this interface sets no range or base.
   */
  public int getPosition();

  public void setPosition( int position );
}
