package blackboard.platform.security.event;

import blackboard.platform.security.event.codes.ISecurityEventCode;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something security-relevant that happened (an invalid redirect, a bad signature...): its type, a
 * message, the action the platform took ("ignored", "log", "exception"...), the request
 * parameters involved and, when there was one, the exception.
 */
public class SecurityEvent
{
  private final SecurityEventType _type;
  private final String _message;
  private final String _action;
  /**
   * Set when the event is built, not when it is logged. The same mutable Calendar is returned by
   * getTime().
   */
  private final Calendar _time = Calendar.getInstance();
  /**
   * Insertion-ordered. Setting a name again replaces its value but keeps its first position.
   */
  private final Map<String, String> _requestParameters = new LinkedHashMap<>();
  /**
   * The only mutable field besides the parameters. It is set later, for example by
   * SecurityEventManager.fireEvent(event, cause).
   */
  private Throwable _throwable;

  /**
   * An event whose message is the type's description.
   */
  public SecurityEvent(ISecurityEventCode code, String action)
  {
    this(new SecurityEventType(code), code.getMessage(), action);
  }

  public SecurityEvent(ISecurityEventCode code, String message, String action)
  {
    this(new SecurityEventType(code), message, action);
  }

  /**
   * An event whose message is the type's description.
   */
  public SecurityEvent(SecurityEventType type, String action)
  {
    this(type, type.getMessage(), action);
  }

  public SecurityEvent(SecurityEventType type, String message, String action)
  {
    _type = type;
    _message = message;
    _action = action;
  }

  public SecurityEventType getEventType()
  {
    return _type;
  }

  public String getMessage()
  {
    return _message;
  }

  /**
   * @return what the platform did about the event, e.g. "ignored", "log" or "exception"
   */
  public String getAction()
  {
    return _action;
  }

  /**
   * @return when the event was created
   */
  public Calendar getTime()
  {
    return _time;
  }

  /**
   * Records a request parameter involved in the event.
   */
  public void setRequestParameter(String name, String value)
  {
    // A null value is stored as given and prints as "null" in toString().
    _requestParameters.put(name, value);
  }

  /**
   * @return the recorded request parameters, in the order set
   */
  public Map<String, String> getRequestParameters()
  {
    // A read-only view, not a copy. Parameters set later still show through it.
    return Collections.unmodifiableMap(_requestParameters);
  }

  public Throwable getThrowable()
  {
    return _throwable;
  }

  public void setThrowable(Throwable throwable)
  {
    _throwable = throwable;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(_type).append(": ").append(_message).append(" [action=").append(_action).append(']');
    // Parameters and exception are appended only when present. For example: "T(5): msg
    // [action=log] parameters={url=/x}".
    if (!_requestParameters.isEmpty())
    {
      sb.append(" parameters=").append(_requestParameters);
    }
    if (_throwable != null)
    {
      sb.append(" exception=").append(_throwable);
    }
    return sb.toString();
  }
}
