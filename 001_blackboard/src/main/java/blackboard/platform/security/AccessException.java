package blackboard.platform.security;

/**
 * Unchecked exception thrown when the current user lacks an entitlement. It carries the uid (or
 * comma-separated uids) of the entitlement that was checked.
 */
public class AccessException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _entitlementUid;

  /**
   * @param message (localized) description of the denial
   * @param entitlementUid uid of the missing entitlement; may be empty
   */
  public AccessException(String message, String entitlementUid)
  {
    // Unchecked, so it passes through methods that declare no exceptions. The uid is kept apart
    // from the message so callers can read it.
    super(message);
    _entitlementUid = entitlementUid;
  }

  /**
   * @return the uid of the entitlement that was missing
   */
  public String getEntitlementUid()
  {
    return _entitlementUid;
  }
}
