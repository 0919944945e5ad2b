package blackboard.platform.rest.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A text value taken over as it was received, without decoding or sanitizing; whoever uses it
 * decides how to treat it.
 */
public class RawText implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String _rawText;

  public RawText(String rawText)
  {
    _rawText = rawText;
  }

  public String getRawText()
  {
    return _rawText;
  }

  /**
   * @return true when the value is not null and its text is not empty
   */
  public static boolean notEmpty(RawText value)
  {
    return value != null && value._rawText != null && !value._rawText.isEmpty();
  }

  @Override
  public boolean equals(Object o)
  {
    // Two values are equal when their texts are equal, including both null; hashCode agrees
    // through Objects.hashCode.
    return o instanceof RawText && Objects.equals(_rawText, ((RawText) o)._rawText);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(_rawText);
  }

  @Override
  public String toString()
  {
    // Returns the raw text unchanged, which may be null.
    return _rawText;
  }
}
