package blackboard.platform.cartridge;

/**
 * The cartridge server refused a request: its HTTP status, and the publisher and support
 * instructions it sent for the user, with the PIN that was refused.
 */
public class CartridgeDownloadDetailedException extends CartridgeDownloadException
{
  /**
   * Pinned so that serialized instances stay compatible when the class changes.
   */
  private static final long serialVersionUID = 1L;

  private final int _httpStatus;
  private final String _publisherName;
  private final String _supportInstruction;
  private final String _pin;

  /**
   * Every value is stored as given, with no checks. The detail strings may be null, and the status
   * is not validated as an HTTP code.
   */
  public CartridgeDownloadDetailedException(String message, int httpStatus, String publisherName,
                                            String supportInstruction, String pin)
  {
    super(message);
    _httpStatus = httpStatus;
    _publisherName = publisherName;
    _supportInstruction = supportInstruction;
    _pin = pin;
  }

  public int getHttpStatus()
  {
    return _httpStatus;
  }

  public String getPublisherName()
  {
    return _publisherName;
  }

  public String getSupportInstruction()
  {
    return _supportInstruction;
  }

  public String getPin()
  {
    return _pin;
  }
}
