package blackboard.platform.security.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.security.event.codes.ISecurityEventCode;
import blackboard.platform.security.event.log.SecurityEventLogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives security events and writes them to the security log their type is registered to
 * (see {@link SecurityEventLogManager}).
 */
public class SecurityEventManager
{
  /** The shared manager. */
  public static final IFactory<SecurityEventManager> Factory = SingletonFactory.getFactory(new SecurityEventManager());

  /**
   * Keyed by the numeric code. ConcurrentHashMap lets getType be called from many threads at once.
   */
  private final Map<Integer, SecurityEventType> _types = new ConcurrentHashMap<>();

  protected SecurityEventManager()
  {
  }

  /**
   * @return the type registered for the code (registered on first request)
   */
  public SecurityEventType getType(ISecurityEventCode code)
  {
    // The first code registered for a number wins. A later code with the same number but a
    // different message gets the first code's type.
    return _types.computeIfAbsent(code.getCode(), c -> new SecurityEventType(code));
  }

  /**
   * Logs the event.
   */
  public void fireEvent(SecurityEvent event)
  {
    SecurityEventLogManager.Factory.getInstance().logSecurityEvent(event);
  }

  /**
   * Logs the event together with the exception that caused it.
   */
  public void fireEvent(SecurityEvent event, Throwable cause)
  {
    // Replaces any exception already set on the event.
    event.setThrowable(cause);
    fireEvent(event);
  }

  /**
   * Logs an event of the code's type with the code's description.
   */
  public void fireEvent(ISecurityEventCode code, String action)
  {
    fireEvent(new SecurityEvent(getType(code), action));
  }

  /**
   * Logs an event of the code's type with the given message.
   */
  public void fireEvent(ISecurityEventCode code, String message, String action)
  {
    fireEvent(new SecurityEvent(getType(code), message, action));
  }

  /**
   * Logs an event of the code's type with the given message and cause.
   */
  public void fireEvent(ISecurityEventCode code, String message, String action, Throwable cause)
  {
    fireEvent(new SecurityEvent(getType(code), message, action), cause);
  }
}
