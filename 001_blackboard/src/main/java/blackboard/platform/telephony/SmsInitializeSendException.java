package blackboard.platform.telephony;

/**
 * Thrown when text messages cannot be handed to the SMS provider at all: no provider is set up, or
 * the messages have no reachable recipient.
 */
public class SmsInitializeSendException extends Exception
{
  /**
   * Fixed serial version so serialized instances stay compatible while the class keeps its fields.
   */
  private static final long serialVersionUID = 1L;

  public SmsInitializeSendException(String message)
  {
    super(message);
  }

  public SmsInitializeSendException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
