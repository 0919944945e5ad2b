package blackboard.platform.telephony;

/**
 * An unchecked failure of the text message (Connect) integration.
 */
public class SmsRuntimeException extends RuntimeException
{
  /**
   * Fixed serial version so serialized instances stay compatible while the class keeps its fields.
   */
  private static final long serialVersionUID = 1L;

  public SmsRuntimeException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
