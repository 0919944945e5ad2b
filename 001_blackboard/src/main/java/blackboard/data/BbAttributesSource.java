package blackboard.data;

/**
 * An object whose values can be read as a set of named attributes.
 */
public interface BbAttributesSource
{
  /**
   * Returns the named attributes that hold this object's values.
   */
  public BbAttributes getAttributes();
}
