package blackboard.platform.security;

/**
 * Something that is granted a set of entitlements, such as a role.
 */
public interface Entitled
{
  /**
   * @return the entitlements granted
   */
  Entitlements getEntitlements();
}
