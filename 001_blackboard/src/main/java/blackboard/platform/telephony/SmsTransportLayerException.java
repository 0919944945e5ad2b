package blackboard.platform.telephony;

/**
 * Thrown when the SMS provider cannot be reached or refuses the text messages.
 */
public class SmsTransportLayerException extends Exception
{
  /**
   * Fixed serial version so serialized instances stay compatible while the class keeps its fields.
   */
  private static final long serialVersionUID = 1L;

  public SmsTransportLayerException(String message)
  {
    super(message);
  }

  public SmsTransportLayerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
