package blackboard.platform.intl;

import blackboard.persist.KeyNotFoundException;

/**
 * Thrown when a locale code names no installed locale.
 */
public class BbLocaleNotFoundException extends KeyNotFoundException
{
  /**
   * Fixed serial version; change it only when the serialized form changes incompatibly.
   */
  private static final long serialVersionUID = 1L;

  public BbLocaleNotFoundException(String message)
  {
    super(message);
  }
}
