package blackboard.persist.impl.external;

/**
 * A text value for a named query parameter, with the choice of binding it as national
 * (multi-byte) text.
 */
public class StringWrapper
{
  private final String _value;
  private final boolean _multiByte;

  /**
   * @param value the text
   * @param multiByte whether the value is bound as national character text (for columns that hold
   *          multi-byte text on databases that distinguish them)
   */
  public StringWrapper( String value, boolean multiByte )
  {
    _value = value;
    _multiByte = multiByte;
  }

  public String getValue()
  {
    return _value;
  }

  public boolean isMultiByte()
  {
    return _multiByte;
  }

  @Override
  public String toString()
  {
    // Gives the bare value, so code that turns the wrapper into text sees the value and not the
    // multi-byte flag.
    return _value;
  }
}
