package blackboard.platform.branding;

/**
 * Thrown when brandings, themes or color palettes cannot be loaded or saved. Unchecked: callers
 * that do not handle it (start-up tasks, page code) let it pass.
 */
public class BrandingException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public BrandingException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying cause so logs show why loading or saving failed.
   */
  public BrandingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
