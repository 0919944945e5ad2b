package blackboard.platform.intl;

/**
 * Thrown when a locale code names no installed locale.
 */
public class BbLocaleNotFoundException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BbLocaleNotFoundException(String message)
  {
    super(message);
  }
}
