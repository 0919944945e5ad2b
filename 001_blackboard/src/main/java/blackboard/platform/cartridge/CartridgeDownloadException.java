package blackboard.platform.cartridge;

/**
 * A cartridge could not be validated, downloaded or unpacked.
 */
public class CartridgeDownloadException extends Exception
{
  /**
   * Pinned so that serialized instances stay compatible when the class changes.
   */
  private static final long serialVersionUID = 1L;

  public CartridgeDownloadException(String message)
  {
    super(message);
  }

  public CartridgeDownloadException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * With only a cause, getMessage returns the cause's toString.
   */
  public CartridgeDownloadException(Throwable cause)
  {
    super(cause);
  }
}
