/*
 * Defines the email permission entitlements. Each constant wraps an EntitlementDelegate created
 * from its permission uid, which is a "course." uid for course-level email actions and a "system."
 * uid for system-wide ones. getDelegate exposes that delegate so callers can check the entitlement
 * through the IEntitlement interface.
 */
package blackboard.platform.email;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum EmailEntitlement implements IEntitlement
{
  EXECUTE_EMAIL_ALL_USERS("course.email-all-users.EXECUTE"),
  EXECUTE_EMAIL_ALL_GROUPS("course.email-all-groups.EXECUTE"),
  EXECUTE_EMAIL_ALL_TAS("course.email-all-tas.EXECUTE"),
  EXECUTE_EMAIL_ALL_INSTRUCTORS("course.email-all-instructors.EXECUTE"),
  EXECUTE_EMAIL_ALL_OBSERVERS("course.email-all-observers.EXECUTE"),
  EXECUTE_EMAIL_ALL_STUDENTS("course.email-all-students.EXECUTE"),
  EXECUTE_EMAIL_STUDENTS("course.email-students.EXECUTE"),
  EXECUTE_EMAIL_GROUPS("course.email-groups.EXECUTE"),
  EXECUTE_EMAIL_OBSERVERS("course.email-select-observers.EXECUTE"),
  EXECUTE_EMAIL("course.email.EXECUTE"),

  SYS_EMAIL_ALL_INS("system.email-all-instructors.EXECUTE"),
  SYS_EMAIL_ALL_STD("system.email-all-students.EXECUTE"),
  SYS_EMAIL_ALL_USERS("system.email-all-users.EXECUTE");  
  
  private final EntitlementDelegate _delegate;

  /**
   * Each delegate is created once, when the enum constants are initialized, and is kept in a final
   * field.
   */
  private EmailEntitlement(String uid)
  {
    _delegate = EntitlementDelegateFactory.createDelegate(uid);
  }

  @Override
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }
}
