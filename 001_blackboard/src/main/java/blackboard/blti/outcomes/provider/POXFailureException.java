package blackboard.blti.outcomes.provider;

/**
 * Thrown when the consumer answers an outcomes request with a status other than success.
 */
public class POXFailureException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final POXResponse.Status _status;

  public POXFailureException(POXResponse.Status status, String description)
  {
    // The status is also kept in a field, so callers can branch on it without parsing the message.
    super(status + ": " + description);
    _status = status;
  }

  public POXResponse.Status getStatus()
  {
    return _status;
  }
}
