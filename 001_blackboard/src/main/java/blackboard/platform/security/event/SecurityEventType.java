package blackboard.platform.security.event;

import blackboard.platform.security.event.codes.ISecurityEventCode;

/**
 * The registered type of a security event, made from an {@link ISecurityEventCode} by
 * {@link SecurityEventManager#getType(ISecurityEventCode)}. Types are equal when their codes are.
 */
public class SecurityEventType
{
  private final int _code;
  private final String _message;
  private final String _name;

  public SecurityEventType(ISecurityEventCode code)
  {
    _code = code.getCode();
    _message = code.getMessage();
    // An enum code is named after its constant. Any other code is named after its number, so code
    // 5 gives name "5" and toString "5(5)".
    _name = code instanceof Enum ? ((Enum<?>) code).name() : String.valueOf(code.getCode());
  }

  /**
   * @return the numeric code
   */
  public int getCode()
  {
    return _code;
  }

  /**
   * @return the description of the event type
   */
  public String getMessage()
  {
    return _message;
  }

  /**
   * @return the name of the code, e.g. "InvalidUrlRedirect"
   */
  public String getName()
  {
    return _name;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Only the code is compared. Two codes with the same number but different messages are equal
    // types.
    return obj instanceof SecurityEventType && ((SecurityEventType) obj)._code == _code;
  }

  @Override
  public int hashCode()
  {
    return _code;
  }

  @Override
  public String toString()
  {
    return _name + "(" + _code + ")";
  }
}
