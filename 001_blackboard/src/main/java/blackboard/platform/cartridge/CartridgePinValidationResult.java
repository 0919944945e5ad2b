/*
 * A failed PIN check result that carries the HTTP status code, the status message and the
 * publisher name returned by a validation server, plus support instructions.
 */
package blackboard.platform.cartridge;

public class CartridgePinValidationResult extends PinValidationResult
{

  public CartridgePinValidationResult(int httpResponseCode, String responseMessage,
      String publisherName, String supportInstructions)
  {
    // Passing false marks the result as not valid; the support text goes into a field inherited
    // from the superclass.
    super(false);
    _httpResponseCode = httpResponseCode;
    _responseMessage = responseMessage;
    _publisherName = publisherName;
    _supportInstructions = supportInstructions;
  }

  public int getHttpResponseCode()
  {
    return _httpResponseCode;
  }

  public String getResponseMessage()
  {
    return _responseMessage;
  }

  public String getPublisherName()
  {
    return _publisherName;
  }

  private final int _httpResponseCode;
  private final String _responseMessage;
  private final String _publisherName;
}
