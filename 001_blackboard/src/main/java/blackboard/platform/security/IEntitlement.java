/*
 * Lets an entitlement type offer access checks by implementing only getDelegate; every default
 * method forwards to that EntitlementDelegate. The overloads taking isSecurityEnabled
 * short-circuit when it is false. The check methods then return without checking, and the
 * isEntitled family returns true without asking the delegate.
 */
package blackboard.platform.security;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.security.impl.EntitlementDelegate;

public interface IEntitlement
{
  /**
   * @return the delegate
   */
  EntitlementDelegate getDelegate();

  default void checkEntitlement() throws AccessException
  {
    getDelegate().checkEntitlement();
  }

  /**
   * With false nothing is checked and nothing is thrown; with true this behaves exactly like
   * checkEntitlement().
   */
  default void checkEntitlement(boolean isSecurityEnabled) throws AccessException
  {
    if (isSecurityEnabled)
    {
      checkEntitlement();
    }
  }

  default void checkEntitlement(String errorMessage) throws AccessException
  {
    getDelegate().checkEntitlement(errorMessage);
  }

  default void checkEntitlement(boolean isSecurityEnabled, String errorMessage) throws AccessException
  {
    if (isSecurityEnabled)
    {
      checkEntitlement(errorMessage);
    }
  }

  default boolean isEntitled()
  {
    return getDelegate().isEntitled();
  }

  default boolean isEntitled(boolean isSecurityEnabled)
  {
    // When security is disabled the delegate is never consulted. For example, isEntitled(false)
    // returns true even for a user the delegate would refuse.
    return !isSecurityEnabled || isEntitled();
  }

  default boolean isEntitledInCourse(Id courseId)
  {
    return getDelegate().isEntitledInCourse(courseId);
  }

  default boolean isEntitledInCourse(boolean isSecurityEnabled, Id courseId)
  {
    // Same short-circuit rule as isEntitled(boolean); courseId is passed to the delegate only when
    // security is enabled.
    return !isSecurityEnabled || isEntitledInCourse(courseId);
  }

  default boolean isUserEntitledInCourse(User user, CourseMembership member)
  {
    return getDelegate().isUserEntitledInCourse(user, member);
  }

  default boolean isUserEntitledInCourse(boolean isSecurityEnabled, User user, CourseMembership member)
  {
    return !isSecurityEnabled || isUserEntitledInCourse(user, member);
  }

  default Entitlement getEntitlement()
  {
    return getDelegate().getEntitlement();
  }

  default String getEntitlementUid()
  {
    return getDelegate().getEntitlementUid();
  }
}
