/*
 * Lists user-administration permissions as enum constants, each built from one permission string
 * in the nested Identifiers class. The constructor passes that string to
 * EntitlementDelegateFactory and keeps the returned delegate, which getDelegate hands back to meet
 * the IEntitlement contract. Java creates each enum constant once, during class initialization, so
 * each constant's delegate is also created once.
 */
package blackboard.platform.user;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Enumeration of entitlement delegates for this package.
 */
public enum UserEntitlement implements IEntitlement
{
  /**
   * Each constant takes the Identifiers string of the same meaning; the trailing comma before the
   * semicolon is legal Java and simply ends the constant list.
   */
  SystemCreateUser(Identifiers.SYSTEM_USER_CREATE), SystemUserView(Identifiers.SYSTEM_USER_VIEW), UserView(
      Identifiers.USER_VIEW), SystemUserPropertiesModify(Identifiers.SYSTEM_USER_PROPERTIES_MODIFY), SystemUserAdminGenericView(
      Identifiers.SYSTEM_USERADMIN_GENERIC_VIEW), SystemUserModify(Identifiers.SYSTEM_USER_MODIFY), SystemUserSystemRoleModify(
      Identifiers.SYSTEM_USER_SYSTEM_ROLE_MODIFY), SystemUserInstitutionRoleModify(
      Identifiers.SYSTEM_USER_INSTITUTION_ROLE_MODIFY), SystemUserPasswordModify(
      Identifiers.SYSTEM_USER_PASSWORD_MODIFY), SystemUserAvailabilityModify(Identifiers.SYSTEM_USER_AVAILABILITY_MODIFY), SelfUserModify(
      Identifiers.SELF_USER_MODIFY), SelfPasswordModify(Identifiers.SELF_PASSWORD_MODIFY), SystemUserDelete(
      Identifiers.SYSTEM_USER_DELETE), SystemAvatarModify(Identifiers.SYSTEM_AVATAR_MODIFY), SystemSecurityOptionsView(
      Identifiers.SYSTEM_SECURITYOPTIONS_VIEW), WebServicesToolsEmulate(
      Identifiers.WEBSERVICES_TOOLS_EMULATE),;

  /**
   * These are public compile-time constants, so the raw permission strings can be used wherever a
   * constant String is required, such as annotation values or switch labels, without going through
   * the enum.
   */
  public static class Identifiers
  {
    public static final String SYSTEM_USER_CREATE = "system.user.CREATE";
    public static final String SYSTEM_USER_VIEW = "system.user.VIEW";
    public static final String USER_VIEW = "user.VIEW";
    public static final String SYSTEM_USER_PROPERTIES_MODIFY = "system.user.properties.MODIFY";

    public static final String SYSTEM_USERADMIN_GENERIC_VIEW = "system.useradmin.generic.VIEW";
    public static final String SYSTEM_USER_MODIFY = "system.user.MODIFY";
    public static final String SYSTEM_USER_SYSTEM_ROLE_MODIFY = "system.user-system-role.MODIFY";
    public static final String SYSTEM_USER_INSTITUTION_ROLE_MODIFY = "system.user-institution-role.MODIFY";
    public static final String SYSTEM_USER_PASSWORD_MODIFY = "system.user-password.MODIFY";
    public static final String SYSTEM_USER_AVAILABILITY_MODIFY = "system.user.availability.MODIFY";
    public static final String SELF_USER_MODIFY = "self.user.MODIFY";
    public static final String SELF_PASSWORD_MODIFY = "self.password.MODIFY";
    public static final String SYSTEM_USER_DELETE = "system.user.DELETE";
    public static final String SYSTEM_AVATAR_MODIFY = "system.avatar.MODIFY";
    public static final String SYSTEM_SECURITYOPTIONS_VIEW = "system.securityoptions.VIEW";
    public static final String WEBSERVICES_TOOLS_EMULATE = "webservices.tools.EMULATE";
  }

  /**
   * Final and set once per constant in the constructor, so a constant's delegate never changes
   * after the enum is initialized.
   */
  private final EntitlementDelegate _delegate;

  private UserEntitlement(String entitlementUid)
  {
    // Runs during enum class initialization; an exception thrown by the factory here surfaces as
    // an ExceptionInInitializerError the first time the enum is used.
    _delegate = EntitlementDelegateFactory.createDelegate(entitlementUid);
  }

  /**
   * Returns the stored delegate rather than building a new one on each call.
   */
  @Override
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }
}
