package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when an operation needs a licence component that the installation does not have.
 */
@PublicAPI
public class LicenseException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of the licence checks need not declare it.
   */
  public LicenseException(String message)
  {
    super(message);
  }

  public LicenseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
